package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute sixth-order cumulant of each interior pixel's time trace at zero lag.
 */
public class Kernel_ACSOFI6 extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI6() {
        super(6, 0);
    }
}
