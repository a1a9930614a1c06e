package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute sixth-order joint cumulant of each interior pixel's time trace taken at 6
 * consecutive frames.
 */
public class Kernel_ACSOFI6Lag extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI6Lag() {
        super(6, 1);
    }
}
