/*
 * Tests the zero-lag and lagged auto-cumulant Aparapi kernels through their SOFIAlgorithm method.
 * Inputs are synthetic two-state pixel traces whose exact cumulants come from a recurrence in p.
 * Further checks cover margin cropping, how lagged kernels respond to correlated versus
 * independent frames, and the execution mode chosen when the kernelMode pref is set.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import com.aparapi.Kernel;

import ij.Prefs;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.*;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.*;

public class AutoCumulantKernelsTest {

    /**
     * ZERO_LAG[n-1] is the order-n kernel, with the average as order 1.
     */
    static final Class<?>[] ZERO_LAG = {Kernel_AVE.class, Kernel_ACSOFI2.class, Kernel_ACSOFI3.class,
            Kernel_ACSOFI4.class, Kernel_ACSOFI5.class, Kernel_ACSOFI6.class, Kernel_ACSOFI7.class,
            Kernel_ACSOFI8.class, Kernel_ACSOFI9.class};
    /**
     * LAG[n-2] is the order-n lagged kernel, for orders 2 to 6.
     */
    static final Class<?>[] LAG = {Kernel_ACSOFI2Lag.class, Kernel_ACSOFI3Lag.class,
            Kernel_ACSOFI4Lag.class, Kernel_ACSOFI5Lag.class, Kernel_ACSOFI6Lag.class};

    /** Runs the kernel's SOFIAlgorithm on a width x height stack with the given margins. */
    static float[] sofi(Class<?> kernelClass, float[] data, int width, int height, int x1, int y1, int x2, int y2) throws Exception {
        // Called by reflection so each kernel class can be run the same way; the frame count is
        // the data length over width × height, and the interior size is what remains after the
        // margins.
        Kernel kernel = (Kernel) kernelClass.newInstance();
        float[] out = (float[]) kernelClass.getMethod("SOFIAlgorithm", float[].class, int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class).invoke(kernel, data, width, height,
                data.length/(width*height), x1, y1, x2, y2, width-x1-x2, height-y1-y2);
        // Each kernel is disposed after one use to release its resources.
        kernel.dispose();
        return out;
    }

    /**
     * One pixel's two-state trace: blocks of blockLength frames at brightness eps or 0, with exactly
     * the fraction p of the blocks on, in random order.
     */
    static float[] twoState(int blocks, int blockLength, double p, float eps, long seed) {
        float[] state = new float[blocks];
        // Exactly round(p × blocks) blocks start on, e.g. 500 of 2000 at p = 0.25.
        for (int b = 0; b < Math.round(p*blocks); b++)
            state[b] = eps;
        Random random = new Random(seed);
        // A Fisher–Yates shuffle with a fixed seed puts the on blocks in random order while
        // keeping their count.
        for (int b = blocks-1; b > 0; b--) {
            int o = random.nextInt(b+1);
            float s = state[b]; state[b] = state[o]; state[o] = s;
        }
        float[] trace = new float[blocks*blockLength];
        // Each block state is repeated blockLength times, so long blocks make consecutive frames
        // correlated.
        for (int t = 0; t < trace.length; t++)
            trace[t] = state[t/blockLength];
        return trace;
    }

    /** The n-th cumulant of the two-state variable, from kappa(n+1) = p(1-p) d kappa(n)/dp. */
    static double twoStateCumulant(int n, double p, double eps) {
        double[] poly = {0, 1}; // kappa1 = p, coefficients of powers of p
        for (int k = 1; k < n; k++) {
            double[] next = new double[poly.length+1];
            // Applies p(1-p) d/dp to the sum of c_i p^i, which gives i c_i p^i − i c_i p^(i+1);
            // from {0,1}, order 2 becomes p − p².
            for (int i = 1; i < poly.length; i++) {
                next[i] += i*poly[i];
                next[i+1] -= i*poly[i];
            }
            poly = next;
        }
        double value = 0;
        // Horner evaluation; at p = 0.25 and eps = 2, order 2 gives 0.1875 × 4 = 0.75.
        for (int i = poly.length-1; i >= 0; i--)
            value = value*p + poly[i];
        return value*Math.pow(eps, n);
    }

    @Test
    public void zeroLagKernelsGiveTheTwoStateCumulants() throws Exception {
        float[] trace = twoState(2000, 1, 0.25, 2, 1);
        for (int n = 1; n <= 9; n++) {
            // The expected value is taken as a magnitude, with a tolerance of 0.2% of it.
            double expected = Math.abs(twoStateCumulant(n, 0.25, 2));
            assertEquals("order " + n, expected, sofi(ZERO_LAG[n-1], trace, 1, 1, 0, 0, 0, 0)[0], 2e-3*expected);
        }
    }

    @Test
    public void marginsAreCroppedInRowMajorOrder() throws Exception {
        // A 3 × 2 interior is left after the margins are removed.
        int width = 6, height = 5, x1 = 1, y1 = 2, x2 = 2, y2 = 1, iw = width-x1-x2, ih = height-y1-y2;
        float[] data = new float[width*height*40];
        Random random = new Random(2);
        for (int i = 0; i < data.length; i++)
            data[i] = random.nextFloat()*random.nextFloat();
        for (Class<?>[] family : new Class<?>[][] {ZERO_LAG, LAG}) {
            for (Class<?> kernel : family) {
                float[] full = sofi(kernel, data, width, height, 0, 0, 0, 0);
                float[] expected = new float[iw*ih];
                for (int i = 0; i < expected.length; i++)
                    expected[i] = full[(y1 + i/iw)*width + x1 + i%iw];
                assertArrayEquals(kernel.getSimpleName(), expected, sofi(kernel, data, width, height, x1, y1, x2, y2), 0);
            }
        }
    }

    @Test
    public void lagKernelsSeeOnlyCorrelationsBetweenFrames() throws Exception {
        // Single-frame blocks make frames independent, so the lagged cumulant should be near 0,
        // within 5% of the zero-lag value.
        float[] independent = twoState(20000, 1, 0.25, 1, 3);
        // Blocks of 500 frames make neighbouring frames nearly identical, so the lagged cumulant
        // should match the zero-lag one.
        float[] slow = twoState(40, 500, 0.25, 1, 4);
        for (int n = 2; n <= 6; n++) {
            float zeroLag = sofi(ZERO_LAG[n-1], independent, 1, 1, 0, 0, 0, 0)[0];
            assertEquals("independent, order " + n, 0, sofi(LAG[n-2], independent, 1, 1, 0, 0, 0, 0)[0], 0.05*zeroLag);
            zeroLag = sofi(ZERO_LAG[n-1], slow, 1, 1, 0, 0, 0, 0)[0];
            assertEquals("slow, order " + n, zeroLag, sofi(LAG[n-2], slow, 1, 1, 0, 0, 0, 0)[0], 0.05*zeroLag);
        }
    }

    @Test
    public void safeModeRunsInTheJavaThreadPool() {
        Prefs.set("NJ.QS.kernelMode", true);
        try {
            Kernel_ACSOFI2 kernel = new Kernel_ACSOFI2();
            // For {1,3}, the mean is 2 and the variance is 1, so order 2 gives 1.
            assertEquals(1, kernel.SOFIAlgorithm(new float[] {1, 3}, 1, 1, 2, 0, 0, 0, 0, 1, 1)[0], 0);
            assertEquals(Kernel.EXECUTION_MODE.JTP, kernel.getExecutionMode());
            kernel.dispose();
        } finally {
            // The pref is reset even on failure, so other tests run in the default mode.
            Prefs.set("NJ.QS.kernelMode", false);
        }
    }
}
