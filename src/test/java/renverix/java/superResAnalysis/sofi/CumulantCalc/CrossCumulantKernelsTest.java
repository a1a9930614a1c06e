/*
 * Checks the cross-cumulant kernels, with and without repeated pixels, against an exact model.
 * Every pixel's trace is one shared blinking signal scaled by a tilted Gaussian, plus a
 * background. The expected value for each output group is the sample cumulant of the signal times
 * the product of the Gaussian over the factor offsets from factorOffsets. The test also checks the
 * output layout, an auto-cumulant group, and the rules the factor tables must follow.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant.*;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep.*;

/**
 * One blinking emitter blurred by a Gaussian: every pixel's trace is U(pixel) s(t) plus a
 * background, so the joint cumulant of n factor pixels is kappa_n(s) times the product of their U.
 */
public class CrossCumulantKernelsTest {
    /**
     * A 9 × 9 × 400 stack, stored frame after frame.
     */
    static final int W = 9, H = 9, T = 400;
    final double[] s = new double[T];
    final float[] stack = new float[W*H*T];

    /**
     * The constructor fills the signal and the stack; each test class instance gets the same data
     * from seed 3.
     */
    public CrossCumulantKernelsTest() {
        Random random = new Random(3);
        for (int t = 0; t < T; t++) {
            // The emitter is on in about 30% of frames, at 0.5 plus an exponential value; −log of
            // a uniform draw is exponential with mean 1.
            s[t] = random.nextDouble() < 0.3 ? 0.5 - Math.log(random.nextDouble()) : 0;
            // Background 10 shifts only the mean, so cumulants of order 2 and up match the pure
            // scaled signal.
            for (int p = 0; p < W*H; p++) stack[p + t*W*H] = (float) (u(p%W, p/W)*s[t] + 10);
        }
    }

    /** A tilted elliptical Gaussian, so that factor sets with equal centroid and spread differ. */
    static double u(int x, int y) {
        double dx = x - 4.3, dy = y - 3.6;
        // The 0.3·dx·dy term tilts the ellipse, so offsets that are mirror images give different
        // products.
        return 50*Math.exp(-(0.5*dx*dx + 0.3*dx*dy + 0.26*dy*dy));
    }

    /** Sample cumulant of order n of s by the moment formulas of the centred trace. */
    double kappa(int n) {
        double mean = 0;
        double[] m = new double[7];
        for (double v : s) mean += v/T;
        for (double v : s) for (int k = 2; k <= 6; k++) m[k] += Math.pow(v - mean, k)/T;
        // Cumulants of orders 2 to 6 from central moments; entries 0 and 1 are unused.
        double[] kappas = {0, 0, m[2], m[3], m[4] - 3*m[2]*m[2], m[5] - 10*m[2]*m[3],
                m[6] - 15*m[2]*m[4] - 10*m[3]*m[3] + 30*m[2]*m[2]*m[2]};
        return kappas[n];
    }

    interface SOFIAlgorithm {
        float[] run(float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int interiorWidth, int interiorHeight);
    }

    /** Runs a kernel as SOFIHandler does, the interior being pixels 1..W-3 and 1..H-3. */
    float[] run(SOFIAlgorithm kernel, int n) {
        // Margins 1,1,2,2 leave a 6 × 6 interior; each interior pixel becomes an n × n block, so
        // 36 n² values.
        float[] out = kernel.run(stack.clone(), W, H, T, 1, 1, 2, 2, W - 3, H - 3);
        // Every interior pixel must have produced a full n × n block.
        assertEquals((W - 3)*(H - 3)*n*n, out.length);
        return out;
    }

    /** Every value (col,row) of every block is |kappa_n| times the product of U over its table's factors. */
    void checkLayout(SOFIAlgorithm kernel, int n, boolean reps) {
        float[] out = run(kernel, n);
        int[][][] table = _BaseXCSOFIKernel_.factorOffsets(n, reps);
        double kappa = Math.abs(kappa(n)), peak = kappa*Math.pow(u(4, 4), n);
        for (int y = 1; y < H - 2; y++) {
            for (int x = 1; x < W - 2; x++) {
                for (int row = 0; row < n; row++) {
                    for (int col = 0; col < n; col++) {
                        double expected = kappa;
                        for (int[] f : table[col + row*n]) expected *= u(x + f[0], y + f[1]);
                        // Blocks are laid out in a row-major image (W-3)·n wide; e.g. x = 2, y =
                        // 1, col = 0, row = 0 gives index n.
                        float got = out[(x - 1)*n + col + ((y - 1)*n + row)*(W - 3)*n];
                        assertEquals("order " + n + " reps " + reps + " at " + x + "," + y + " group " + col + "," + row,
                                expected, got, 1e-3*peak);
                    }
                }
            }
        }
    }

