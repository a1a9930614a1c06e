/*
 * Builds a fifth-order cross-cumulant image with 5 output pixels per input pixel in each
 * direction. Each value of a 5x5 block combines the traces of a pixel (A) and of its right (B),
 * diagonal (C) and lower (D) neighbours, pixels repeated as often as needed; see _BaseXCSOFIKernel_.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

public class Kernel_XCSOFI5 extends _BaseXCSOFIKernel_ {
    public Kernel_XCSOFI5() {
        super(5, true);
    }
}
