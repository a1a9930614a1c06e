/*
 * Computes one super-resolution image per time point from an ImageJ stack by splitting frames into
 * time points, tiling each time point into overlapping spatial and temporal blocks, and running a
 * cumulant or average kernel on each block. All settings come from ImageJ Prefs keys under
 * "NJ.QS."; smartBlock and the "No Blocking" branch of setup write block sizes back into Prefs,
 * and setup then reads them again. Instance fields carry the shared state, so imageProperties must
 * run before setup (which needs nFrames, width and height), and setup before any block processing.
 * Per time point, block results are stitched into one output grid per temporal block, optionally
 * reweighted by PixelCorrections, averaged over temporal blocks and optionally linearised before
 * becoming one output slice.
 */
package renverix.java.superResAnalysis.sofi;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.FolderOpener;
import ij.process.Blitter;
import ij.process.ImageProcessor;

import renverix.java.superResAnalysis.sofi.CumulantCalc.Kernel_AVE;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI2;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI3;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI4;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI5;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI6;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI7;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI8;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant.Kernel_ACSOFI9;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI2Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI3Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI4Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI5Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI6Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI7Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI8Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI9Lag;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant.Kernel_XCSOFI2;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant.Kernel_XCSOFI3;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant.Kernel_XCSOFI4;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant.Kernel_XCSOFI5;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulant.Kernel_XCSOFI6;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI2NoRep;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI3NoRep;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI4NoRep;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI5NoRep;
import renverix.java.superResAnalysis.sofi.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI6NoRep;
import renverix.java.tools.aparapi.CLDevicesInfo;
import renverix.java.tools.array.ImageStackToFromArray;

public class SOFIHandler {

    /**
     * Input geometry; nFrames counts the frames dimension, or the slices when there is a single
     * frame.
     */
    private int nFrames, width, height, widthHeight;
    /**
     * Output geometry set in setup: the Out values are the full stitched grid, and the Cropped
     * values are the grid cropMargins produces and the size of every returned slice.
     */
    private int nFramesOut, widthOut, heightOut, widthHeightOut, widthOutCropped, heightOutCropped, widthHeightOutCropped;
    /**
     * Frames per time point; a stored value of 0 is replaced by nFrames in setup, giving a single
     * time point.
     */
    private int fPerTimePoint;
    /**
     * methodIdx selects the kernel family (0, 1 or 2 in launchSOFIKernels); orderIdx selects the
     * kernel order and is also the scale factor between the input and output grids.
     */
    private int methodIdx, orderIdx;
    /**
     * Block sizes in frames and pixels read from Prefs; a tBlock of 0 is replaced in
     * passBlocksToKernelLauncher by the frame count of the first time point processed and keeps
     * that value afterwards.
     */
    private int tBlock, xBlock, yBlock;
    /**
     * Starts as the preference value; after reweighting it holds the mean sigma predicted over
     * temporal blocks, which is then used for linearisation.
     */
    private float sigma;

    public SOFIHandler() {
    }

