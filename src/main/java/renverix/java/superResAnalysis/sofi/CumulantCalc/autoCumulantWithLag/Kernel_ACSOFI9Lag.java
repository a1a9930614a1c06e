/*
 * Calculates the absolute ninth-order cumulant of each interior pixel's time trace and returns it
 * as a cropped image. SOFIAlgorithm fills the shared fields, sends data and dataOut to the chosen
 * device, executes run for every pixel of one frame, retrieves dataOut and logs a warning when the
 * run did not use the GPU. Every work item loops over all frames of its own pixel twice: once for
 * the mean and once for moments 2 to 7 and 9.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import ij.IJ;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseSOFIKernel_;

public class Kernel_ACSOFI9Lag extends _BaseSOFIKernel_ {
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
        // The range covers one frame, not the stack; each work item walks the frames of its pixel
        // itself.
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
        // pout maps the full-frame (x, y) to the interior grid: with xMargin1 2, yMargin1 2,
        // interiorWidth 6 and pixel (4, 3), pout is 2+1*6=8.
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
        float corr6 = 0;
        float corr7 = 0;
        float corr9 = 0;
        for (int t=0; t<nFrames; t++) {
            corr2 += pow(data[p + t*widthHeight] - ave, 2.0F)/nFrames;
            corr3 += pow(data[p + t*widthHeight] - ave, 3.0F)/nFrames;
            corr4 += pow(data[p + t*widthHeight] - ave, 4.0F)/nFrames;
            corr5 += pow(data[p + t*widthHeight] - ave, 5.0F)/nFrames;
            corr6 += pow(data[p + t*widthHeight] - ave, 6.0F)/nFrames;
            corr7 += pow(data[p + t*widthHeight] - ave, 7.0F)/nFrames;
            corr9 += pow(data[p + t*widthHeight] - ave, 9.0F)/nFrames;
        }
        // The ninth cumulant, written in central moments with the mean already removed, needs no
        // eighth moment; taking abs keeps every output value non-negative.
        if(x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2)
            dataOut[pout] = abs( corr9 - 36*corr7*corr2  - 84*corr6*corr3  - 126*corr5*corr4  + 756*corr5*pow(corr2, 2.0F) + 2520*corr4*corr3*corr2 + 560*pow(corr3, 3.0F) -  7560*corr3*pow(corr2, 3.0F) );
    }
}
