/*
 * Checks LR deconvolution of a synthetic order-2 cross-cumulant image, run through the plugin in
 * macro mode. The same two-spot image is deconvolved once as a single result and once as a stack.
 * Spot widths are compared with the input to show sharpening.
 */
package renverix.java.gui.superResAnalysis.sofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

import renverix.java.MacroRun;

public class LRDeconvolveTest {

    /** rms radius of the spot at (x0,y0) within 6 pixels. */
    static double width(ImageProcessor ip, int x0, int y0) {
        // Second moment about (x0,y0) over a 13x13 window, halved so it gives the per-axis sigma;
        // a Gaussian of sigma s gives m2/sum = 2 s², so the result is s.
        double sum = 0, m2 = 0;
        for (int y = y0 - 6; y <= y0 + 6; y++)
            for (int x = x0 - 6; x <= x0 + 6; x++) {
                // Negative values, such as ringing from deconvolution, are clamped to zero so they
                // cannot reduce or cancel the moment.
                double v = Math.max(ip.getf(x, y), 0);
                sum += v;
                m2 += v * ((x - x0) * (x - x0) + (y - y0) * (y - y0));
            }
        return Math.sqrt(m2 / sum / 2);
    }

    /** Cross-cumulant order 2 of a microscope PSF with FWHM 3: spots of Gaussian sigma 1.8. */
    static FloatProcessor spots() {
        // 6.48 is 2 × 1.8², so each spot has sigma 1.8; the spots sit at (20,24) with amplitude
        // 100 and (34,12) with amplitude 60, far enough apart that a ±6 window round the first
        // barely reaches the second.
        FloatProcessor fp = new FloatProcessor(48, 48);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                fp.setf(x, y, (float) (100 * Math.exp(-((x - 20) * (x - 20) + (y - 24) * (y - 24)) / 6.48)
                        + 60 * Math.exp(-((x - 34) * (x - 34) + (y - 12) * (y - 12)) / 6.48)));
        return fp;
    }

    private ImagePlus deconvolve(String mode, int iterations) {
        ImagePlus imp = new ImagePlus("spots", spots());
        // The plugin works on the current image, so the input is made current without opening a
        // window.
        WindowManager.setTempCurrentImage(imp);
        MacroRun.run(new LRDeconvolve_(), "damped threshold_noise_in_deconvolution? threshold=5 liniarise_brightness? reconvolve? "
                + "single=" + mode + " method=Cross-Cumulant order_of_sofi_image=2 microscope_psf_fwhm=3 max_iterations=" + iterations);
        // The plugin's output is taken to be whichever image is current after it runs; the
        // temporary current image is then cleared so later tests do not pick it up.
        ImagePlus out = WindowManager.getCurrentImage();
        WindowManager.setTempCurrentImage(null);
        return out;
    }

    @Test
    public void singleSharpensAndStackHasOneSlicePerIterationCount() {
        // the order-th root widens a spot that few iterations have not yet narrowed enough
        ImagePlus single = deconvolve("Single", 20);
        assertEquals("deconvolutions", single.getTitle());
        assertEquals(1, single.getStackSize());
        ImageProcessor ip = single.getProcessor();
        assertTrue(width(ip, 20, 24) < width(spots(), 20, 24) - 0.1);
        ip.resetMinAndMax();
        // After sharpening, the brightest pixel must still be the spot's centre pixel.
        assertEquals(ip.getMax(), ip.getf(20, 24), 0);

        ImagePlus stack = deconvolve("Stack", 5);
        assertEquals(5, stack.getStackSize());
        // The stack run also stores its iteration count in Prefs.
        assertEquals(5, (int) Prefs.get("NJ.QS.RL.RLiterations", 0));
        // slice i is i iterations: each one sharper than the one before
        for (int i = 1; i < 5; i++)
            assertTrue(width(stack.getStack().getProcessor(i + 1), 20, 24) < width(stack.getStack().getProcessor(i), 20, 24));
    }
}