    /**
     * Returns a stack with one slice per time point, each widthOutCropped by heightOutCropped; for
     * example 1000 frames with 300 frames per time point give 4 slices. Null when the image has a
     * single frame.
     */
    public ImageStack handleImageDataForSOFI(ImagePlus imp) {

        // Must run first: setup derives the time-point count and output sizes from the fields set
        // here.
        if (!imageProperties(imp)) return null;
        setup();

        // Slices are added at the cropped size because passBlocksToKernelLauncher always returns
        // cropped-size arrays.
        ImageStack imsOut = new ImageStack(widthOutCropped, heightOutCropped);

        // Check if correcting for sCMOS noise
        boolean sCMOS = Prefs.get("NJ.QS.sCMOS", false);
        ImagePlus sCMOSImp = null;
        if (sCMOS) {
            // An empty path or an unreadable map leaves sCMOSImp null, which turns the correction
            // flag off below.
            sCMOSImp = FolderOpener.open(Prefs.get("NJ.QS.sCMOS_map_path",""));
        }

        if (sCMOSImp==null) {
            sCMOS =  false;
            IJ.log("Couldn't load fixed pattern noise map");
        }

        for (int timePoint = 0 ; timePoint < nFramesOut ; timePoint++) {
            IJ.log("Time point " + (timePoint + 1) + " analysis started...");
            // Frame range is inclusive and zero-based; the min clamps the last time point, so with
            // 300 frames per time point and 1000 frames the fourth covers frames 900 to 999.
            int firstFrame = fPerTimePoint * timePoint;
            int lastFrame = Math.min(fPerTimePoint * (timePoint + 1) - 1, nFrames - 1);

            // Builds the substack by moving the current slice of imp, so imp is left showing the
            // last frame of this range.
            ImageStack timePointDataIms = timePointStackFromImp(imp, firstFrame, lastFrame);

            if (sCMOS) {
                correctImageStack(timePointDataIms, sCMOSImp);
            }

            // All blocking, kernel dispatch, reweighting and averaging for this time point happen
            // inside this call.
            float[] timePointDataOut = passBlocksToKernelLauncher(timePointDataIms);

            // The float array is wrapped as a one-slice stack and its processor (index 1, since
            // stack indices are 1-based) is appended.
            imsOut.addSlice(ImageStackToFromArray.ImageStackFromFloatArray(timePointDataOut, widthOutCropped, heightOutCropped).getProcessor(1));
        }

        return imsOut;
    }

    /**
     * Reads the analysis preferences and fixes the time-point count, block sizes and output sizes
     * used by every later step.
     */
    private void setup() {
        sigma = (float) Prefs.get("NJ.QS.sigma", 3);
        methodIdx = (int) Prefs.get("NJ.QS.method", 1);
        orderIdx = (int) Prefs.get("NJ.QS.order", 4);
        fPerTimePoint = (int) Prefs.get("NJ.QS.fpt", 0);
        // Resolving 0 here matters: both the division below and smartBlock divide by
        // fPerTimePoint.
        if (fPerTimePoint == 0)
            fPerTimePoint = nFrames;
        // Ceiling division, so a partial final time point still produces an output slice: 1000
        // frames at 300 per time point give 3 remainder 100, so 4.
        if (nFrames % fPerTimePoint!=0) {
            nFramesOut = nFrames / fPerTimePoint + 1;
        } else {
            nFramesOut = nFrames / fPerTimePoint;
        }

        // "Smart Blocking" and "No Blocking" overwrite the stored block sizes; any other value
        // keeps whatever is already stored in Prefs.
        String blockType = Prefs.get("NJ.QS.blockType", "Smart Blocking");
        if (blockType.equals("Smart Blocking")) {
            smartBlock();
        } else if (blockType.equals("No Blocking")) {
            Prefs.set("NJ.QS.tBlock", 0);
            Prefs.set("NJ.QS.xBlock", width);
            Prefs.set("NJ.QS.yBlock", height);
        }

        // Read back after the branch so both automatic and user-set sizes arrive through Prefs.
        tBlock = (int) Prefs.get("NJ.QS.tBlock", 0);
        xBlock = (int) Prefs.get("NJ.QS.xBlock", 64);
        yBlock = (int) Prefs.get("NJ.QS.yBlock", 64);

        IJ.log("Using block sizes...\nx = " + xBlock + "\ny = " + yBlock + "\nt = " + tBlock + "\n");

        // Method 1 output is orderIdx times larger per axis; the cropped size drops 3 input pixels
        // per axis, so width 64 and order 4 give widthOut 256 and widthOutCropped 244.
        if (methodIdx ==1) { // if XC-SOFI image is larger
            widthOut = width*orderIdx;
            heightOut = height*orderIdx;
            widthHeightOut = widthOut*heightOut;
            widthOutCropped = (width-3)*orderIdx;
            heightOutCropped = (height-3)*orderIdx;
            widthHeightOutCropped = widthOutCropped*heightOutCropped;
        } else { // if AC-SOFI or Avg output size is the same
            widthOut = width;
            heightOut = height;
            widthHeightOut = widthOut*heightOut;
            widthOutCropped = width;
            heightOutCropped = height;
            widthHeightOutCropped = widthOutCropped*heightOutCropped;
        }
    }

