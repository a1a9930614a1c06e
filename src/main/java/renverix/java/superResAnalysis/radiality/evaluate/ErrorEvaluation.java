/*
 * Measures how closely peak positions recovered from simulated image stacks match the true
 * positions, comparing a centre-of-mass estimate on the raw frames with a max-pixel estimate and a
 * side-ratio estimate on the output of SmartRadiality.calculate. evaluate resolves the evaluation
 * and simulation folders from ImageJ preferences, asking the user when a folder is missing, then
 * creates a dated output folder and runs precisionTest for the SNR sub-folders 1.0 and 10.5 at
 * magnifications 10 and 40. Each precisionTest resets the radiality preferences through
 * basePreferences, loads the true points and the frame stack, and runs the three localisers. It
 * then converts every estimate to nanometres with pixelSize and saves a per-frame error table.
 * precisionTest reads simulationsDir and requiredPathOut, so evaluate must set them before any
 * test runs; the mean errors and runtimes pile up in the shared output string, which evaluate
 * writes out once at the end.
 */
package renverix.java.superResAnalysis.radiality.evaluate;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.measure.ResultsTable;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import renverix.java.superResAnalysis.radiality.SmartRadiality;

public class ErrorEvaluation {

    /**
     * Root evaluation folder; the dated output folder is created beneath it, inside a sub-folder
     * named after the home folder.
     */
    String directory_root;
    /**
     * Folder that holds the simulated data sets; precisionTest appends the data-set name and the
     * SNR name to it.
     */
    String simulationsDir;
    /**
     * Scratch path, reassigned to whichever input folder is being checked or read at the moment.
     */
    String requiredPath;
    /**
     * Dated output folder for this run; each per-test table and the final text report are saved
     * here.
     */
    String requiredPathOut;
    /**
     * Name of the home folder with a separator already appended, so it can be joined straight into
     * a path.
     */
    String userName;
    /**
     * Scratch File reused for every existence check rather than one per path.
     */
    File f;
    /**
     * Nanometres per raw-image pixel: raw pixel coordinates are multiplied by it, CGH coordinates
     * are first divided by the magnification, and centreOfMass also uses it to size its window.
     */
    private float pixelSize = 100;
    /**
     * Report text built up across the tests: each test appends its mean errors and runtime, and
     * evaluate prints and saves the whole text once at the end.
     */
    String output = "";


