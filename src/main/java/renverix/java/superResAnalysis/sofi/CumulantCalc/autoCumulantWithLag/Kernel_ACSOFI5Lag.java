package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute fifth-order joint cumulant of each interior pixel's time trace taken at 5
 * consecutive frames.
 */
public class Kernel_ACSOFI5Lag extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI5Lag() {
        super(5, 1);
    }
}