    /**
     * The frames dimension takes precedence; a stack with a single frame but several slices is
     * analysed over its slices. False, after a message, when there is a single frame.
     */
    private boolean imageProperties(ImagePlus imp) {
        if (imp.getNFrames() == 1 && imp.getNSlices() == 1) {
            IJ.error("Only found 1 frame! \nCheck input image is a stack");
            return false;
        } else if (imp.getNFrames() == 1) {
            IJ.log("WARNING! Only found 1 frame. Using stack slices instead");
            nFrames = imp.getNSlices();
        } else {
            nFrames = imp.getNFrames();
        }
        width = imp.getWidth();
        height = imp.getHeight();
        widthHeight = width * height;
        return true;
    }

    /**
     * Tiles the time-point stack into blocks, runs a kernel per block, stitches interiors into one
     * full output grid per temporal block, then reweights, averages and optionally linearises to a
     * single cropped-size array.
     */
    private float[] passBlocksToKernelLauncher(ImageStack ims) {
        int fInStack = ims.getSize();
        // Because tBlock is a field, this replacement persists, and later time points reuse the
        // first time point's frame count; tTrueBlock below clamps shorter stacks.
        if (tBlock == 0)
            tBlock = fInStack;

        // Each block is read with up to 2 extra pixels on every side so kernels can use
        // neighbouring pixels; the margin is clamped at the image edges and only the block
        // interior is written back.
        int margin = 2; // margin in pixels added around each block

        // Get block data, process, output to data array

        int nOfBlocksInX = (width%xBlock != 0) ? width/xBlock+1 : width/xBlock;
        // Ceiling divisions: width 100 with xBlock 64 gives 2 blocks, the second starting at x0 64
        // and only 36 pixels wide.
        int nOfBlocksInY = (height%yBlock != 0) ? height/yBlock+1 : height/yBlock;
        int nOfBlocksInT = (fInStack % tBlock != 0) ? fInStack/tBlock+1 : fInStack/tBlock;

        // One full-size output grid per temporal block; the grids are combined later by
        // aveTimeBlocks.
        float[][] dataOut = new float[nOfBlocksInT][widthOut*heightOut];

        int countBlocks = 0;
        for (int nbt = 0; nbt < nOfBlocksInT; nbt++) {
            for (int nby = 0; nby < nOfBlocksInY; nby++) {
                for (int nbx = 0; nbx < nOfBlocksInX; nbx++) {
                    countBlocks++;

                    IJ.log("Analysing Block " + countBlocks + "\n");

                    // using absolute positions
                    int x0 = nbx * xBlock;
                    int y0 = nby * yBlock;
                    // Start and end are inclusive pixel coordinates of the block plus margins; for
                    // width 100, xBlock 64 and nbx 1 this gives xStart 62 and xEnd 99.
                    int xStart = Math.max(x0 - margin, 0);
                    int yStart = Math.max(y0 - margin, 0);
                    int xEnd = Math.min(x0 + xBlock + margin, width) - 1;
                    int yEnd = Math.min(y0 + yBlock + margin, height) - 1;

                    int tStart = nbt * tBlock;
                    int tEnd = Math.min(tStart + tBlock, fInStack) - 1;

                    // Block data - using data relative to start, excluding margins.
                    int xTrueBlockInt = Math.min(xBlock, width - x0);
                    int yTrueBlockInt = Math.min(yBlock, height - y0);
                    // Size actually read including margins: 99 - 62 + 1 = 38 in the example.
                    int xTrueBlock = xEnd - xStart + 1;
                    int yTrueBlock = yEnd - yStart + 1;
                    int tTrueBlock = Math.min(tBlock, fInStack - tStart);
                    // Margins actually present on each side; for the example xMargin1 is 2 and
                    // xMargin2 is 99 - 100 + 1 = 0, while the first block (x0 0, xEnd 65) has 0
                    // and 2.
                    int xMargin1 = x0 - xStart;
                    int yMargin1 = y0 - yStart;
                    int xMargin2 = (xEnd) - (x0 + xTrueBlockInt) + 1;
                    int yMargin2 = (yEnd) - (y0 + yTrueBlockInt) + 1;

                    // Frame bounds are shifted by one because this reader takes 1-based slice
                    // numbers.
                    float[] blockData = ImageStackToFromArray.ImageStackToFloatArray(ims, xStart, xEnd, yStart, yEnd, tStart + 1, tEnd + 1);

                    // The kernel returns only the block interior, row-major with xTrueBlockInt
                    // values per row after the scaling below.
                    float[] blockDataOut = launchSOFIKernels(methodIdx, orderIdx, blockData, xTrueBlock, yTrueBlock, tTrueBlock, xMargin1, yMargin1, xMargin2, yMargin2, xTrueBlockInt, yTrueBlockInt);

                    // scale block size and position to the output grid; method 2 output is input-sized
                    if (methodIdx == 1) {
                        xTrueBlockInt =xTrueBlockInt*orderIdx;
                        yTrueBlockInt =yTrueBlockInt*orderIdx;
                        x0 = x0*orderIdx;
                        y0 = y0*orderIdx;
                    }

                    // Copies the interior into the full grid using widthOut as the row stride, so
                    // neighbouring blocks fill disjoint regions with no overlap.
                    for(int y=0; y<yTrueBlockInt; y++){
                        for(int x=0; x<xTrueBlockInt; x++) {
                            dataOut[nbt][x + x0 + widthOut*(y+y0)] = blockDataOut[y * xTrueBlockInt + x];
                        }
                    }
                }
            }
        }

        float[] aveDataOut;

        // Reweighting runs for methods 1 and 2 unless the preference is "None"; each method 1
        // temporal block is cropped before correction because PixelCorrections works at the
        // cropped size, which for method 2 is the full size.
        if (methodIdx != 0 && !Prefs.get("NJ.QS.reweightMethod","Minimization").equals("None")) {

            float[] blockSigma = new float[nOfBlocksInT];

            float[][] dataOutCorrected = new float[nOfBlocksInT][widthHeightOutCropped];
            for (int nbt = 0 ; nbt < nOfBlocksInT; nbt++) {
                float[] dataOutCropped = methodIdx == 1 ? cropMargins(dataOut[nbt]) : dataOut[nbt];
                PixelCorrections myCorrection = new PixelCorrections(dataOutCropped, widthOutCropped, heightOutCropped, orderIdx, sigma);
                dataOutCorrected[nbt] = myCorrection.correctPixels();
                blockSigma[nbt] = myCorrection.getSigma();
            }

            // Replaces sigma by the mean predicted value over temporal blocks, for example 2.0 and
            // 3.0 give 2.5; this value reaches the linearisation step below.
            sigma = 0;
            for (int nbt =0 ; nbt < nOfBlocksInT; nbt++) {
                sigma = sigma + (blockSigma[nbt]/nOfBlocksInT) ;
            }

            IJ.log("Mean Predicted Sigma = " + sigma);
            aveDataOut = aveTimeBlocks(dataOutCorrected);
        } else {
            // Method 1 is cropped as above; for methods 0 and 2 the full and cropped sizes are equal.
            if (methodIdx == 1) for (int nbt = 0; nbt < nOfBlocksInT; nbt++) dataOut[nbt] = cropMargins(dataOut[nbt]);
            aveDataOut = aveTimeBlocks(dataOut);
        }

        // Linearisation receives sigma, which is the mean predicted value when reweighting ran and
        // the preference value otherwise.
        boolean deconvolve = Prefs.get("NJ.QS.deconvolve", false);
        if (deconvolve) {
            Kernel_LineariseDamped myLinearisation = new Kernel_LineariseDamped();
            myLinearisation.setup(aveDataOut, widthOutCropped, heightOutCropped, orderIdx, methodIdx, sigma, false);
            aveDataOut = myLinearisation.linearise();
        }

        return aveDataOut;
    }

