package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute second-order cumulant of each interior pixel's time trace at zero lag.
 */
public class Kernel_ACSOFI2 extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI2() {
        super(2, 0);
    }
}