    @Test
    public void blocksHoldTheJointCumulantsOfTheTableFactors() {
        checkLayout(new Kernel_XCSOFI4()::SOFIAlgorithm, 4, true);
        checkLayout(new Kernel_XCSOFI5()::SOFIAlgorithm, 5, true);
        checkLayout(new Kernel_XCSOFI6()::SOFIAlgorithm, 6, true);
        checkLayout(new Kernel_XCSOFI2NoRep()::SOFIAlgorithm, 2, false);
        checkLayout(new Kernel_XCSOFI3NoRep()::SOFIAlgorithm, 3, false);
        checkLayout(new Kernel_XCSOFI4NoRep()::SOFIAlgorithm, 4, false);
        checkLayout(new Kernel_XCSOFI5NoRep()::SOFIAlgorithm, 5, false);
        checkLayout(new Kernel_XCSOFI6NoRep()::SOFIAlgorithm, 6, false);
    }

    @Test
    public void groupZeroOfOrderFourIsTheAutoCumulantAtA() {
        float[] out = run(new Kernel_XCSOFI4()::SOFIAlgorithm, 4);
        int x = 4, y = 3;
        double mean = 0, m2 = 0, m4 = 0;
        // Direct fourth cumulant of pixel (4,3)'s own trace, m4 − 3·m2².
        for (int t = 0; t < T; t++) mean += stack[x + y*W + t*W*H]/(double) T;
        for (int t = 0; t < T; t++) {
            double d = stack[x + y*W + t*W*H] - mean;
            m2 += d*d/T;
            m4 += d*d*d*d/T;
        }
        double auto = Math.abs(m4 - 3*m2*m2);
        // Group (0,0) of pixel (4,3) in the order-4 layout: (4-1)·4 + (3-1)·4·24 = 204.
        assertEquals(auto, out[(x - 1)*4 + (y - 1)*4*(W - 3)*4], 1e-3*auto);
    }

    @Test
    public void tableRuleReproducesTheGivenOrderTwoAndThreeKernels() {
        checkLayout(new Kernel_XCSOFI2()::SOFIAlgorithm, 2, true);
        checkLayout(new Kernel_XCSOFI3()::SOFIAlgorithm, 3, true);
    }

    @Test
    public void tablesCentreEachGroupOnItsVirtualPixelAndNoRepUsesEachPixelOnce() {
        for (int n = 2; n <= 6; n++) {
            for (boolean reps : new boolean[] {true, false}) {
                int[][][] table = _BaseXCSOFIKernel_.factorOffsets(n, reps);
                for (int g = 0; g < n*n; g++) {
                    // Offsets of each group must sum to (g%n, g/n), so their mean sits at the
                    // virtual pixel (col/n, row/n).
                    int sx = 0, sy = 0;
                    Set<Integer> pixels = new HashSet<>();
                    for (int[] f : table[g]) {
                        sx += f[0];
                        sy += f[1];
                        // f0 + 10·f1 is distinct for offsets in −1..2, so the set counts distinct
                        // pixels.
                        pixels.add(f[0] + 10*f[1]);
                        // With repetitions, offsets stay within 0..1; without them, within −1..2.
                        int low = reps ? 0 : -1, high = reps ? 1 : 2;
                        assertTrue(f[0] >= low && f[0] <= high && f[1] >= low && f[1] <= high);
                    }
                    assertEquals(g%n, sx);
                    assertEquals(g/n, sy);
                    if (!reps) assertEquals(n, pixels.size());
                }
            }
        }
        // AACC before BBDD (most A); without repetitions the most compact set, the vertical pair
        // coming before the horizontal one in raster order
        assertArrayEquals(new int[][] {{0, 0}, {0, 0}, {1, 1}, {1, 1}}, _BaseXCSOFIKernel_.factorOffsets(4, true)[10]);
        // Without repetitions, order 2, group 0 uses the pixels above and below, and group 1 the
        // pixel pair to the right.
        assertArrayEquals(new int[][] {{0, -1}, {0, 1}}, _BaseXCSOFIKernel_.factorOffsets(2, false)[0]);
        assertArrayEquals(new int[][] {{0, 0}, {1, 0}}, _BaseXCSOFIKernel_.factorOffsets(2, false)[1]);
    }
}