    /**
     * Averages pixel by pixel over temporal blocks, dividing each term before summing: values 4
     * and 6 from two blocks give 2 + 3 = 5. Inputs must be no longer than widthHeightOutCropped,
     * because the output is allocated at that size.
     */
    private float[] aveTimeBlocks(float[][] timeBlocks) {
        float[] aveDataOut = new float[widthHeightOutCropped];
        for (int nbt=0 ; nbt < timeBlocks.length ;nbt++){
            for(int p=0 ; p < timeBlocks[0].length ; p++) {
                aveDataOut[p] += timeBlocks[nbt][p] / timeBlocks.length;
            }
        }
        return aveDataOut;
    }

    /**
     * Copies processors for the inclusive zero-based frame range into a new stack; setSlice takes
     * 1-based indices and changes the current slice of imp.
     */
    private static ImageStack timePointStackFromImp(ImagePlus imp, int firstFrame, int lastFrame){
        ImageStack imsSubStack = new ImageStack(imp.getWidth(), imp.getHeight());
        for (int f = firstFrame; f <= lastFrame; f++) {
            imp.setSlice(f + 1);
            ImageProcessor ip = imp.getProcessor();
            imsSubStack.addSlice(ip);
        }
        return imsSubStack;
    }

    /**
     * Drops the first orderIdx columns and rows of the full grid and keeps widthOutCropped by
     * heightOutCropped values; for width 64 and order 4 it reads columns 4 to 247 of 256.
     */
    private float[] cropMargins(float[] data) {
        float[] dataOut = new float[widthHeightOutCropped];
        for(int x = 0 ; x < widthOutCropped ;x++){
            for(int y = 0; y< heightOutCropped; y++) {
                dataOut[x + y * widthOutCropped] = data[(x + orderIdx) + (y + orderIdx) * widthOut];
            }
        }
        return dataOut;
    }

