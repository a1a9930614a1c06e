package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute third-order cumulant of each interior pixel's time trace at zero lag.
 */
public class Kernel_ACSOFI3 extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI3() {
        super(3, 0);
    }
}
