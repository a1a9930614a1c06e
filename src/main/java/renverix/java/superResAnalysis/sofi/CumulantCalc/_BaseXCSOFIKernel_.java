/*
 * Shared computation of the cross-cumulant kernels of orders 4 to 6 and of the kernels without
 * repetitions. Like Kernel_XCSOFI2 and Kernel_XCSOFI3, SOFIAlgorithm runs two passes over all
 * pixels: the first centres each trace in place in data, the second writes an order x order block
 * of dataOut per interior pixel. Value (col,row) of a block sits at pout + col + row*interiorWidth*order
 * and is the absolute joint cumulant of the order factor traces that factorOffsets gives for that
 * group; their pixel positions have the virtual pixel (col/order, row/order) as centroid.
 */
package renverix.java.superResAnalysis.sofi.CumulantCalc;

import java.util.Arrays;

import ij.IJ;

public abstract class _BaseXCSOFIKernel_ extends _BaseSOFIKernel_ {
    float[] dataOut, data;
    /**
     * flag is read by run to choose the pass: 1 means subtract the mean, 0 means compute the
     * cumulants.
     */
    int width, height, widthHeight, nFrames, xMargin1, yMargin1, xMargin2, yMargin2, interiorWidth, interiorHeight, interiorWidthHeight, flag;
    /**
     * order: number of factors; nPartitions: rows of partitions.
     */
    int order, nPartitions;
    /**
     * offsets[group*order + k]: offset in data of factor k of group col + row*order.
     */
    int[] offsets;
    /**
     * Four values per partition of the factors into blocks of two or more: its coefficient, then
     * up to three blocks as bit masks of factors (0 for an unused block).
     */
    int[] partitions;
    private final boolean allowReps;

    /**
     * @param order number of factors per cumulant
     * @param allowReps whether factors may repeat a pixel (A, B, C, D) or must be distinct pixels
     */
    protected _BaseXCSOFIKernel_(int order, boolean allowReps) {
        this.order = order;
        this.allowReps = allowReps;
    }

    /**
     * Factor pixel offsets of every group of an order x order output block.
     *
     * @param order number of factors
     * @param allowReps true for the kernels with repetitions, false for the NoRep kernels
     * @return [col + row*order][factor] = {dx, dy} relative to pixel A; the offsets of each group
     * sum to (col, row). With repetitions the factors are drawn from A (0,0), B (1,0), C (1,1) and
     * D (0,1): the combination with the fewest distinct pixels, then the most A. Without, they are
     * distinct pixels with offsets -1..2: the set with the smallest sum of squared distances to
     * the centroid, ties going to the set whose sorted raster indices come first.
     */
    public static int[][][] factorOffsets(int order, boolean allowReps) {
        int[][][] table = new int[order*order][order][];
        for (int row = 0; row < order; row++) {
            for (int col = 0; col < order; col++) {
                int[][] factors = table[col + row*order];
                if (allowReps) {
                    // a given number of A fixes the counts of B, C and D: b+c = col, c+d = row
                    int fewest = 5;
                    for (int a = order; a >= 0; a--) {
                        int c = col + row - (order - a), b = col - c, d = row - c;
                        if (c < 0 || b < 0 || d < 0) continue;
                        int distinct = (a > 0 ? 1 : 0) + (b > 0 ? 1 : 0) + (c > 0 ? 1 : 0) + (d > 0 ? 1 : 0);
                        if (distinct >= fewest) continue;
                        fewest = distinct;
                        int k = 0;
                        for (int i = 0; i < a; i++) factors[k++] = new int[] {0, 0};
                        for (int i = 0; i < b; i++) factors[k++] = new int[] {1, 0};
                        for (int i = 0; i < c; i++) factors[k++] = new int[] {1, 1};
                        for (int i = 0; i < d; i++) factors[k++] = new int[] {0, 1};
                    }
                } else {
                    // bit i of set is the pixel (i%4 - 1, i/4 - 1); spread is order^2 times the
                    // sum of squared distances to the centroid
                    int best = 0, bestSpread = Integer.MAX_VALUE;
                    for (int set = 1; set < 1 << 16; set++) {
                        if (Integer.bitCount(set) != order) continue;
                        int sx = 0, sy = 0, spread = 0;
                        for (int i = 0; i < 16; i++) {
                            if ((set >> i & 1) == 0) continue;
                            sx += i%4 - 1;
                            sy += i/4 - 1;
                            spread += (order*(i%4 - 1) - col)*(order*(i%4 - 1) - col) + (order*(i/4 - 1) - row)*(order*(i/4 - 1) - row);
                        }
                        if (sx != col || sy != row) continue;
                        int lowest = Integer.lowestOneBit(set ^ best);
                        if (spread < bestSpread || spread == bestSpread && (set & lowest) != 0) {
                            best = set;
                            bestSpread = spread;
                        }
                    }
                    int k = 0;
                    for (int i = 0; i < 16; i++) {
                        if ((best >> i & 1) == 1) factors[k++] = new int[] {i%4 - 1, i/4 - 1};
                    }
                }
            }
        }
        return table;
    }