    /**
     * Chooses block sizes that fit a memory budget and stores them in Prefs, with tBlock 0 so each
     * time point forms one temporal block; fPerTimePoint must already be resolved, since it is
     * used as a divisor.
     */
    private void smartBlock() {
        float maxAnalysisMem = CLDevicesInfo.getGlobalMemSize();
        float maxImageJMem = IJ.maxMemory();
        float memSizeToUse;
        // A reported device memory of 0 leaves only the ImageJ limit; otherwise the budget is two
        // thirds of the smaller of the two limits.
        if (maxAnalysisMem == 0) {
            memSizeToUse = 2*maxImageJMem/3;
        } else {
            memSizeToUse = Math.min(2*maxAnalysisMem/3, 2*maxImageJMem/3);
        }

        IJ.log("Using " + Float.toString(Math.round(memSizeToUse / 1e6f)) + "MBs max per block");
        // bytes * 8 / bits per float
        long maxNofPixels = (long) memSizeToUse * 8 / 32;

        // Spreads the float budget over all frames of a time point and takes a square side: 3e9
        // bytes give 7.5e8 floats, which at 1000 frames is 750000 per frame and a maxWidth of 866.
        long pixelsPerFrame = maxNofPixels / (fPerTimePoint);
        long maxWidth = (long) Math.sqrt(pixelsPerFrame);

        IJ.log("maxWidth = " + maxWidth);

        int blockWidth;
        int blockHeight;

        if (maxWidth < width){
            // Splits the width into width / maxWidth + 1 near-equal pieces plus one pixel: width
            // 512 with maxWidth 200 gives 512 / 3 + 1 = 171, three blocks covering 513 pixels.
            blockWidth = width / (width / (int) maxWidth + 1) + 1;
        } else{
            blockWidth = width;
        }
        if (maxWidth < height){
            blockHeight = height / (height / (int) maxWidth + 1) + 1;
        } else{
            blockHeight = height;
        }

        // tBlock 0 is replaced later by the whole time-point stack.
        Prefs.set("NJ.QS.tBlock", 0);
        Prefs.set("NJ.QS.xBlock", blockWidth);
        Prefs.set("NJ.QS.yBlock", blockHeight);
    }

