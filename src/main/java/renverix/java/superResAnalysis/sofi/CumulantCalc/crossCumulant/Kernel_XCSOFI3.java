/*
 * Produces a third-order cross-cumulant image with three output pixels per input pixel in each
 * direction. SOFIAlgorithm sets flag to 1, executes run over every pixel so each trace is centred
 * in place, then sets flag to 0 and executes again. In that second pass each pixel combines its
 * centred trace with its right (B), diagonal (C) and lower (D) neighbours. It forms nine mixed
 * third-order products and writes their absolute means into a 3x3 block of dataOut. The two passes
 * share only the data buffer on the device.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant;

import ij.IJ;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseSOFIKernel_;

public class Kernel_XCSOFI3 extends _BaseSOFIKernel_ {
    float[] dataOut, data;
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
        // Nine values per interior pixel: output rows hold interiorWidth*3 values, and there are
        // interiorHeight*3 of them.
        dataOut = new float[interiorWidthHeight*9];
        setExplicit(true);
        autoChooseDeviceForRenveRix();
        put(this.data);
        put(dataOut);
        // first pass subtracts the temporal mean, second pass computes the cumulants
        execute(widthHeight);
        flag=0;
        // This pass needs every neighbour's trace already centred, which holds only because the
        // first execute has fully finished.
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
        int xout = (x-xMargin1)*3;
        int yout = (y-yMargin1)*3;
        // Example: xMargin1 2, yMargin1 2, interiorWidth 4 and pixel (3, 2) give xout 3, yout 0
        // and pout 3, the top-left corner of its 3x3 block.
        int pout = xout + yout * interiorWidth * 3;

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
        float AAA = 0;
        float AAB = 0;
        float ABB = 0;
        float AAD = 0;
        float AAC = 0;
        float BBD = 0;
        float ADD = 0;
        float BDD = 0;
        float ACC = 0;
        for (int t=0; t<nFrames; t++) {
            // Outside this window no products are accumulated, so such pixels yield zeros if the
            // margins are narrower than one pixel before and two after.
            if(x>0 && y>0 && x<width-2 && y<height-2) {
                float A = data[p + t*widthHeight];
                float B = data[p + 1 + t*widthHeight];
                float C = data[p + 1+width + t*widthHeight];
                float D = data[p + width + t*widthHeight];

                float AA = A*A;
                float BB = B*B;
                float DD = D*D;

                // Every product is divided by nFrames as it is added, so each sum ends as a mean
                // over time of centred third-order products.
                AAA += AA*A/nFrames;
                AAB += AA*B/nFrames;
                ABB += A*BB/nFrames;
                AAD += AA*D/nFrames;
                AAC += AA*C/nFrames;
                BBD += BB*D/nFrames;
                ADD += A*DD/nFrames;
                BDD += B*DD/nFrames;
                ACC += A*C*C/nFrames;
            }
        }
        if(x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
            // The top output row of the block holds AAA, AAB and ABB. The next row is
            // interiorWidth*3 further on and holds AAD, AAC and BBD. The row after that is
            // interiorWidth*6 on and holds ADD, BDD and ACC.
            dataOut[pout                  ] = abs(AAA);
            dataOut[pout+1               ] = abs(AAB);

            dataOut[pout+2               ] = abs(ABB);

            dataOut[pout  + interiorWidth*3] = abs(AAD);
            dataOut[pout+1 + interiorWidth*3] = abs(AAC);

            dataOut[pout+2 + interiorWidth*3] = abs(BBD);

            dataOut[pout  + interiorWidth*6] = abs(ADD);
            dataOut[pout+1 + interiorWidth*6] = abs(BDD);

            dataOut[pout+2 + interiorWidth*6] = abs(ACC);
        }
    }
}