    /**
     * Runs the tests in a fixed order, so the report lists magnification 10 before 40 and, within
     * each, SNR 1.0 before 10.5.
     */
    public void evaluate() {

        // The date is taken once, so every file from this run lands in the same output folder.
        Date date = new Date();
        // colons and spaces are left out of the folder name made from it
        String currentDate = date.toString().replace(':', '-').replace(' ', '_');
        // the home folder's name, as a folder of its own
        userName = new File(IJ.getDirectory("home")).getName() + File.separator;

        //Search for evaluations directory
        directory_root = IJ.getDirectory("home") + "Documents" + File.separator + "Work" + File.separator + "RenveRix" + File.separator + "Evaluation1" + File.separator;
        // A folder stored in preferences by an earlier choice takes precedence over the default
        // built under the home folder.
        directory_root = Prefs.get("NJ.Eval.Dir",directory_root);
        // This default is built from the root as it stands at this point, so a root picked in the
        // prompt below does not move it; only the stored preference or the second prompt changes
        // it.
        simulationsDir = directory_root + "Simulations1" + File.separator;
        simulationsDir = Prefs.get("NJ.Eval.SimDir",simulationsDir);
        f = new File(directory_root);
        // Only existence is checked; when the folder is missing, the user picks one and the choice
        // is stored so later runs skip this prompt.
        if(!f.exists()) {
            IJ.showMessage("Missing Path","You are missing the required path to the evaluations folder...\n" +
                    "Evaluations should be located in...\n" +
                    "Users/user/Dropbox (Lab)/example lab/shared data/RenveRixEvaluation/QuickEvals\n" +
                    "Please attempt to locate");
            // IJ.getDirectory with a name that is not one of its known keys shows a folder
            // chooser, and the returned path becomes the new root.
            directory_root = IJ.getDirectory("");
            Prefs.set("NJ.Eval.Dir", directory_root);
        }

        //Search for simulations directory
        requiredPath = simulationsDir + "Peak_Stack_VaryNoise";
        // The Peak_Stack_VaryNoise folder is what marks simulationsDir as usable here; each SNR
        // sub-folder inside it is checked later, per test.
        f = new File(requiredPath);
        if(!f.exists()) {
            IJ.showMessage("Missing File","You are missing a required simulation file...\n" +
                    "Sims should be located in...\n" +
                    "Users/user/Dropbox (Lab)/example lab/shared data/RenveRixEvaluation/Simulations\n" +
                    "Please attempt to locate");
            simulationsDir = IJ.getDirectory("");
            Prefs.set("NJ.Eval.SimDir", simulationsDir);
        }

        //Create output directory
        requiredPathOut = directory_root + userName + currentDate;
        // mkdirs also creates the root and the user sub-folder when they do not exist yet.
        f = new File(requiredPathOut);
        if(!f.exists()) {
            f.mkdirs();
        }


        //Single peak precision tests at SNR 1.0 and 10.5
        //CGH Settings :-
        //Magnification = 10
        //Rad Sens = 0.5
        //Spatial Rad = 2
        output += "CGH Settings :-\n" + "Magnification = 10\n" + "Rad Sens = 0.5\n" + "Spatial Rad = 2\n\n";
        // Each precisionTest call appends one block to output, and the settings header is appended
        // before each magnification pair so that the two SNR runs are grouped under it.
        String SNRst = "1.0";
        int magnification = 10;
        precisionTest (SNRst, magnification);

        SNRst = "10.5";
        magnification = 10;
        precisionTest (SNRst, magnification);

        // The magnification reaches SmartRadiality as an argument to precisionTest, not through
        // the magnification preference that basePreferences stores.
        output += "CGH Settings :-\n" + "Magnification = 40\n" + "Rad Sens = 0.5\n" + "Spatial Rad = 2\n\n";
        SNRst = "1.0";
        magnification = 40;
        precisionTest (SNRst, magnification);

        SNRst = "10.5";
        magnification = 40;
        precisionTest (SNRst, magnification);

        // IJ.saveAs with "Text" saves the front text window, so the Log is selected first; the
        // report becomes Results.txt in the dated output folder.
        IJ.log(output);
        IJ.selectWindow("Log");
        IJ.saveAs("Text", requiredPathOut + File.separator + "Results.txt");
    }

