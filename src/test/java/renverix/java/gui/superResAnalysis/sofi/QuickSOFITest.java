/*
 * Checks that higher SOFI cumulant orders narrow a single blinking emitter. A seeded 200-frame
 * stack is run through the plugin in macro mode with pinned Prefs. The width of each output spot
 * is measured in input pixels, so auto- and cross-cumulant outputs of different sizes can be
 * compared.
 */
package renverix.java.gui.superResAnalysis.sofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Random;

import org.junit.Test;

import renverix.java.MacroRun;

public class QuickSOFITest {

    /** An emitter at (11.3, 12.4) blinking on a background of 50, PSF FWHM 3 pixels, Poisson-like noise. */
    private static ImagePlus blinkingEmitter() {
        Random random = new Random(7);
        // Gaussian sigma from FWHM: 3 / 2.3548 ≈ 1.27 pixels.
        double s = 3 / 2.3548;
        ImageStack ims = new ImageStack(24, 24);
        for (int t = 0; t < 200; t++) {
            // With the fixed seed, the emitter is on in about 30% of frames, and every run gives
            // the same stack.
            boolean on = random.nextDouble() < 0.3;
            FloatProcessor fp = new FloatProcessor(24, 24);
            for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) {
                double mean = 50 + (on ? 1000 * Math.exp(-((x - 11.3) * (x - 11.3) + (y - 12.4) * (y - 12.4)) / (2 * s * s)) : 0);
                // Gaussian noise with variance equal to the mean stands in for Poisson noise:
                // about ±7 on the background of 50.
                fp.setf(x, y, (float) (mean + Math.sqrt(mean) * random.nextGaussian()));
            }
            ims.addSlice(fp);
        }
        return new ImagePlus("blink", ims);
    }

    /** rms distance from the brightest pixel, over pixels above half of its value, in input pixels. */
    private static double width(ImageProcessor ip, int scale) {
        ImageProcessor fp = ip.convertToFloat();
        // The minimum is removed so the half-maximum threshold is measured above the background.
        fp.subtract(fp.getStatistics().min);
        double max = fp.getStatistics().max, sum = 0, weight = 0;
        int px = 0, py = 0;
        for (int y = 0; y < fp.getHeight(); y++) for (int x = 0; x < fp.getWidth(); x++)
            if (fp.getf(x, y) == max) { px = x; py = y; }
        for (int y = 0; y < fp.getHeight(); y++) for (int x = 0; x < fp.getWidth(); x++) {
            double v = fp.getf(x, y);
            if (v < max / 2) continue;
            sum += v * ((x - px) * (x - px) + (y - py) * (y - py));
            weight += v;
        }
        // Dividing by scale turns output pixels into input pixels, e.g. 2 for the cross-cumulant
        // image, which is twice the size.
        return Math.sqrt(sum / weight) / scale;
    }

    private static ImageProcessor quickSofi(ImagePlus imp, String options) {
        WindowManager.setTempCurrentImage(imp);
        MacroRun.run(new QuickSOFI_(), options);
        // The result is found by its title, derived from the input title "blink".
        ImagePlus out = WindowManager.getImage("blink-SOFI");
        ImageProcessor ip = out.getProcessor();
        // The window is closed, but its processor is kept for measuring.
        out.close();
        return ip;
    }

    @Test
    public void cumulantsNarrowTheEmitter() {
        // Settings from other tests or dialogs are pinned so they cannot change the cumulant
        // outputs.
        Prefs.set("NJ.QS.tLag", false);
        Prefs.set("NJ.QS.allowReps", true);
        Prefs.set("NJ.QS.reweightMethod", "None");
        Prefs.set("NJ.QS.fpt", 0);
        Prefs.set("NJ.QS.sCMOS", false);
        ImagePlus imp = blinkingEmitter();
        double average = width(quickSofi(imp, "method=Auto-Cumulant order=1 block_type=[No Blocking]"), 1);
        double ac2 = width(quickSofi(imp, "method=Auto-Cumulant order=2 block_type=[No Blocking]"), 1);
        double ac4 = width(quickSofi(imp, "method=Auto-Cumulant order=4 block_type=[Smart Blocking]"), 1);
        ImageProcessor xc2 = quickSofi(imp, "method=Cross-Cumulant order=2 block_type=[No Blocking]");
        // 42 is the input width less 3, times 2, matching the scale of 2 used when measuring it.
        assertEquals((24 - 3) * 2, xc2.getWidth());
        assertTrue(ac2 + " < " + average, ac2 < average);
        assertTrue(ac4 + " < " + ac2, ac4 < ac2);
        assertTrue(width(xc2, 2) < average);
    }
}
