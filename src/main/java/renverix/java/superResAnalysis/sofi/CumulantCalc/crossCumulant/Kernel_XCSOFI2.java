/*
 * Builds a second-order cross-cumulant image that is twice as fine in each direction as the
 * interior region. SOFIAlgorithm runs the same kernel twice over all pixels, and flag selects the
 * work. In the first pass each pixel's trace is centred in place in data. In the second pass each
 * pixel correlates its trace with itself and with its right, lower and diagonal neighbours. The
 * four values fill a 2x2 block of dataOut.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant;

import ij.IJ;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseSOFIKernel_;

public class Kernel_XCSOFI2 extends _BaseSOFIKernel_ {
    float[] dataOut, data;
    /**
     * flag is read by run to choose the pass: 1 means subtract the mean, 0 means compute the
     * cumulants.
     */
    int width, height, widthHeight, nFrames, xMargin1, yMargin1, xMargin2, yMargin2, interiorWidth, interiorHeight, interiorWidthHeight, flag;
    public float[] SOFIAlgorithm(float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int interiorWidth, int interiorHeight) {
        flag=1;
        this.data = data;
        this.width = width;
        this.height = height;
        this.widthHeight = width * height;
        this.xMargin1 = xMargin1;
        this.yMargin1 = yMargin1;
        this.xMargin2 = xMargin2;
        this.yMargin2 = yMargin2;
        this.nFrames = frames;
        this.interiorWidth = interiorWidth; this.interiorHeight = interiorHeight;
        this.interiorWidthHeight = interiorWidth*interiorHeight;
        // Four output values per interior pixel: a row of interiorWidth*2 values, and
        // interiorHeight*2 rows.
        dataOut = new float[interiorWidthHeight*4];
        setExplicit(true);
        autoChooseDeviceForRenveRix();
        put(this.data);
        put(dataOut);
        // first pass subtracts the temporal mean, second pass computes the cumulants
        execute(widthHeight);
        flag=0;
        // The second pass reads neighbouring pixels, so every trace must already be centred;
        // running it as a separate execute ensures the first pass has finished for all pixels.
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
        int xout = (x-xMargin1)*2;
        int yout = (y-yMargin1)*2;
        // Example: with xMargin1 1, yMargin1 1 and interiorWidth 5, pixel (3, 2) gives xout 4,
        // yout 2 and pout 4+2*10=24, the top-left corner of its 2x2 block.
        int pout = xout + yout * interiorWidth*2;

        if (flag==1) {
            subtractMean(p);
        }
        else {
            cumulantCalculation(p, x, y, pout);
        }
    }
    private void subtractMean(int p) {
        float ave = 0;
        for (int t=0; t<nFrames; t++) {
            ave += data[p + t*widthHeight]/nFrames;
        }
        for (int t=0; t<nFrames; t++) {
            data[p + t*widthHeight] = data[p + t*widthHeight] - ave;
        }
    }
    private void cumulantCalculation(int p, int x, int y, int pout) {
        float AA = 0;
        float AB = 0;
        float AD = 0;
        float AC = 0;
        for (int t=0; t<nFrames; t++) {
            // Pixels in the first row or column, or within two of the far edges, keep all sums at
            // 0 and so write zeros if the margins let them through.
            if(x>0 && y>0 && x<width-2 && y<height-2) {
                float A = data[p + t*widthHeight];
                float B = data[p + 1 + t*widthHeight];
                float C = data[p + 1+width + t*widthHeight];
                float D = data[p + width + t*widthHeight];

                AA += A*A/nFrames;
                AB += A*B/nFrames;
                AD += A*D/nFrames;
                AC += A*C/nFrames;
            }
        }
        if(x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
            // The block layout keeps each product next to its partner: self on the top left, right
            // neighbour on the top right, lower neighbour on the bottom left and diagonal on the
            // bottom right, one output row down being interiorWidth*2 further on.
            dataOut[pout                  ] = abs(AA);
             dataOut[pout+1               ] = abs(AB);

             dataOut[pout  + interiorWidth*2] = abs(AD);
             dataOut[pout+1 + interiorWidth*2] = abs(AC);
        }
    }
}
