package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute fifth-order cumulant of each interior pixel's time trace at zero lag.
 */
public class Kernel_ACSOFI5 extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI5() {
        super(5, 0);
    }
}
