/*
 * Builds a third-order cross-cumulant image with 3 output pixels per input pixel in each
 * direction. Each value of a 3x3 block combines the traces of 3 distinct pixels from one before
 * to two after the pixel in x and y, so no pixel's noise enters twice; see _BaseXCSOFIKernel_.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

public class Kernel_XCSOFI3NoRep extends _BaseXCSOFIKernel_ {
    public Kernel_XCSOFI3NoRep() {
        super(3, false);
    }
}
