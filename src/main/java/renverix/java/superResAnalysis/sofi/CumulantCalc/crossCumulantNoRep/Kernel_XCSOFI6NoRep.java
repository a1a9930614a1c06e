/*
 * Builds a sixth-order cross-cumulant image with 6 output pixels per input pixel in each
 * direction. Each value of a 6x6 block combines the traces of 6 distinct pixels from one before
 * to two after the pixel in x and y, so no pixel's noise enters twice; see _BaseXCSOFIKernel_.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

public class Kernel_XCSOFI6NoRep extends _BaseXCSOFIKernel_ {
    public Kernel_XCSOFI6NoRep() {
        super(6, false);
    }
}
