/*
 * Builds a second-order cross-cumulant image with 2 output pixels per input pixel in each
 * direction. Each value of a 2x2 block combines the traces of 2 distinct pixels from one before
 * to two after the pixel in x and y, so no pixel's noise enters twice; see _BaseXCSOFIKernel_.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

public class Kernel_XCSOFI2NoRep extends _BaseXCSOFIKernel_ {
    public Kernel_XCSOFI2NoRep() {
        super(2, false);
    }
}
