/*
 * Produces an image holding the absolute eighth-order cumulant of each interior pixel's intensity
 * trace over time. SOFIAlgorithm copies the stack, frame sizes and crop margins into fields and,
 * in explicit transfer mode, puts the input and output buffers on the device. It runs one work
 * item per full-frame pixel and then gets the cropped output back. run derives the pixel position
 * from the global id, centres that pixel's trace on its mean, accumulates central moments and
 * converts them to a cumulant.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag;

import ij.IJ;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseSOFIKernel_;

public class Kernel_ACSOFI8Lag extends _BaseSOFIKernel_ {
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
        // In explicit mode buffers move only through the put and get calls below, so dataOut must
        // be fetched before it is returned.
        setExplicit(true);
        autoChooseDeviceForRenveRix();
        put(this.data);
        put(dataOut);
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
        int pout = xout + yout * interiorWidth;
        
        float ave = 0;
        for (int t=0; t<nFrames; t++) {
            // Each sample is divided by nFrames before it is added, so ave is the plain mean; with
            // nFrames 0 the loop does nothing and ave stays 0.
            ave += data[p + t*widthHeight]/nFrames;
        }
        // central moments of the pixel time trace
        float corr2 = 0;
        float corr3 = 0;
        float corr4 = 0;
        float corr5 = 0;
        float corr6 = 0;
        float corr8 = 0;
        for (int t=0; t<nFrames; t++) {
            corr2 += pow(data[p + t*widthHeight] - ave, 2.0F)/nFrames;
            corr3 += pow(data[p + t*widthHeight] - ave, 3.0F)/nFrames;
            corr4 += pow(data[p + t*widthHeight] - ave, 4.0F)/nFrames;
            corr5 += pow(data[p + t*widthHeight] - ave, 5.0F)/nFrames;
            corr6 += pow(data[p + t*widthHeight] - ave, 6.0F)/nFrames;
            corr8 += pow(data[p + t*widthHeight] - ave, 8.0F)/nFrames;
        }
        // The eighth cumulant needs moments 2 to 6 and 8 but not 7; only pixels inside the crop
        // write, at the row-major interior index pout.
        if(x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2)
            dataOut[pout] = abs( corr8 - 56*corr3*corr5 - 28*corr6*corr2 - 35*pow(corr4,2)  - 630*pow(corr2, 4.0F) + 420*corr4*pow(corr2, 2.0F) + 560*corr2*pow(corr3, 2.0F) );
    }
}