    /**
     * Runs one single-peak test for the given SNR folder name and magnification, saves its
     * per-frame table, and appends its mean errors to output. If the folder is missing or the
     * points table cannot be read, it shows an error and returns without adding anything, so the
     * report simply lacks that block.
     */
    private void precisionTest(String SNRst, int magnification) {
        System.gc();
        basePreferences();//Set up Preferences for basic run (same as approach case)
        // Read back straight after basePreferences, so these values are always false, 0.5 and 2
        // here.
        boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
        float radialSensitivity = (float) Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity",0.5);
        SmartRadiality myCGH = new SmartRadiality();
        ResultsTable trueRT = null;
        ResultsTable CGHRT = new ResultsTable();
        float spatialRadius = (float) Prefs.get("NJ.Transform.CGHRadiality.spatialRadius", 2);
        float meanErrCoM = 0;
        float meanErrCGHMaxPix = 0;
        float meanErrCGHLoc = 0;

        //Open image stacks of points
        requiredPath = simulationsDir + "Peak_Stack_VaryNoise" + File.separator + SNRst;
        // SNRst is used verbatim as a folder name, so "1.0" must match the sub-folder's exact
        // spelling.
        f = new File(requiredPath);
        if (!f.exists() || !f.isDirectory()) {
            IJ.error("Missing File", "You are missing a required simulation file...\n" +
                "Exiting Test");
            return;
        }
        try {
            trueRT = ResultsTable.open(requiredPath + File.separator + "Points.xls");
        } catch (IOException e) {
            e.printStackTrace();
            IJ.error("Missing File", "Could not read the points table in " + requiredPath + "\nExiting Test");
            return;
        }
        // Columns 3 and 4 of Points.xls are taken as the true x and y, compared as nanometres
        // below; row i must belong to frame i of the stack.
        float[] trueX = trueRT.getColumn(3);
        float[] trueY = trueRT.getColumn(4);
        // Opens the first 100 images of Sim_Data, sorted by name, as one stack; it becomes the
        // current image, which the next line picks up, so these two steps must stay in this order.
        IJ.run("Image Sequence...", "open=[" + requiredPath + File.separator + "Sim_Data] number=100 sort");
        ImagePlus imp = WindowManager.getCurrentImage();
        // The centre of mass works on the raw frames, before any CGH step, and the 135 nm PSF
        // passed in sets the size of its window.
        ImageStack ims = imp.getStack();
        //PSF width of 135 nm
        float[][] CoM = centreOfMass(ims, 135);

        /**
         * CGH analysis run
         */
        long timeStart = System.nanoTime();
        //Run compute CGH
        myCGH.setSpatialRadius(spatialRadius,magnification);
        ImagePlus CGHImp = myCGH.calculate(imp, magnification, radialSensitivity, doTemporalSubtraction);
        // The timed span covers only setSpatialRadius and calculate, not the two localisers below;
        // nanoseconds divided by 1e9 give seconds.
        float runtime = ((float)(System.nanoTime() - timeStart)) / 1000000000;

        //Run weighted intensity peak localisation method
        ImageStack CGHIms = CGHImp.getImageStack();
        // A window of 3 gives a half-width of 3/2 + 1 = 2, so the box is 5 x 5 pixels around the
        // brightest CGH pixel.
        float[][] CGHLoc = weightedIntensityPeak (CGHIms, 3);
        //Run max pixel method
        float[][] CGHMaxPix = maxPix (CGHIms);


        //Produce comparison table
        for (int i = 0; i < CoM.length; i++) {
            // One row per raw frame; the CGH result arrays are indexed by the same frame number,
            // so calculate must return at least as many frames as the input stack.
            CGHRT.incrementCounter();
            CGHRT.addValue("TrueXc (nm)", trueX[i]);
            CGHRT.addValue("TrueYc (nm)", trueY[i]);
            // Raw positions are in pixels, so 12.3 px x 100 nm gives 1230 nm.
            CGHRT.addValue("X CoM (nm)", CoM[i][0] * pixelSize);
            CGHRT.addValue("Y CoM (nm)", CoM[i][1] * pixelSize);
            // CGH positions are in magnified pixels: at magnification 10, a maximum at column 123
            // gives 123.5 x 100 / 10 = 1235 nm.
            CGHRT.addValue("CGH Max X (nm)", CGHMaxPix[i][0] * pixelSize / magnification);//Divide by magnification to return to original pixel scale
            CGHRT.addValue("CGH Max Y (nm)", CGHMaxPix[i][1] * pixelSize / magnification);
            CGHRT.addValue("CGH Loc X (nm)", CGHLoc[i][0] * pixelSize / magnification);//Divide by magnification to return to original pixel scale
            CGHRT.addValue("CGH Loc Y (nm)", CGHLoc[i][1] * pixelSize / magnification);
            //Now cycle through error terms
            //dist = sqrt((x2-x1)^2 + (y2-y1)^2)
            float errorCoM = (float) Math.sqrt(Math.pow ((CoM[i][0] * pixelSize - trueX[i]),2) + Math.pow((CoM[i][1] * pixelSize - trueY[i]),2));
            // Euclidean distance in nanometres; for example, an estimate of (1235, 980) against a
            // truth of (1240, 976) gives sqrt(25 + 16), about 6.4 nm.
            float errorMaxPix = (float) Math.sqrt(Math.pow ((CGHMaxPix[i][0] * pixelSize / magnification - trueX[i]),2) + Math.pow((CGHMaxPix[i][1] * pixelSize / magnification - trueY[i]),2));//Divide by magnification to return to original pixel scale
            float errorLocCGH = (float) Math.sqrt(Math.pow ((CGHLoc[i][0] * pixelSize / magnification - trueX[i]),2) + Math.pow((CGHLoc[i][1] * pixelSize / magnification - trueY[i]),2));//Divide by magnification to return to original pixel scale
            CGHRT.addValue("Error CoM (nm)", errorCoM);
            CGHRT.addValue("Error CGH Max Pix (nm)", errorMaxPix);
            CGHRT.addValue("Error CGH Loc (nm)",errorLocCGH);
            // Each error is divided by the frame count before it is added, so after the loop the
            // sums are plain means; with 100 frames, each error adds one hundredth of itself.
            meanErrCoM += errorCoM / CoM.length;
            meanErrCGHMaxPix += errorMaxPix / CoM.length;
            meanErrCGHLoc += errorLocCGH / CoM.length;
        }
        CGHRT.show("Results");
        IJ.selectWindow("Results");
        // The file name carries the SNR and magnification, for example 1.0_Mag10_Results.xls, so
        // the four runs do not overwrite each other; the Results window is selected first so
        // saveAs writes that table.
        IJ.saveAs("Results",requiredPathOut + File.separator + SNRst + "_Mag" + magnification + "_Results.xls");


        //Output final error for each method
        WindowManager.closeAllWindows();
        // The frame size and frame count in this text are fixed wording, not read from the stack.
        output += "For 24x24x100 frames, Single peak at SNR " + SNRst + ":-" +
                "\nCoM Mean Error = " + meanErrCoM + " (nm)" +
                "\nCGH Max Pix Mean Error = " + meanErrCGHMaxPix + " (nm)" +
                "\nCGH Rowan's Localisation Mean Error = " + meanErrCGHLoc + " (nm)" +
                "\nCGH Runtime = " + runtime + " (sec)\n\n" ;
    }

