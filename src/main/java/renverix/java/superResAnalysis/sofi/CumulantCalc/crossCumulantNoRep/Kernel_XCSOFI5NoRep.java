/*
 * Builds a fifth-order cross-cumulant image with 5 output pixels per input pixel in each
 * direction. Each value of a 5x5 block combines the traces of 5 distinct pixels from one before
 * to two after the pixel in x and y, so no pixel's noise enters twice; see _BaseXCSOFIKernel_.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

public class Kernel_XCSOFI5NoRep extends _BaseXCSOFIKernel_ {
    public Kernel_XCSOFI5NoRep() {
        super(5, false);
    }
}
