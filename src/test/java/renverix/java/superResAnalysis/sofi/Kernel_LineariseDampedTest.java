/*
 * Tests Kernel_LineariseDamped by writing the settings it reads into the global ImageJ Prefs and
 * then calling setup and linearise on a 20x20 image. The checks cover thresholding of the input,
 * taking the order-th root of a uniform image, and the spot centre rising with each added
 * iteration.
 */
package renverix.java.superResAnalysis.sofi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.Prefs;

import java.util.Arrays;

import org.junit.Test;

public class Kernel_LineariseDampedTest {

    /**
     * Prefs is shared global state, so every key is set on each call. The threshold is fixed at
     * 10, damping is always on, and linearise and reconvolve are switched together.
     */
    static float[] run(float[] data, int order, boolean thresholdQ, int iterations, boolean lineariseAndReconvolve) {
        Prefs.set("NJ.QS.RL.thresholdQ", thresholdQ);
        Prefs.set("NJ.QS.RL.threshold", 10);
        Prefs.set("NJ.QS.RL.RLiterations", iterations);
        Prefs.set("NJ.QS.RL.damped", true);
        Prefs.set("NJ.QS.RL.linearise", lineariseAndReconvolve);
        Prefs.set("NJ.QS.RL.reconvolve", lineariseAndReconvolve);
        Kernel_LineariseDamped k = new Kernel_LineariseDamped();
        k.setup(data, 20, 20, order, 0, 3, false);
        return k.linearise();
    }

    /** A spot of 100 at (10,10) with neighbours 50 on a background of 5. */
    static float[] spot() {
        float[] d = new float[400];
        Arrays.fill(d, 5);
        // Index 210 is row 10, column 10 (10*20+10); 209 and 211 are its left and right
        // neighbours, and 190 and 230 the ones above and below.
        d[210] = 100;
        d[209] = d[211] = d[190] = d[230] = 50;
        return d;
    }

    @Test
    public void valuesBelowThresholdPercentOfMaxBecomeZero() {
        float[] in = spot();
        float[] out = run(in, 2, true, 0, false);
        float[] expected = spot();
        // A threshold of 10 percent of the maximum 100 is 10, so the background 5 drops to zero
        // while the 50s and the 100 stay.
        for (int i = 0; i < 400; i++) if (expected[i] == 5) expected[i] = 0;
        assertArrayEquals(expected, out, 0);
        // The caller's array must come back unmodified.
        assertArrayEquals(spot(), in, 0);
        assertArrayEquals(spot(), run(spot(), 2, false, 0, false), 0);
    }

    @Test
    public void uniformImageComesBackAsOrderThRoot() {
        float[] uniform = new float[400];
        Arrays.fill(uniform, 81);
        // 81 to the power 1/4 is 3 and to the power 1/2 is 9.
        for (float v : run(uniform, 4, true, 10, true)) assertEquals(3, v, 1e-3);
        for (float v : run(uniform, 2, true, 10, true)) assertEquals(9, v, 1e-3);
    }

    @Test
    public void eachIterationSharpensTheSpotFurther() {
        float previous = 100;
        for (int it = 1; it <= 4; it++) {
            float[] out = run(spot(), 2, true, it, false);
            // Starting from the input peak of 100, each extra iteration must raise the centre
            // above the previous run's value.
            assertTrue(out[210] > previous);
            previous = out[210];
        }
    }
}
