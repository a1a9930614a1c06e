package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute third-order joint cumulant of each interior pixel's time trace taken at 3
 * consecutive frames.
 */
public class Kernel_ACSOFI3Lag extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI3Lag() {
        super(3, 1);
    }
}
