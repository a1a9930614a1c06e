package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute fourth-order cumulant of each interior pixel's time trace at zero lag.
 */
public class Kernel_ACSOFI4 extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI4() {
        super(4, 0);
    }
}
