package renverix.java.superResAnalysis.sofi.CumulantCalc;

import ij.IJ;

/**
 * Computes, for every interior pixel of an image stack, one value from that pixel's intensity
 * trace over time: the time average (order 1), or the absolute auto-cumulant of order 2 to 6,
 * either at zero lag or over consecutive frames (lag). The subclasses only fix order and lag.
 */
public abstract class _BaseAutoCumulantKernel_ extends _BaseSOFIKernel_ {
    /**
     * data holds all frames back to back, with frame t starting at t*widthHeight; dataOut has one
     * value per interior pixel in row-major order. lag is 1 for the time-lag cumulants, 0 otherwise.
     */
    float[] dataOut, data;
    int width, height, widthHeight, nFrames, xMargin1, yMargin1, xMargin2, yMargin2, interiorWidth, interiorHeight, interiorWidthHeight, order, lag;

    protected _BaseAutoCumulantKernel_(int order, int lag) {
        this.order = order;
        this.lag = lag;
    }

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
        // One work item runs per full-frame pixel; margin pixels write nothing.
        execute(widthHeight);
        get(dataOut);
        if(getExecutionMode() != EXECUTION_MODE.GPU)
            IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
        return dataOut;
    }

    public void run() {
        int p = getGlobalId();
        int y = p/width;
        int x = p-y*width;
        int pout = x-xMargin1 + (y-yMargin1)*interiorWidth;
        if(x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2) {
            float ave = 0;
            for (int t=0; t<nFrames; t++) {
                ave += data[p + t*widthHeight]/nFrames;
            }
            if (order == 1)
                dataOut[pout] = ave;
            else if (lag == 0)
                dataOut[pout] = abs(zeroLagCumulant(p, ave));
            else
                dataOut[pout] = abs(lagCumulant(p, ave));
        }
    }

    /** The cumulant from the central moments m2 to m6 of the pixel's trace. */
    float zeroLagCumulant(int p, float ave) {
        float m2 = 0;
        float m3 = 0;
        float m4 = 0;
        float m5 = 0;
        float m6 = 0;
        for (int t=0; t<nFrames; t++) {
            float d = data[p + t*widthHeight] - ave;
            float d2 = d*d;
            m2 += d2/nFrames;
            m3 += d2*d/nFrames;
            m4 += d2*d2/nFrames;
            m5 += d2*d2*d/nFrames;
            m6 += d2*d2*d2/nFrames;
        }
        float k = m2;
        if (order == 3)
            k = m3;
        else if (order == 4)
            k = m4 - 3*m2*m2;
        else if (order == 5)
            k = m5 - 10*m3*m2;
        else if (order == 6)
            k = m6 - 15*m4*m2 - 10*m3*m3 + 30*m2*m2*m2;
        return k;
    }

    /**
     * The joint cumulant of the centred trace at frames t, t+1, ..., t+order-1: the sum over the
     * partitions of these frames into blocks of two or more of (-1)^(b-1) (b-1)! times the product
     * of the block means (b blocks; up to order 6 b is at most 3). A block is a bit mask of frames.
     */
    float lagCumulant(int p, float ave) {
        int all = (1 << order) - 1;
        float k = lagMoment(p, ave, all);
        // two blocks, each pair {s, all-s} counted once
        for (int s = 1; s < all; s++) {
            if (bitCount(s) >= 2 && bitCount(all-s) >= 2 && s < all-s)
                k -= lagMoment(p, ave, s)*lagMoment(p, ave, all-s);
        }
        // three blocks s1 < s2 < all-s1-s2
        for (int s1 = 1; s1 < all; s1++) {
            for (int s2 = s1+1; s2 < all; s2++) {
                if ((s1 & s2) == 0 && bitCount(s1) >= 2 && bitCount(s2) >= 2 && bitCount(all-s1-s2) >= 2 && s2 < all-s1-s2)
                    k += 2*lagMoment(p, ave, s1)*lagMoment(p, ave, s2)*lagMoment(p, ave, all-s1-s2);
            }
        }
        return k;
    }

    /** Mean, over the t where all order frames exist, of the product of the centred samples at t+i for each bit i of mask. */
    float lagMoment(int p, float ave, int mask) {
        int n = nFrames - order + 1;
        float m = 0;
        for (int t=0; t<n; t++) {
            float product = 1;
            for (int i=0; i<order; i++) {
                if (((mask >> i) & 1) == 1)
                    product *= data[p + (t+i)*widthHeight] - ave;
            }
            m += product/n;
        }
        return m;
    }

    int bitCount(int mask) {
        int count = 0;
        for (int i=0; i<order; i++) {
            count += (mask >> i) & 1;
        }
        return count;
    }
}
