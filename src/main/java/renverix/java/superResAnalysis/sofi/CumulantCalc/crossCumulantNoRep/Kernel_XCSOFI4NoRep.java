/*
 * Builds a fourth-order cross-cumulant image with 4 output pixels per input pixel in each
 * direction. Each value of a 4x4 block combines the traces of 4 distinct pixels from one before
 * to two after the pixel in x and y, so no pixel's noise enters twice; see _BaseXCSOFIKernel_.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

public class Kernel_XCSOFI4NoRep extends _BaseXCSOFIKernel_ {
    public Kernel_XCSOFI4NoRep() {
        super(4, false);
    }
}
