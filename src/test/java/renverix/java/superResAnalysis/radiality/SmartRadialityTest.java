/*
 * Checks SmartRadiality on synthetic Gaussian spots at off-grid positions. It uses both the flat
 * float-array form and the ImagePlus form, with 10x magnification. The test finds the brightest
 * output pixel of each frame and maps it back to input pixels. It also checks that temporal
 * subtraction removes a static spot and leaves a blinking one.
 */
package renverix.java.superResAnalysis.radiality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import org.junit.Test;

public class SmartRadialityTest {
    /**
     * Input frames are SIZE x SIZE; output frames are SIZE*MAG square, i.e. 240 x 240.
     */
    private static final int SIZE = 24;
    private static final int MAG = 10;

    /** A Gaussian spot (sigma 1.35 pixels) at (x, y), pixel i covering [i, i+1). */
    private static float[] spot(float x, float y, float amplitude) {
        float[] pixels = new float[SIZE * SIZE];
        for (int j = 0; j < SIZE; j++)
            for (int i = 0; i < SIZE; i++)
                pixels[j * SIZE + i] = amplitude * (float) Math.exp(-(Math.pow(i + 0.5 - x, 2) + Math.pow(j + 0.5 - y, 2)) / (2 * 1.35 * 1.35));
        return pixels;
    }

    /** Position in input pixels of the brightest output pixel of frame t. */
    private static float[] peak(float[] out, int t) {
        // Output frames are stored one after another, each with n = 57600 values.
        int n = SIZE * MAG * SIZE * MAG;
        int best = t * n;
        // A strict comparison keeps the first of equal maxima.
        for (int i = t * n; i < (t + 1) * n; i++) if (out[i] > out[best]) best = i;
        best -= t * n;
        // Output column c maps to input (c + 0.5) / 10; e.g. column 113 gives 11.35.
        return new float[]{(best % (SIZE * MAG) + 0.5f) / MAG, (best / (SIZE * MAG) + 0.5f) / MAG};
    }

    private static void assertPeakAt(float[] out, int t, float x, float y) {
        float[] p = peak(out, t);
        // 0.15 input pixels is 1.5 output pixels.
        assertTrue("peak " + p[0] + "," + p[1] + " vs " + x + "," + y, Math.hypot(p[0] - x, p[1] - y) < 0.15);
    }

    @Test
    public void peakSitsOnOffGridSpotInBothForms() {
        float[] a = spot(11.3f, 12.7f, 1000);
        float[] b = spot(12.85f, 11.6f, 1000);
        // Two frames laid out frame after frame, as the flat calculate form reads them.
        float[] pixels = new float[2 * SIZE * SIZE];
        System.arraycopy(a, 0, pixels, 0, a.length);
        System.arraycopy(b, 0, pixels, a.length, b.length);
        SmartRadiality radiality = new SmartRadiality();
        radiality.setSpatialRadius(2, MAG);
        float[] out = radiality.calculate(pixels, SIZE, SIZE, MAG, 0.5f, false);
        assertEquals(2 * SIZE * MAG * SIZE * MAG, out.length);
        assertPeakAt(out, 0, 11.3f, 12.7f);
        assertPeakAt(out, 1, 12.85f, 11.6f);

        ImageStack ims = new ImageStack(SIZE, SIZE);
        // convertToShort without scaling keeps the spot values in input units, as 16-bit integers.
        ims.addSlice(new FloatProcessor(SIZE, SIZE, a).convertToShort(false));
        ims.addSlice(new FloatProcessor(SIZE, SIZE, b).convertToShort(false));
        radiality.setSpatialRadius(2, MAG);
        ImagePlus result = radiality.calculate(new ImagePlus("spots", ims), MAG, 0.5f, false);
        // Output is 32-bit even though the input was 16-bit.
        assertEquals(ImagePlus.GRAY32, result.getType());
        assertEquals(SIZE * MAG, result.getWidth());
        assertEquals(SIZE * MAG, result.getHeight());
        assertEquals(2, result.getStackSize());
        float[] slices = new float[out.length];
        for (int t = 0; t < 2; t++)
            System.arraycopy(result.getStack().getPixels(t + 1), 0, slices, t * out.length / 2, out.length / 2);
        assertPeakAt(slices, 0, 11.3f, 12.7f);
        assertPeakAt(slices, 1, 12.85f, 11.6f);
    }

    @Test
    public void temporalSubtractionRemovesStaticBackground() {
        // a static bright spot in every frame, a dimmer one blinking on in frame 0 only
        float[] still = spot(6.5f, 6.5f, 5000);
        float[] blink = spot(16.2f, 15.4f, 1000);
        float[] pixels = new float[3 * SIZE * SIZE];
        for (int t = 0; t < 3; t++)
            for (int i = 0; i < SIZE * SIZE; i++)
                pixels[t * SIZE * SIZE + i] = 100 + still[i] + (t == 0 ? blink[i] : 0);
        SmartRadiality radiality = new SmartRadiality();
        radiality.setSpatialRadius(2, MAG);
        float[] plain = radiality.calculate(pixels, SIZE, SIZE, MAG, 0.5f, false);
        assertPeakAt(plain, 0, 6.5f, 6.5f);
        // Temporal subtraction removes what all frames share, so the blinking spot becomes the
        // peak of frame 0.
        float[] subtracted = radiality.calculate(pixels, SIZE, SIZE, MAG, 0.5f, true);
        assertPeakAt(subtracted, 0, 16.2f, 15.4f);
        // Output pixel (65,65) of frame 0 starts at input position 6.5, the static spot's centre.
        int still0 = 65 * SIZE * MAG + 65;
        assertTrue(plain[still0] > 1000);
        assertEquals(0, subtracted[still0], 1e-3);
    }
}