    private void approachTest(int magnification) {
        System.gc();
        basePreferences();//Set up Preferences for basic run (same as approach case)
        boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
        float radialSensitivity = (float) Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity",0.5);
        SmartRadiality myCGH = new SmartRadiality();
        ResultsTable trueRT = null;
        ResultsTable CGHRT = new ResultsTable();
        float spatialRadius = (float) Prefs.get("NJ.Transform.CGHRadiality.spatialRadius", 2);
        float meanErrCoM = 0;
        float meanErrCGHMaxPix = 0;
        float meanErrCGHLoc = 0;

        //Open image stacks of points
        requiredPath = simulationsDir + "Particle_Approach";
        f = new File(requiredPath);
        if (!f.exists() || !f.isDirectory()) {
            IJ.error("Missing File", "You are missing a required simulation file...\n" +
                    "Exiting Test");
            return;
        }
        try {
            trueRT = ResultsTable.open(requiredPath + File.separator + "Points.xls");
        } catch (IOException e) {
            e.printStackTrace();
            IJ.error("Missing File", "Could not read the points table in " + requiredPath + "\nExiting Test");
            return;
        }
        float[] trueX = trueRT.getColumn(3);
        float[] trueY = trueRT.getColumn(4);
        IJ.run("Image Sequence...", "open=[" + requiredPath + File.separator + "Sim_Data] number=500 sort");
        ImagePlus imp = WindowManager.getCurrentImage();
        ImageStack ims = imp.getStack();
        //PSF width of 135 nm
        float[][] CoM = centreOfMassPair(ims, 135);

        /**
         * CGH analysis run
         */
        long timeStart = System.nanoTime();
        //Run compute CGH
        myCGH.setSpatialRadius(spatialRadius,magnification);
        ImagePlus CGHImp = myCGH.calculate(imp,magnification, radialSensitivity, doTemporalSubtraction);
        float runtime = ((float)(System.nanoTime() - timeStart)) / 1000000000;

        //Run weighted intensity peak localisation method
        ImageStack CGHIms = CGHImp.getImageStack();
        float[][] CGHLoc = weightedIntensityPeakPair (CGHIms, 3);
        //Run max pixel method
        float[][] CGHMaxPix = maxPixPair (CGHIms);


        //Produce comparison table
        for (int i = 0; i < CoM.length; i++) {
            CGHRT.incrementCounter();
            CGHRT.addValue("TrueXc (nm)", trueX[i]);
            CGHRT.addValue("TrueYc (nm)", trueY[i]);
            CGHRT.addValue("X CoM (nm)", CoM[i][0] * pixelSize);
            CGHRT.addValue("Y CoM (nm)", CoM[i][1] * pixelSize);
            CGHRT.addValue("CGH Max X (nm)", CGHMaxPix[i][0] * pixelSize / magnification);//Divide by magnification to return to original pixel scale
            CGHRT.addValue("CGH Max Y (nm)", CGHMaxPix[i][1] * pixelSize / magnification);
            CGHRT.addValue("CGH Loc X (nm)", CGHLoc[i][0] * pixelSize / magnification);//Divide by magnification to return to original pixel scale
            CGHRT.addValue("CGH Loc Y (nm)", CGHLoc[i][1] * pixelSize / magnification);
            //Now cycle through error terms
            //dist = sqrt((x2-x1)^2 + (y2-y1)^2)
            float errorCoM = (float) Math.sqrt(Math.pow ((CoM[i][0] * pixelSize - trueX[i]),2) + Math.pow((CoM[i][1] * pixelSize - trueY[i]),2));
            float errorMaxPix = (float) Math.sqrt(Math.pow ((CGHMaxPix[i][0] * pixelSize / magnification - trueX[i]),2) + Math.pow((CGHMaxPix[i][1] * pixelSize / magnification - trueY[i]),2));//Divide by magnification to return to original pixel scale
            float errorLocCGH = (float) Math.sqrt(Math.pow ((CGHLoc[i][0] * pixelSize / magnification - trueX[i]),2) + Math.pow((CGHLoc[i][1] * pixelSize / magnification - trueY[i]),2));//Divide by magnification to return to original pixel scale
            CGHRT.addValue("Error CoM (nm)", errorCoM);
            CGHRT.addValue("Error CGH Max Pix (nm)", errorMaxPix);
            CGHRT.addValue("Error CGH Loc (nm)",errorLocCGH);
            meanErrCoM += errorCoM / CoM.length;
            meanErrCGHMaxPix += errorMaxPix / CoM.length;
            meanErrCGHLoc += errorLocCGH / CoM.length;
        }
        CGHRT.show("Results");
        IJ.selectWindow("Results");
        IJ.saveAs("Results",requiredPathOut + File.separator + "Mag" + magnification + "_Results.xls");


        //Output final error for each method
        WindowManager.closeAllWindows();
        output += "For 24x24x500 frames, approaching peaks at 1nm/frame SNR 10.5:-" +
                "\nCoM Mean Error = " + meanErrCoM + " (nm)" +
                "\nCGH Max Pix Mean Error = " + meanErrCGHMaxPix + " (nm)" +
                "\nCGH Rowan's Localisation Mean Error = " + meanErrCGHLoc + " (nm)" +
                "\nCGH Runtime = " + runtime + " (sec)\n\n" ;

    }


