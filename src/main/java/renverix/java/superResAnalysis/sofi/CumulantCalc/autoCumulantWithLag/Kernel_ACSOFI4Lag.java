package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseAutoCumulantKernel_;

/**
 * The absolute fourth-order joint cumulant of each interior pixel's time trace taken at 4
 * consecutive frames.
 */
public class Kernel_ACSOFI4Lag extends _BaseAutoCumulantKernel_ {
    public Kernel_ACSOFI4Lag() {
        super(4, 1);
    }
}