    /**
     * Subtracts the map's first image, the per-pixel fixed-pattern offset, from every frame; the
     * frames become float copies, so the input image is left as it was.
     */
    private void correctImageStack(ImageStack ims, ImagePlus map) {
        ImageProcessor offset = map.getStack().getProcessor(1);
        for (int n = 1; n <= ims.getSize(); n++) {
            ImageProcessor ip = ims.getProcessor(n).duplicate().convertToFloat();
            ip.copyBits(offset, 0, 0, Blitter.SUBTRACT);
            ims.setPixels(ip.getPixels(), n);
        }
    }


    /**
     * Dispatches one block to a kernel chosen by method and order; here xBlock, yBlock and tBlock
     * shadow the fields and hold the true block size including margins. An order with no matching
     * case returns the zero-filled array sized for orderIdx squared values per interior pixel.
     */
    private float[] launchSOFIKernels(int method, int order, float[] data, int xBlock, int yBlock, int tBlock, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int xBlockInt, int yBlockInt) {
        // tLag picks the lagged auto-cumulant kernels for method 0, and allowReps picks between
        // the two cross-cumulant kernel sets for method 1.
        boolean tLag = Prefs.get("NJ.QS.tLag", false);

        boolean allowReps = Prefs.get("NJ.QS.allowReps", true);
        float[] dataOut = new float[xBlockInt * yBlockInt * orderIdx * orderIdx];

        switch (method) {
            // Method 0 uses auto-cumulant kernels of orders 2 to 9, with order 1 falling back to
            // the average kernel.
            case 0:
                switch (order) {
                    case 1:
                        dataOut = new Kernel_AVE().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2:
                        if(tLag){
                            dataOut = new Kernel_ACSOFI2Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_ACSOFI2().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }                  break;
                    case 3:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI3Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else{
                            dataOut = new Kernel_ACSOFI3().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 4:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI4Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else{
                            dataOut = new Kernel_ACSOFI4().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 5:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI5Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_ACSOFI5().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 6:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI6Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_ACSOFI6().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 7:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI7Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_ACSOFI7().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 8:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI8Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_ACSOFI8().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 9:
                        if(tLag) {
                            dataOut = new Kernel_ACSOFI9Lag().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_ACSOFI9().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                }
                break;
            // Method 1 uses cross-cumulant kernels of orders 2 to 6, with order 1 falling back to
            // the average kernel.
            case 1:
                switch (order) {
                    case 1:
                        dataOut = new Kernel_AVE().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2:
                        if(allowReps) {
                            dataOut = new Kernel_XCSOFI2().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_XCSOFI2NoRep().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 3:
                        if(allowReps) {
                            dataOut = new Kernel_XCSOFI3().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_XCSOFI3NoRep().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 4:
                        if(allowReps) {
                            dataOut = new Kernel_XCSOFI4().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_XCSOFI4NoRep().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 5:
                        if(allowReps) {
                            dataOut = new Kernel_XCSOFI5().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_XCSOFI5NoRep().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                    case 6:
                        if(allowReps) {
                            dataOut = new Kernel_XCSOFI6().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }else {
                            dataOut = new Kernel_XCSOFI6NoRep().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        }
                        break;
                }
                break;
            // Method 2 runs the same average kernel for every order from 1 to 4; its output keeps
            // the input size, and the order only selects the reweighting groups.
            case 2:
                switch (order) {
                    case 1:
                        dataOut = new Kernel_AVE().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2:
                        dataOut = new Kernel_AVE().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 3:
                        dataOut = new Kernel_AVE().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 4:
                        dataOut = new Kernel_AVE().SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                }
                break;
        }
        // Holds the kernel result, or the preallocated zero array when no case matched.
        return dataOut;
    }
}
