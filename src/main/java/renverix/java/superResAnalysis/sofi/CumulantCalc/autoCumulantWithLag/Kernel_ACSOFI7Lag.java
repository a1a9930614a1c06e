/*
 * Computes, for every interior pixel of an image stack, the absolute seventh-order cumulant of
 * that pixel's intensity over time. SOFIAlgorithm stores the stack, sizes and margins in fields,
 * uploads the input and output arrays, and launches run once per full-frame pixel. It then reads
 * back the cropped result. Each run call reads only its own pixel's trace, so work items share no
 * intermediate values.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import ij.IJ;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseSOFIKernel_;

public class Kernel_ACSOFI7Lag extends _BaseSOFIKernel_ {
    /**
     * data holds all frames back to back, with frame t starting at t*widthHeight; dataOut has one
     * value per interior pixel in row-major order.
     */
    float[] dataOut, data;
    int width, height, widthHeight, nFrames, xMargin1, yMargin1, xMargin2, yMargin2, interiorWidth, interiorHeight, interiorWidthHeight;
    public float[] SOFIAlgorithm(float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int interiorWidth, int interiorHeight) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.widthHeight = this.width * this.height;
        this.xMargin1 = xMargin1;
        this.yMargin1 = yMargin1;
        this.xMargin2 = xMargin2;
        this.yMargin2 = yMargin2;
        this.nFrames = frames;
        this.interiorWidth = interiorWidth; this.interiorHeight = interiorHeight;
        this.interiorWidthHeight = interiorWidth*interiorHeight;
        dataOut = new float[interiorWidthHeight];
        setExplicit(true);
        autoChooseDeviceForRenveRix();
        put(this.data);
        put(dataOut);
        // One work item runs per full-frame pixel, so margin pixels also compute moments but never
        // write.
        execute(widthHeight);
        get(dataOut);
        if(getExecutionMode() != EXECUTION_MODE.GPU)
            IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
        return dataOut;
    }
    public void run() {
        int p = getGlobalId();
        int y = p/width;
        int x =  p-y*width;
        int xout = x-xMargin1;
        int yout = y-yMargin1;
        // Example: width 10, both first margins 1, interiorWidth 8 and p 23 give y 2, x 3 and pout
        // 2+1*8=10; margin pixels get out-of-range pout values that the final guard leaves unused.
        int pout = xout + yout * interiorWidth;
        
        float ave = 0;
        for (int t=0; t<nFrames; t++) {
            ave += data[p + t*widthHeight]/nFrames;
        }
        // central moments of the pixel time trace
        float corr2 = 0;
        float corr3 = 0;
        float corr4 = 0;
        float corr5 = 0;
        float corr7 = 0;
        for (int t=0; t<nFrames; t++) {
            corr2 += pow(data[p + t*widthHeight] - ave, 2.0F)/nFrames;
            corr3 += pow(data[p + t*widthHeight] - ave, 3.0F)/nFrames;
            corr4 += pow(data[p + t*widthHeight] - ave, 4.0F)/nFrames;
            corr5 += pow(data[p + t*widthHeight] - ave, 5.0F)/nFrames;
            corr7 += pow(data[p + t*widthHeight] - ave, 7.0F)/nFrames;
        }
        // The polynomial turns the centred moments into the seventh cumulant; if nFrames is 0 both
        // loops are skipped and the pixel gets 0.
        if(x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2)
            dataOut[pout] = abs( corr7 - 35*corr3*corr4 - 21*corr5*corr2 + 210*corr3*pow(corr2,2) );
    }
}