    /**
     * Centres the traces of data in place and returns interiorWidth*order by
     * interiorHeight*order cumulant values, as Kernel_XCSOFI2 and Kernel_XCSOFI3 do.
     */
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
        int[][][] table = factorOffsets(order, allowReps);
        offsets = new int[order*order*order];
        for (int g = 0; g < order*order; g++) {
            for (int k = 0; k < order; k++) {
                offsets[g*order + k] = table[g][k][0] + table[g][k][1]*width;
            }
        }
        partitions = partitionTable(order);
        nPartitions = partitions.length/4;
        dataOut = new float[interiorWidthHeight*order*order];
        setExplicit(true);
        autoChooseDeviceForRenveRix();
        put(this.data);
        put(dataOut);
        put(offsets);
        put(partitions);
        // first pass subtracts the temporal mean, second pass computes the cumulants, which read
        // neighbouring traces and so need the first pass finished for all pixels
        execute(widthHeight);
        flag=0;
        execute(widthHeight);
        get(dataOut);
        if(getExecutionMode() != EXECUTION_MODE.GPU)
            IJ.log("WARNING! Did not execute on the GPU!\nTry smaller block size");
        return dataOut;
    }

    /**
     * Partitions of order factors into blocks of two or more (blocks of one vanish for centred
     * traces), each with its coefficient (-1)^(blocks-1) (blocks-1)!; for order 4 these are
     * abcd with 1 and ab|cd, ac|bd, ad|bc with -1. Found by counting through the labellings of
     * the factors with block numbers that first appear in increasing order.
     */
    private static int[] partitionTable(int order) {
        int[] table = new int[0];
        int labellings = 1;
        for (int k = 0; k < order; k++) labellings *= order;
        for (int code = 0; code < labellings; code++) {
            int[] masks = new int[order];
            int blocks = 0;
            boolean valid = true;
            for (int k = 0, rest = code; k < order; k++, rest /= order) {
                int label = rest % order;
                if (label > blocks) valid = false;
                if (label == blocks) blocks++;
                masks[label] |= 1 << k;
            }
            for (int b = 0; b < blocks; b++) {
                if (Integer.bitCount(masks[b]) < 2) valid = false;
            }
            if (!valid) continue;
            int coefficient = blocks % 2 == 1 ? 1 : -1;
            for (int b = 2; b < blocks; b++) coefficient *= b;
            table = Arrays.copyOf(table, table.length + 4);
            table[table.length - 4] = coefficient;
            System.arraycopy(masks, 0, table, table.length - 3, blocks);
        }
        return table;
    }

    public void run() {
        int p = getGlobalId();
        int y = p/width;
        int x =  p-y*width;
        int xout = (x-xMargin1)*order;
        int yout = (y-yMargin1)*order;
        int pout = xout + yout * interiorWidth*order;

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
        // Factors reach one pixel before and two after A, as in Kernel_XCSOFI2 and 3; pixels
        // closer to the edges keep the zeros dataOut starts with.
        if(x>0 && y>0 && x<width-2 && y<height-2 && x>=xMargin1 && x<width-xMargin2 && y>=yMargin1 && y<height-yMargin2){
            for (int g = 0; g < order*order; g++) {
                float cumulant = 0;
                for (int q = 0; q < nPartitions; q++) {
                    float product = partitions[q*4];
                    for (int b = 1; b < 4; b++) {
                        if (partitions[q*4 + b] != 0) product *= moment(p, g, partitions[q*4 + b]);
                    }
                    cumulant += product;
                }
                int row = g/order;
                dataOut[pout + g - row*order + row*interiorWidth*order] = abs(cumulant);
            }
        }
    }

    /**
     * Mean over time of the product of the centred traces of the factors of group g in mask.
     */
    private float moment(int p, int g, int mask) {
        float sum = 0;
        for (int t=0; t<nFrames; t++) {
            float product = 1;
            for (int k = 0; k < order; k++) {
                if (((mask >> k) & 1) == 1) product *= data[p + offsets[g*order + k] + t*widthHeight];
            }
            sum += product/nFrames;
        }
        return sum;
    }
}
