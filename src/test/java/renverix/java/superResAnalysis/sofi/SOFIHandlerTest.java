/*
 * Tests SOFIHandler.handleImageDataForSOFI under several Prefs settings: splitting by frames per
 * time point, stitching stored blocks, the average method, and subtracting an offset map. It also
 * tests the single-frame failure case and PixelCorrections reweighting. Because Prefs are global,
 * every test starts from the @Before values and overrides only the keys it needs.
 */
package renverix.java.superResAnalysis.sofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class SOFIHandlerTest {

    /**
     * Method 0 at order 1, with no blocking, splitting, offset map or deconvolution, is the
     * baseline the ramp expectations rely on.
     */
    @Before
    public void averageWithoutBlocking() {
        Prefs.set("NJ.QS.method", 0);
        Prefs.set("NJ.QS.order", 1);
        Prefs.set("NJ.QS.blockType", "No Blocking");
        Prefs.set("NJ.QS.fpt", 0);
        Prefs.set("NJ.QS.sCMOS", false);
        Prefs.set("NJ.QS.deconvolve", false);
        Prefs.set("NJ.QS.kernelMode", true);
    }

    /** Frame t has every pixel at value t. */
    private static ImagePlus ramp(int frames) {
        ImageStack ims = new ImageStack(8, 8);
        for (int t = 0; t < frames; t++) {
            FloatProcessor fp = new FloatProcessor(8, 8);
            // Every pixel of frame t equals t, so the mean over frames a..b is (a+b)/2 at any
            // pixel.
            fp.set(t);
            ims.addSlice(fp);
        }
        return new ImagePlus("ramp", ims);
    }

    @Test
    public void framesPerTimePointSplitsTheStack() {
        // With 100 frames per time point, 250 frames split into 100, 100 and 50 frames, giving
        // three output slices.
        Prefs.set("NJ.QS.fpt", 100);
        ImageStack out = new SOFIHandler().handleImageDataForSOFI(ramp(250));
        assertEquals(3, out.getSize());
        // The means of frames 0..99, 100..199 and 200..249 are 49.5, 149.5 and 224.5.
        assertEquals(49.5, out.getProcessor(1).getf(3, 3), 1e-3);
        assertEquals(149.5, out.getProcessor(2).getf(3, 3), 1e-3);
        assertEquals(224.5, out.getProcessor(3).getf(3, 3), 1e-3);
    }

    /** Blocks of 10x10 pixels, stitched, give the image that one block of the whole frame gives. */
    @Test
    public void blocksJoinWithoutSeams() {
        Random random = new Random(5);
        ImageStack ims = new ImageStack(24, 24);
        for (int t = 0; t < 50; t++) {
            FloatProcessor fp = new FloatProcessor(24, 24);
            for (int p = 0; p < 24 * 24; p++) fp.setf(p, random.nextFloat());
            ims.addSlice(fp);
        }
        ImagePlus imp = new ImagePlus("noise", ims);
        Prefs.set("NJ.QS.method", 1);
        Prefs.set("NJ.QS.order", 3);
        Prefs.set("NJ.QS.reweightMethod", "None");
        float[] whole = (float[]) new SOFIHandler().handleImageDataForSOFI(imp).getPixels(1);
        // The same noise stack is run again, now in 10x10 stored blocks, and the result is
        // compared with the unblocked one pixel by pixel.
        Prefs.set("NJ.QS.blockType", "Stored");
        Prefs.set("NJ.QS.xBlock", 10);
        Prefs.set("NJ.QS.yBlock", 10);
        float[] blocks = (float[]) new SOFIHandler().handleImageDataForSOFI(imp).getPixels(1);
        // At order 3 each side becomes (24-3)*3 = 63 pixels, so the image holds 3969 pixels.
        assertEquals((24 - 3) * 3 * (24 - 3) * 3, whole.length);
        for (int p = 0; p < whole.length; p++) assertEquals(whole[p], blocks[p], 1e-6);
    }

    /** Method 2 averages at the input size, whatever the order, and reweights there. */
    @Test
    public void averageMethodKeepsTheInputSize() {
        Prefs.set("NJ.QS.method", 2);
        Prefs.set("NJ.QS.order", 2);
        Prefs.set("NJ.QS.reweightMethod", "Minimization");
        ImageStack out = new SOFIHandler().handleImageDataForSOFI(ramp(10));
        // Width stays 8 even though the order is 2.
        assertEquals(8, out.getWidth());
        // group (0,0) keeps its value under any PSF
        assertEquals(4.5, out.getProcessor(1).getf(6, 6), 1e-4);
    }

    @Test
    public void noiseMapOffsetIsSubtractedFromEveryFrame() throws Exception {
        File folder = Files.createTempDirectory("map").toFile();
        FloatProcessor offset = new FloatProcessor(8, 8);
        // The offset is 7 everywhere except (2,5), which is 11, so the result there is the ramp
        // mean 4.5 minus 11.
        offset.set(7);
        offset.setf(2, 5, 11);
        IJ.saveAsTiff(new ImagePlus("offset", offset), new File(folder, "offset.tif").getPath());
        Prefs.set("NJ.QS.sCMOS", true);
        // The map folder is given with a trailing separator, and the file in it is named
        // offset.tif.
        Prefs.set("NJ.QS.sCMOS_map_path", folder.getPath() + File.separator);
        ImagePlus imp = ramp(10);
        ImageStack out = new SOFIHandler().handleImageDataForSOFI(imp);
        assertEquals(4.5 - 7, out.getProcessor(1).getf(3, 3), 1e-4);
        assertEquals(4.5 - 11, out.getProcessor(1).getf(2, 5), 1e-4);
        // the input image keeps its values
        assertEquals(9, imp.getStack().getProcessor(10).getf(3, 3), 0);
    }

    @Test
    public void singleFrameGivesNoResult() {
        // Error messages go to the ImageJ log instead of a dialog, so the failing single-frame
        // call does not block the test.
        IJ.redirectErrorMessages(true);
        assertNull(new SOFIHandler().handleImageDataForSOFI(ramp(1)));
    }

    /**
     * An order-2 image whose groups AA, AB, AD and AC (factor pixels at squared distances 0, 0.5,
     * 0.5 and 1 from their centroid) carry their PSF factors at FWHM 3, or whose group AC is doubled.
     */
    @Test
    public void reweightingRestoresScaledGroups() {
        int size = 40;
        // FWHM 3 is converted to a Gaussian sigma with the factor 2.3548, giving about 1.274.
        float s = 3 / 2.3548f;
        float[] spread = {0, 0.5f, 0.5f, 1};
        // every group holds the same values: one random value per 2x2 cell
        float[] cells = new float[size * size / 4];
        Random random = new Random(3);
        for (int c = 0; c < cells.length; c++) cells[c] = 1 + random.nextFloat();
        float[] base = new float[size * size], scaled = new float[size * size], doubled = new float[size * size];
        for (int p = 0; p < base.length; p++) {
            // Column parity plus twice row parity gives groups 0..3: even/even, odd column, odd
            // row, and both odd. These match the spread entries 0, 0.5, 0.5 and 1.
            int group = (p % size) % 2 + ((p / size) % 2) * 2;
            base[p] = cells[(p % size) / 2 + (p / size) / 2 * (size / 2)];
            // Group 3, for example, is scaled by exp(-1/(2*1.623)), about 0.735.
            scaled[p] = base[p] * (float) Math.exp(-spread[group] / (2 * s * s));
            doubled[p] = group == 3 ? 2 * base[p] : base[p];
        }
        Prefs.set("NJ.QS.allowReps", true);

        Prefs.set("NJ.QS.reweightMethod", "Known PSF");
        float[] known = new PixelCorrections(scaled, size, size, 2, 3).correctPixels();
        for (int p = 0; p < base.length; p++) assertEquals(base[p], known[p], 1e-4);

        Prefs.set("NJ.QS.reweightMethod", "Minimization");
        PixelCorrections minimization = new PixelCorrections(scaled, size, size, 2, 1);
        float[] found = minimization.correctPixels();
        // The fitted sigma must come out at about 3, the FWHM used to build the image.
        assertEquals(3, minimization.getSigma(), 0.02);
        // Index 1+size is row 1, column 1, which lies in group 3, the most strongly scaled group.
        assertEquals(base[1 + size], found[1 + size], 1e-3);

        Prefs.set("NJ.QS.reweightMethod", "SD Corrections");
        float[] sd = new PixelCorrections(doubled, size, size, 2, 3).correctPixels();
        // SD Corrections must halve the doubled group-3 pixel, while pixel 0 in group 0 must stay
        // exactly as it was.
        assertEquals(base[1 + size], sd[1 + size], 1e-4);
        assertEquals(base[0], sd[0], 0);
    }
}