    /**
     * For each frame, finds the brightest pixel in row-major order and returns its centre in pixel
     * units, one [x, y] row per frame. The scan starts at 0 with a strict comparison, so the first
     * of several equal maxima wins, and a frame with no positive pixel gives pixel 0, that is
     * (0.5, 0.5).
     */
    private float[][] maxPix (ImageStack ims) {
        int width = ims.getWidth();
        int frames = ims.getSize();
        float[] pixels;
        float intensityMax;
        int pMax;
        float[][] max = new float[frames][2];

        for (int f = 0; f < frames; f++) {
            // convertToFloat lets byte, short and float stacks all be read as float pixel arrays;
            // slices are numbered from 1.
            pixels = (float[]) ims.getProcessor(f + 1).convertToFloat().getPixels();
            //First find maximum intensity in frame
            pMax = 0;
            intensityMax = 0;
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] > intensityMax) {
                    intensityMax = pixels[j];
                    pMax = j;
                }
            }
            // Turns the flat index back into column and row: with a width of 240, index 2405 gives
            // x = 5.5 and y = 10.5.
            max[f][0] = pMax % width + 0.5f;//Final value of interger plus 1/2 pix length to give pix centre
            max[f][1] = pMax / width + 0.5f;
        }
        return max;//Returns centre of the maximum pixel in pixels
    }

    /**
     * Estimates each frame's peak as the background-subtracted, intensity-weighted centroid of a
     * square box around the frame's brightest pixel, in raw pixel units, one [x, y] row per frame.
     */
    private float[][] centreOfMass(ImageStack ims, float PSF) {
        int width = ims.getWidth();
        int height = ims.getHeight();
        int frames = ims.getSize();
        float[] pixels;
        float intensityMax;
        int pMax;
        // Box width from the PSF in nanometres: 4.7 x 135 / 100 = 6.345, truncated to 6.
        int window = (int) (4.7 * PSF / pixelSize);
        float[][] CoM = new float[frames][2];

        for (int f = 0; f < frames; f++) {
            pixels = (float[]) ims.getProcessor(f + 1).convertToFloat().getPixels();
            float CMx = 0;
            float CMy = 0;
            //First find maximum intensity in frame
            pMax = 0;
            intensityMax = 0;
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] > intensityMax) {
                    intensityMax = pixels[j];
                    pMax = j;
                }
            }
            //Now generate CoM in window around the PSF max - establish window
            int radiusX = window / 2 + 1;
            int radiusY = window / 2 + 1;
            int rx = pMax % width;
            int ry = pMax / width;
            // Starting from the peak value, this pass lowers the value to the smallest pixel in
            // the clipped box, which is then used as the local background.
            float minInWindow = intensityMax;
            for (int i = rx - radiusX; i <= rx + radiusX; i++) {
                if (i < 0 || i > width - 1) {
                    continue;
                }
                for (int j = ry - radiusY; j <= ry + radiusY; j++) {
                    if (j < 0 || j > (height - 1)) {
                        continue;
                    }
                    int p = j * width + i;
                    if (pixels[p] < minInWindow) minInWindow = pixels[p];
                }
            }
            //CoM calculation, with the window minimum subtracted as background
            int count = 0;
            float mean = 0;
            for (int i = rx - radiusX; i <= rx + radiusX; i++) {
                if (i < 0 || i > width - 1) {
                    continue;
                }
                for (int j = ry - radiusY; j <= ry + radiusY; j++) {
                    if (j < 0 || j > height - 1) {
                        continue;
                    }
                    int p = j * width + i;
                    // Weights are the pixel value minus the box minimum, so the darkest pixel
                    // weighs nothing and no weight is negative; adding 0.5 places each pixel at
                    // its centre.
                    CMx += (i + 0.5f) * (pixels[p] - minInWindow);
                    CMy += (j + 0.5f) * (pixels[p] - minInWindow);
                    mean += (pixels[p] - minInWindow);
                    count++;
                }
            }
            // CMx / count / (sum / count) equals CMx / sum, the weighted mean. For example, x = 4,
            // 5, 6 with values 10, 30, 20 has a minimum of 10 and weights 0, 20, 10, giving (5.5 x
            // 20 + 6.5 x 10) / 30, about 5.83. If every pixel in the box equals the minimum, the
            // sum is 0 and the result is NaN.
            mean /= count;
            CoM[f][0] = CMx / count / mean;
            CoM[f][1] = CMy / count / mean;
            IJ.showProgress(f, frames);
        }

        return CoM;//Returns intensity weighted centre of mass in pixels
    }

    /**
     * Refines each frame's brightest pixel to a sub-pixel centre by comparing the summed intensity
     * on either side of it within a square box; results are in the input's own pixel units, here
     * the magnified CGH grid.
     */
    private float[][] weightedIntensityPeak (ImageStack ims, int window) {
        int width = ims.getWidth();
        int height = ims.getHeight();
        int frames = ims.getSize();
        float[] pixels;
        int pMax;
        float intensityMax;
        float[][] weightedCentre = new float[frames][2];

        for (int f = 0; f < frames; f++) {
            pixels = (float[]) ims.getProcessor(f + 1).convertToFloat().getPixels();
            //First find maximum intensity in frame
            pMax = 0;
            intensityMax = 0;
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] > intensityMax) {
                    intensityMax = pixels[j];
                    pMax = j;
                }
            }
            //Establish window around the PSF max
            int radiusX = window / 2 + 1;
            int radiusY = window / 2 + 1;
            int rx = pMax % width;
            int ry = pMax / width;
            float left = 0;
            float right = 0;
            float top = 0;
            float bottom = 0;
            for (int i = rx - radiusX; i <= rx + radiusX; i++) {
                if (i < 0 || i > width - 1) {
                    continue;

                }
                for (int j = ry - radiusY; j <= ry + radiusY; j++) {
                    if ((j < 0 || j > height - 1)) {
                        continue;
                    }
                    int p = j * width + i;
                    // The peak's own column belongs to neither left nor right, and its own row to
                    // neither top nor bottom; top means smaller row indices.
                    if (i < rx) left += pixels[p];
                    if (i > rx) right += pixels[p];
                    if (j < ry) top += pixels[p];
                    if (j > ry) bottom += pixels[p];
                }
            }
            //Shift the peak towards the brighter side by the intensity ratio of both sides
            float xCentre;
            float ratio;
            // When left >= right, x = rx + right/left - 1: equal sides give rx, and right = 0
            // gives rx - 1. Otherwise x = rx + 1 - left/right, which moves right. For example,
            // left 100 and right 50 give a ratio of 0.5 and x = rx - 0.5. If both sides sum to 0,
            // 0/0 gives NaN.
            if (left >= right) {
                xCentre = rx;
                ratio = right / left;
                xCentre = xCentre + ratio - 1;
            }else {
                xCentre = rx;
                ratio = left / right;
                xCentre = xCentre - ratio + 1;
            }
            float yCentre;
            // Rows follow the same rule, with top in the role of left and bottom in the role of
            // right.
            if (top >= bottom) {
                yCentre = ry;
                ratio = bottom / top;
                yCentre = yCentre + ratio -1;
            }else {
                yCentre = ry;
                ratio = top / bottom;
                yCentre = yCentre - ratio + 1;
            }

            // After the half-pixel shift, equal sides put the estimate exactly at the peak pixel's
            // centre, the same point maxPix reports.
            weightedCentre[f][0] = xCentre + 0.5f;//Plus 1/2 pix length to give pix centre, as in maxPix
            weightedCentre[f][1] = yCentre + 0.5f;
            IJ.showProgress(f, frames);
        }
        return weightedCentre;//Returns intensity weighted peak centre in pixels
    }

    private float[][] centreOfMassPair(ImageStack ims, float PSF) {
        int width = ims.getWidth();
        int height = ims.getHeight();
        int frames = ims.getSize();
        float[] pixels;
        float intensityMax;
        int pMax;
        int window = (int) (4.7 * PSF / pixelSize);
        float[][] CoM = new float[frames*2][2];

        for (int f = 0; f < frames; f++) {
            pixels = (float[]) ims.getProcessor(f + 1).convertToFloat().getPixels();
            float CMx = 0;
            float CMy = 0;
            //First find maximum intensity in frame
            pMax = 0;
            intensityMax = 0;
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] > intensityMax) {
                    intensityMax = pixels[j];
                    pMax = j;
                }
            }
            //Now generate CoM in window around the PSF max - establish window
            int radiusX = window / 2 + 1;
            int radiusY = window / 2 + 1;
            int rx = pMax % width;
            int ry = pMax / width;
            float minInWindow = intensityMax;
            for (int i = rx - radiusX; i <= rx + radiusX; i++) {
                if (i < 0 || i > width - 1) {
                    continue;
                }
                for (int j = ry - radiusY; j <= ry + radiusY; j++) {
                    if (j < 0 || j > (height - 1)) {
                        continue;
                    }
                    int p = j * width + i;
                    if (pixels[p] < minInWindow) minInWindow = pixels[p];
                }
            }
            //CoM calculation, with the window minimum subtracted as background
            int count = 0;
            float mean = 0;
            for (int i = rx - radiusX; i <= rx + radiusX; i++) {
                if (i < 0 || i > width - 1) {
                    continue;
                }
                for (int j = ry - radiusY; j <= ry + radiusY; j++) {
                    if (j < 0 || j > height - 1) {
                        continue;
                    }
                    int p = j * width + i;
                    CMx += (i + 0.5f) * (pixels[p] - minInWindow);
                    CMy += (j + 0.5f) * (pixels[p] - minInWindow);
                    mean += (pixels[p] - minInWindow);
                    count++;
                }
            }
            mean /= count;
            CoM[f][0] = CMx / count / mean;
            CoM[f][1] = CMy / count / mean;
            IJ.showProgress(f, frames);
        }

        return CoM;//Returns intensity weighted centre of mass in pixels
    }

    private float[][] weightedIntensityPeakPair (ImageStack ims, int window) {
        int width = ims.getWidth();
        int height = ims.getHeight();
        int frames = ims.getSize();
        float[] pixels;
        int pMax;
        float intensityMax;
        float[][] weightedCentre = new float[frames*2][2];

        for (int f = 0; f < frames; f++) {
            pixels = (float[]) ims.getProcessor(f + 1).convertToFloat().getPixels();
            //First find maximum intensity in frame
            pMax = 0;
            intensityMax = 0;
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] > intensityMax) {
                    intensityMax = pixels[j];
                    pMax = j;
                }
            }
            //Establish window around the PSF max
            int radiusX = window / 2 + 1;
            int radiusY = window / 2 + 1;
            int rx = pMax % width;
            int ry = pMax / width;
            float left = 0;
            float right = 0;
            float top = 0;
            float bottom = 0;
            for (int i = rx - radiusX; i <= rx + radiusX; i++) {
                if (i < 0 || i > width - 1) {
                    continue;

                }
                for (int j = ry - radiusY; j <= ry + radiusY; j++) {
                    if ((j < 0 || j > height - 1)) {
                        continue;
                    }
                    int p = j * width + i;
                    if (i < rx) left += pixels[p];
                    if (i > rx) right += pixels[p];
                    if (j < ry) top += pixels[p];
                    if (j > ry) bottom += pixels[p];
                }
            }
            //Shift the peak towards the brighter side by the intensity ratio of both sides
            float xCentre;
            float ratio;
            if (left >= right) {
                xCentre = rx;
                ratio = right / left;
                xCentre = xCentre + ratio - 1;
            }else {
                xCentre = rx;
                ratio = left / right;
                xCentre = xCentre - ratio + 1;
            }
            float yCentre;
            if (top >= bottom) {
                yCentre = ry;
                ratio = bottom / top;
                yCentre = yCentre + ratio -1;
            }else {
                yCentre = ry;
                ratio = top / bottom;
                yCentre = yCentre - ratio + 1;
            }

            weightedCentre[f][0] = xCentre + 0.5f;//Plus 1/2 pix length to give pix centre, as in maxPix
            weightedCentre[f][1] = yCentre + 0.5f;
            IJ.showProgress(f, frames);
        }
        return weightedCentre;//Returns intensity weighted peak centre in pixels
    }

    private float[][] maxPixPair (ImageStack ims) {
        int width = ims.getWidth();
        int frames = ims.getSize();
        float[] pixels;
        float intensityMax;
        int pMax;
        float[][] max = new float[frames*2][2];

        for (int f = 0; f < frames; f++) {
            pixels = (float[]) ims.getProcessor(f + 1).convertToFloat().getPixels();
            //First find maximum intensity in frame
            pMax = 0;
            intensityMax = 0;
            for (int j = 0; j < pixels.length; j++) {
                if (pixels[j] > intensityMax) {
                    intensityMax = pixels[j];
                    pMax = j;
                }
            }
            max[f][0] = pMax % width + 0.5f;//Final value of interger plus 1/2 pix length to give pix centre
            max[f][1] = pMax / width + 0.5f;
        }
        return max;//Returns centre of the maximum pixel in pixels
    }

    /**
     * Stores a fixed set of radiality preferences, overwriting any values saved earlier, so each
     * test starts from the same settings; precisionTest reads back doTemporalSubtraction,
     * radialSensitivity and spatialRadius right after this call.
     */
    private void basePreferences() {

        // Magnification is stored as 10 for every test, including the magnification-40 runs, which
        // hand their value to calculate directly.
        Prefs.set("NJ.Transform.CGHRadiality.magnification", 10);
        Prefs.set("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
        Prefs.set("NJ.Transform.CGHRadiality.do3d", false);
        Prefs.set("NJ.Transform.CGHRadiality.framesPerBlock", 10);
        Prefs.set("NJ.Transform.CGHRadiality.sumFramesPerBlock", false);
        Prefs.set("NJ.Transform.CGHRadiality.spatialRadius", 2);
        Prefs.set("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
        Prefs.set("NJ.Transform.CGHRadiality.zLevels", 3);


    }


}
