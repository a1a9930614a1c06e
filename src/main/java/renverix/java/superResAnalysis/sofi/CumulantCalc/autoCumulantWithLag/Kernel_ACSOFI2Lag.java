package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute second-order joint cumulant of each interior pixel's time trace taken at 2
 * consecutive frames.
 */
public class Kernel_ACSOFI2Lag extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI2Lag() {
        super(2, 1);
    }
}
