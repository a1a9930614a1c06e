/*
 * Runs a fixed battery of up to twelve accuracy tests of the SmartRadiality transform against
 * simulated single-peak images, and writes result tables and plots under an evaluation folder.
 * doEvaluation reads the input and output roots and twelve on/off flags from ImageJ Prefs. For
 * each enabled test it resets the radiality preferences and checks that the simulation input
 * exists, launching the simulation plugin if it does not, then runs the test. Each test opens its
 * images, localises the peak with the raw-image estimators or with the three estimators at the
 * bottom of the class on the magnified output, and compares the positions with the true
 * coordinates from a Points.xls table. The path fields are shared and rewritten by every test, and
 * every test ends by saving through whichever ImageJ window is active.
 */
package renverix.java.superResAnalysis.radiality.evaluate;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Plot;
import ij.measure.ResultsTable;

import java.io.File;
import java.io.IOException;

import renverix.java.gui.superResAnalysis.radiality.evaluation.SimForEvaluateRadiality_;
import renverix.java.superResAnalysis.radiality.SmartRadiality;
import renverix.java.tools.array.ImageStackToFromArray;

/**
 * Holds only the two root folders and two scratch paths, so one instance can run the tests one
 * after another. The private tests depend on doEvaluation having set the roots first, while
 * maxPix, centreOfMass and weightedIntensityPeak use no fields and can be called on their own.
 */
public class Evaluations {
	/**
	 * Root under which every test writes its own "testN" output folder; it is assigned only in
	 * doEvaluation.
	 */
	String directory_root;
	/**
	 * Folder holding the simulated inputs; each test appends a fixed subfolder name such as
	 * Peak_Stack_NoNoise to it.
	 */
	String simulationsDir;
	/**
	 * Scratch input path, overwritten by doEvaluation's existence checks and again inside each
	 * test, so its value after a call depends on which test ran last.
	 */
	String requiredPath;
	/**
	 * Scratch output path, reassigned per test and, in the sweep tests, per subfolder, then reset
	 * to the test's root folder before the summary table and plot are saved.
	 */
	String requiredPathOut;

	/**
	 * Runs the enabled tests in order from 1 to 12, each guarded by its own Prefs flag that
	 * defaults to true. Tests share no data in memory, only the Prefs values and the files on
	 * disk, so any subset can be switched off.
	 */
	public void doEvaluation() {
		// Default root is Documents/Work/RenveRix/Evaluation under the ImageJ home directory,
		// built with the platform separator.
		directory_root=IJ.getDirectory("home")+"Documents"+File.separator+"Work"+File.separator+"RenveRix"+File.separator+"Evaluation";
		// A stored Prefs value replaces the default, and the simulations folder is derived from
		// the result unless it has its own stored override.
		directory_root=Prefs.get("NJ.Eval.Dir", directory_root);
		simulationsDir=directory_root+File.separator+"Simulations";
		simulationsDir=Prefs.get("NJ.Eval.SimDir", simulationsDir);

		// Every flag defaults to true when its Prefs key has never been set, so a fresh install
		// runs all twelve tests.
		boolean test1=Prefs.get("NJ.Eval.test1", true);
		boolean test2=Prefs.get("NJ.Eval.test2", true);
		boolean test3=Prefs.get("NJ.Eval.test3", true);
		boolean test4=Prefs.get("NJ.Eval.test4", true);
		boolean test5=Prefs.get("NJ.Eval.test5", true);
		boolean test6=Prefs.get("NJ.Eval.test6", true);
		boolean test7=Prefs.get("NJ.Eval.test7", true);
		boolean test8=Prefs.get("NJ.Eval.test8", true);
		boolean test9=Prefs.get("NJ.Eval.test9", true);
		boolean test10=Prefs.get("NJ.Eval.test10", true);
		boolean test11=Prefs.get("NJ.Eval.test11", true);
		boolean test12=Prefs.get("NJ.Eval.test12", true);

		// Before each test the radiality preferences are reset, so earlier tests or user settings
		// cannot change the sensitivity or temporal-subtraction values that the test reads back.
		if(test1){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Centred"+File.separator+"Centred.tif";
			File f = new File(requiredPath);
			// Tests 1, 9 and 10 need a single TIFF file, so a directory at that path counts as
			// missing, whereas the stack tests only need the folder to exist.
			if(f.exists()==false||f.isDirectory()){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				// After the simulation plugin returns, the test runs regardless; the test repeats
				// its own existence check and exits with an error dialog if the input is still
				// absent.
				new SimForEvaluateRadiality_().run("");
			}
			test1();
		}
		if(test2){
			basePreferences();
			// Only the top folder is checked here; test 2 later requires the Points.xls table and
			// the Sim_Data sequence inside it.
			requiredPath=simulationsDir+File.separator+"Peak_Stack_NoNoise";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test2();
		}
		if(test3){
			basePreferences();
			// Tests 3 and 4 both read from Peak_Stack_Noise but use its "10.0" subfolder, which
			// this check does not look at.
			requiredPath=simulationsDir+File.separator+"Peak_Stack_Noise";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test3();
		}
		if(test4){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Stack_Noise";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test4();
		}
		if(test5){
			basePreferences();
			// Tests 5, 6 and 11 share the Peak_Stack_VaryNoise folder, whose numeric subfolders
			// define the SNR sweep.
			requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test5();
		}
		if(test6){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test6();
		}
		if(test7){
			basePreferences();
			// Tests 7, 8 and 12 share the Peak_Stack_VaryPSF folder, whose numeric subfolders
			// define the PSF sweep.
			requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test7();
		}
		if(test8){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test8();
		}
		if(test9){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Centred"+File.separator+"Centred.tif";
			File f = new File(requiredPath);
			if(f.exists()==false||f.isDirectory()){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test9();
		}
		if(test10){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Centred"+File.separator+"Centred.tif";
			File f = new File(requiredPath);
			if(f.exists()==false||f.isDirectory()){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test10();
		}
		if(test11){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test11();
		}
		if(test12){
			basePreferences();
			requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF";
			File f = new File(requiredPath);
			if(f.exists()==false){
				IJ.showMessage("Missing File", "You are missing a required simulation file...\nLaunching Simulations for Evaluation Plugin");
				new SimForEvaluateRadiality_().run("");
			}
			test12();
		}
	}

	/**
	 * Measures how the brightest value of the radiality output changes with magnification from 1
	 * to 50, first for a peak simulated centred, then for one on a corner. Both series go into one
	 * plot and one table under test1.
	 */
	private void test1(){
		ResultsTable rt = new ResultsTable();
		// Reads back the values that basePreferences has just written, so these are false and 0.5
		// when called from doEvaluation.
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		// Spatial radius is fixed at 2 in every test, independent of the Prefs key of the same
		// name that basePreferences sets.
		float spatialRadius = 2;

		// Take the data centred on the corner first
		requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Centred"+File.separator+"Centred.tif";
		File f = new File(requiredPath);
		// IJ.open shows the image, which makes it the current window read on the next line.
		if(f.exists() && f.isDirectory()==false) IJ.open(requiredPath);
		else{
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 1");
			return;
		}
		ImagePlus imp = WindowManager.getCurrentImage();
		ImageStack ims = imp.getStack();
		int width = ims.getWidth();
		int height = ims.getHeight();
		// Flattens the stack into one float array for the array-based calculate overload, passing
		// width and height separately.
		float pixels[] = ImageStackToFromArray.ImageStackToFloatArray(ims);

		int maxMag = 50;
		float peakIntensity[] = new float[maxMag];
		float magnification[] = new float[maxMag];
		// Loop index is the magnification itself, so index mag-1 in the arrays holds the result
		// for that magnification; mag 1 goes to slot 0 and mag 50 to slot 49.
		for(int mag=1; mag<=maxMag; mag++){
			// A new SmartRadiality is built for every magnification, and the output grows with mag
			// squared, so memory is requested back before each run.
			System.gc();
			SmartRadiality myCGH = new SmartRadiality();
			// setSpatialRadius receives the magnification too, so it must be called on each new
			// instance before calculate, with the same mag value.
			myCGH.setSpatialRadius(spatialRadius,mag);
			float analysedPixels[] = myCGH.calculate(pixels, width, height, mag, radialSensitivity, doTemporalSubtraction);
			// Peak starts at 0 from array initialisation, so an output with no positive value
			// records 0 for that magnification.
			for(int i=0; i<analysedPixels.length; i++){
				if(analysedPixels[i]>peakIntensity[mag-1]) peakIntensity[mag-1] = analysedPixels[i];
			}
			magnification[mag-1]=mag;
			IJ.showProgress(mag,maxMag);
		}
		// Plot is created from the centred series before the corner image is opened; the corner
		// series is added to the same plot afterwards.
		Plot plotIntensity = new Plot("Peak Intensity", "Magnification", "Peak Intensity", magnification, peakIntensity);

		// Then take the data in the centre of the corner 
		requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Corner"+File.separator+"Corner.tif";
		// Reuses f, imp, ims, width, height and pixels for the corner image, so nothing from the
		// centred image stays in use except the peakIntensity array.
		f = new File(requiredPath);
		if(f.exists() && f.isDirectory()==false) IJ.open(requiredPath);
		else{
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 1");
			return;
		}
		imp = WindowManager.getCurrentImage();
		ims = imp.getStack();
		width = ims.getWidth();
		height = ims.getHeight();
		pixels = ImageStackToFromArray.ImageStackToFloatArray(ims);

		// Separate array for the corner series, because peakIntensity must stay intact for the
		// table rows written in the next loop.
		float peakIntensity1[] = new float[maxMag];
		for(int mag=1; mag<=maxMag; mag++){
			System.gc();
			SmartRadiality myCGH = new SmartRadiality();
			myCGH.setSpatialRadius(spatialRadius,mag);
			float analysedPixels[] = myCGH.calculate(pixels, width, height, mag, radialSensitivity, doTemporalSubtraction);
			for(int i=0; i<analysedPixels.length; i++){
				if(analysedPixels[i]>peakIntensity1[mag-1]) peakIntensity1[mag-1] = analysedPixels[i];
			}
			// Table rows are written only in this second loop, pairing each magnification's
			// centred peak from the first loop with its corner peak, so the first loop must finish
			// before this one.
			rt.incrementCounter();
			rt.addValue("Magnification", mag);
			rt.addValue("Peak Intensity Centre", peakIntensity[mag-1]);
			rt.addValue("Peak Intensity Corner", peakIntensity1[mag-1]);
			IJ.showProgress(mag,maxMag);
		}
		rt.show("Test 1 Results");
		// Corner series is added to the existing plot with a marker code different from the
		// default line of the constructor.
		plotIntensity.addPoints(magnification, peakIntensity1,2);
		plotIntensity.show();

		requiredPathOut=directory_root+File.separator+"test1";
		f = new File(requiredPathOut);
		if(f.exists()==false) f.mkdirs();
		// IJ.saveAs acts on the active window, so the table and then the plot are brought to the
		// front by title before each save.
		IJ.selectWindow("Test 1 Results");
		IJ.saveAs("Results", requiredPathOut+File.separator+"Peak_Intensity.xls");
		IJ.selectWindow("Peak Intensity");
		IJ.saveAs("Tiff", requiredPathOut+File.separator+"Peak_Intensity.tif");
		// Closing every window leaves no image behind that a later test's
		// WindowManager.getCurrentImage call could pick up by mistake.
		WindowManager.closeAllWindows();
	}

	/**
	 * Compares the localisation error of a centre-of-mass estimate on the raw noiseless stack with
	 * the weighted-peak and brightest-pixel estimates on its tenfold magnified radiality output.
	 * Frame i of the sequence is matched to row i of Points.xls.
	 */
	private void test2(){
		ResultsTable trueRT = null;
		ResultsTable CoMRT = new ResultsTable();
		ResultsTable CGHCoMRT = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_NoNoise";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			requiredPathOut=directory_root+File.separator+"test2";
			f = new File(requiredPathOut);
			if(f.exists()==false) f.mkdirs();
			try {
				// An IOException while reading the table ends the test after a dialog; the output
				// folder created above is left in place.
				trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
			} catch (IOException e) {
				e.printStackTrace();
				IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
				return;
			}
			// Column indices 3 and 4 are taken as the true X and Y in nanometres; row i must
			// describe frame i, and the table needs at least as many rows as there are frames or
			// the loops below index past its end.
			float trueX[] = trueRT.getColumn(3);
			float trueY[] = trueRT.getColumn(4);
			// Windows are closed first so that the sequence opened next is the current image and
			// not a leftover window.
			WindowManager.closeAllWindows();
			// Opens up to 1000 images from the Sim_Data folder, sorted by name, as one stack;
			// frame order therefore follows the file names.
			IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=1000 sort");
			ImagePlus imp = WindowManager.getCurrentImage();
			ImageStack ims = imp.getStack();

			// A window of 6 gives a half-width of 4 in centreOfMass, so each centroid uses up to a
			// 9 by 9 box around the brightest pixel.
			float CoM[][] = centreOfMass(ims, 6);
			for(int i=0; i<CoM.length; i++){
				CoMRT.incrementCounter();
				// Raw-image pixel positions are multiplied by 100 to give nanometres, so a centre
				// at 12.5 px is written as 1250 nm.
				CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
				CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
				CoMRT.addValue("TrueXc (nm)", trueX[i]);
				CoMRT.addValue("TrueYc (nm)", trueY[i]);
				// Euclidean distance between estimate and truth; for example an estimate 30 nm off
				// in X and 40 nm off in Y gives an error of 50 nm.
				float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
				CoMRT.addValue("Error (nm)", Error);
			}
			CoMRT.show("CoM_Peak_Detection");
			IJ.selectWindow("CoM_Peak_Detection");
			IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");

			int width = ims.getWidth();
			int height = ims.getHeight();
			float pixels[] = ImageStackToFromArray.ImageStackToFloatArray(ims);

			int mag = 10;
			SmartRadiality myCGH = new SmartRadiality();
			myCGH.setSpatialRadius(spatialRadius,mag);
			int widthM = width*mag;
			int heightM = height*mag;

			// ImagePlus overload returns the magnified radiality stack as a new image, one output
			// frame per input frame.
			ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
			ImageStack CGHIms = CGHImp.getImageStack();

			// A window of 4 gives a half-width of 3, a 7 by 7 box in magnified pixels; tests 3 to
			// 8 use 3, a 5 by 5 box.
			float CGHCoM[][] = weightedIntensityPeak(CGHIms, 4);
			float CGHMaxPix[][] = maxPix(CGHIms);
			float dist[] = new float[CGHCoM.length];
			float distMag[] = new float[CGHCoM.length];
			float error[] = new float[CGHCoM.length];
			float errorMax[] = new float[CGHCoM.length];
			// maxError starts at 0 and minError at 1000 nm; these become the Y range of the two
			// scatter plots below.
			float maxError=0;
			float minError=1000;
			for(int i=0; i<CGHCoM.length; i++){
				CGHCoMRT.incrementCounter();
				// Magnified pixel positions become nanometres via 100/mag; with mag 10 a centre at
				// 125.3 is written as 1253 nm. In this test mag is the int 10, so 100/mag is
				// exactly 10.
				CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
				CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
				CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
				CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
				CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
				CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
				// Signed errors are true minus estimate, so a positive X error means the estimate
				// sits left of the true position.
				CGHCoMRT.addValue("X Err (nm)", (trueX[i]-(CGHCoM[i][0]*100/mag)));
				CGHCoMRT.addValue("Y Err (nm)", (trueY[i]-(CGHCoM[i][1]*100/mag)));
				// Remainder by 100 gives the offset inside the raw pixel, so this is the distance
				// from that pixel's corner; true (1230, 1275) gives offsets 30 and 75 and a
				// distance of about 80.8 nm.
				dist[i] = (float) Math.sqrt(Math.pow(trueX[i]%100, 2)+Math.pow(trueY[i]%100, 2));
				CGHCoMRT.addValue("Dist From Corner (nm)", dist[i]);
				// Same distance measured inside a magnified pixel; with mag 10 the remainder is by
				// 10 nm, so true X 1233 contributes an offset of 3.
				distMag[i] = (float) Math.sqrt(Math.pow(trueX[i]%(100/mag), 2)+Math.pow(trueY[i]%(100/mag), 2));
				CGHCoMRT.addValue("Dist From Magnified Corner (nm)", distMag[i]);
				error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
				CGHCoMRT.addValue("Error (nm)", error[i]);
				// Error of the brightest magnified pixel's centre, kept beside the weighted
				// estimate so the two can be compared row by row.
				errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
				CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
				if(error[i]>maxError) maxError=error[i];
				if(error[i]<minError) minError=error[i];
			}
			CGHCoMRT.show("CGH_Results_Table");
			IJ.selectWindow("CGH_Results_Table");
			IJ.saveAs("Results", requiredPathOut+File.separator+"CGHCoM.xls");
			Plot plotDist = new Plot("Dist_From_Corner", "Dist From Corner", "Error");
			// X range 0 to 150 nm covers the largest possible corner distance inside a 100 nm
			// pixel, about 141 nm.
			plotDist.setLimits(0, 150, minError, maxError);
			plotDist.addPoints(dist, error, 0);
			plotDist.show();
			IJ.selectWindow("Dist_From_Corner");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"Dist_From_Corner.tif");
			Plot plotDistMag = new Plot("Dist_From_Magnified_Corner", "Dist From Magnified Corner", "Error");
			// A magnified pixel at mag 10 is 10 nm wide, so 15 nm covers its diagonal of about
			// 14.1 nm.
			plotDistMag.setLimits(0, 15, minError, maxError);
			plotDistMag.addPoints(distMag, error, 0);
			plotDistMag.show();
			IJ.selectWindow("Dist_From_Magnified_Corner");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"Dist_From_Magnified_Corner.tif");
			WindowManager.closeAllWindows();
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Same pipeline as test 2 but on the noisy stack in the "10.0" subfolder, using the smaller 5
	 * by 5 window for the weighted peak, and writing under test3.
	 */
	private void test3(){
		ResultsTable trueRT = null;
		ResultsTable CoMRT = new ResultsTable();
		ResultsTable CGHCoMRT = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		// Input is a fixed subfolder; the check in doEvaluation only looks at its parent, so this
		// test reports the error itself if the subfolder is absent.
		requiredPath=simulationsDir+File.separator+"Peak_Stack_Noise"+File.separator+"10.0";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			requiredPathOut=directory_root+File.separator+"test3";
			f = new File(requiredPathOut);
			if(f.exists()==false) f.mkdirs();
			try {
				trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
			} catch (IOException e) {
				e.printStackTrace();
				IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
				return;
			}
			float trueX[] = trueRT.getColumn(3);
			float trueY[] = trueRT.getColumn(4);
			WindowManager.closeAllWindows();
			IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=1000 sort");
			ImagePlus imp = WindowManager.getCurrentImage();
			ImageStack ims = imp.getStack();

			float CoM[][] = centreOfMass(ims, 6);
			for(int i=0; i<CoM.length; i++){
				CoMRT.incrementCounter();
				CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
				CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
				CoMRT.addValue("TrueXc (nm)", trueX[i]);
				CoMRT.addValue("TrueYc (nm)", trueY[i]);
				float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
				CoMRT.addValue("Error (nm)", Error);
			}
			CoMRT.show("CoM_Peak_Detection");
			IJ.selectWindow("CoM_Peak_Detection");
			IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");
			int width = ims.getWidth();
			int height = ims.getHeight();
			float pixels[] = ImageStackToFromArray.ImageStackToFloatArray(ims);

			int mag = 10;
			SmartRadiality myCGH = new SmartRadiality();
			myCGH.setSpatialRadius(spatialRadius,mag);
			int widthM = width*mag;
			int heightM = height*mag;

			ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
			ImageStack CGHIms = CGHImp.getImageStack();

			// Window 3 gives a half-width of 2 in weightedIntensityPeak, a 5 by 5 box in magnified
			// pixels.
			float CGHCoM[][] = weightedIntensityPeak(CGHIms, 3);
			float CGHMaxPix[][] = maxPix(CGHIms);
			float dist[] = new float[CGHCoM.length];
			float distMag[] = new float[CGHCoM.length];
			float error[] = new float[CGHCoM.length];
			float errorMax[] = new float[CGHCoM.length];
			float maxError=0;
			float minError=1000;
			for(int i=0; i<CGHCoM.length; i ++){
				CGHCoMRT.incrementCounter();
				CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
				CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
				CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
				CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
				CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
				CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
				dist[i] = (float) Math.sqrt(Math.pow(trueX[i]%100, 2)+Math.pow(trueY[i]%100, 2));
				CGHCoMRT.addValue("Dist From Corner (nm)", dist[i]);
				distMag[i] = (float) Math.sqrt(Math.pow(trueX[i]%(100/mag), 2)+Math.pow(trueY[i]%(100/mag), 2));
				CGHCoMRT.addValue("Dist From Magnified Corner (nm)", distMag[i]);
				error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
				CGHCoMRT.addValue("Error (nm)", error[i]);
				errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
				CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
				if(error[i]>maxError) maxError=error[i];
				if(error[i]<minError) minError=error[i];
			}
			CGHCoMRT.show("CGH_Results_Table");
			IJ.selectWindow("CGH_Results_Table");
			IJ.saveAs("Results", requiredPathOut+File.separator+"CGHCoM.xls");
			Plot plotDist = new Plot("Dist_From_Corner", "Dist From Corner", "Error");
			plotDist.setLimits(0, 150, minError, maxError);
			plotDist.addPoints(dist, error, 0);
			plotDist.show();
			IJ.selectWindow("Dist_From_Corner");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"Dist_From_Corner.tif");
			Plot plotDistMag = new Plot("Dist_From_Magnified_Corner", "Dist From Magnified Corner", "Error");
			plotDistMag.setLimits(0, 15, minError, maxError);
			plotDistMag.addPoints(distMag, error, 0);
			plotDistMag.show();
			IJ.selectWindow("Dist_From_Magnified_Corner");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"Dist_From_Magnified_Corner.tif");
			WindowManager.closeAllWindows();
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Repeats the test 3 comparison for every magnification from 1 to 30 on the first 100 noisy
	 * frames and records the mean weighted-peak error per magnification. Per-magnification tables
	 * and plots go to numbered subfolders of test4, and the summary to test4 itself.
	 */
	private void test4() {
		ResultsTable trueRT = null;
		ResultsTable CoMRT = new ResultsTable();
		ResultsTable ErrVsMag = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		int maxMag = 30;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_Noise"+File.separator+"10.0";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			requiredPathOut=directory_root+File.separator+"test4";
			f = new File(requiredPathOut);
			if(f.exists()==false) f.mkdirs();
			try {
				trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
			} catch (IOException e) {
				e.printStackTrace();
				IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
				return;
			}
			float trueX[] = trueRT.getColumn(3);
			float trueY[] = trueRT.getColumn(4);
			WindowManager.closeAllWindows();
			// Only 100 frames are opened here, against 1000 in tests 2 and 3, which keeps the 30
			// repeated transforms smaller.
			IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
			ImagePlus imp = WindowManager.getCurrentImage();
			ImageStack ims = imp.getStack();

			float CoM[][] = centreOfMass(ims, 6);
			for(int i=0; i<CoM.length; i++){
				CoMRT.incrementCounter();
				CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
				CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
				CoMRT.addValue("TrueXc (nm)", trueX[i]);
				CoMRT.addValue("TrueYc (nm)", trueY[i]);
				float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
				CoMRT.addValue("Error (nm)", Error);
			}
			CoMRT.show("CoM_Peak_Detection");
			IJ.selectWindow("CoM_Peak_Detection");
			IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");
			int width = ims.getWidth();
			int height = ims.getHeight();
			// width and height come from this first opening and are reused for every
			// magnification, since each reopened sequence has the same images.
			float pixels[] = ImageStackToFromArray.ImageStackToFloatArray(ims);

			float meanError[] = new float[maxMag];
			float mags[] = new float[maxMag];
			// Each pass rebuilds its own results table so rows from one magnification do not carry
			// into the next one's saved file.
			for(int mag=1; mag<=maxMag; mag++){
				ResultsTable CGHCoMRT = new ResultsTable();
				ErrVsMag.incrementCounter();
				// Stack is reopened every pass because closeAllWindows at the end of the previous
				// pass closed it; the earlier imp must not be reused.
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				imp = WindowManager.getCurrentImage();

				// Make sure the target directory exists
				String thisRequiredPathOut=requiredPathOut+File.separator+mag;
				f = new File(thisRequiredPathOut);
				if(f.exists()==false) f.mkdirs();

				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				myCGH.setSpatialRadius(spatialRadius,mag);
				int widthM = width*mag;
				int heightM = height*mag;
				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				ImageStack CGHIms = CGHImp.getImageStack();

				float CGHCoM[][] = weightedIntensityPeak(CGHIms, 3);
				float CGHMaxPix[][] = maxPix(CGHIms);
				float dist[] = new float[CGHCoM.length];
				float distMag[] = new float[CGHCoM.length];
				float error[] = new float[CGHCoM.length];
				float errorMax[] = new float[CGHCoM.length];
				float maxError=0;
				float minError=1000;
				float meanErr = 0;
				for(int i=0; i<CGHCoM.length; i ++){
					CGHCoMRT.incrementCounter();
					CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
					CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
					CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
					CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
					CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
					CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
					dist[i] = (float) Math.sqrt(Math.pow(trueX[i]%100, 2)+Math.pow(trueY[i]%100, 2));
					CGHCoMRT.addValue("Dist From Corner (nm)", dist[i]);
					// Float division here keeps the magnified pixel size exact when mag does not
					// divide 100; at mag 30 the remainder is by about 3.33 nm.
					distMag[i] = (float) Math.sqrt(Math.pow(trueX[i]%(100f/mag), 2)+Math.pow(trueY[i]%(100f/mag), 2));
					CGHCoMRT.addValue("Dist From Magnified Corner (nm)", distMag[i]);
					error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error (nm)", error[i]);
					errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
					if(error[i]>maxError) maxError=error[i];
					if(error[i]<minError) minError=error[i];
					// Mean is built by adding each error divided by the frame count, so after the
					// loop meanErr is the arithmetic mean of error.
					meanErr+=error[i]/CGHCoM.length;
				}
				CGHCoMRT.show("CGH_Results_Table");
				IJ.selectWindow("CGH_Results_Table");
				IJ.saveAs("Results", thisRequiredPathOut+File.separator+"CGHCoM.xls");
				Plot plotDist = new Plot("Dist_From_Corner", "Dist From Corner", "Error");
				plotDist.setLimits(0, 150, minError, maxError);
				plotDist.addPoints(dist, error, 0);
				plotDist.show();
				IJ.selectWindow("Dist_From_Corner");
				IJ.saveAs("Tiff", thisRequiredPathOut+File.separator+"Dist_From_Corner.tif");
				Plot plotDistMag = new Plot("Dist_From_Magnified_Corner", "Dist From Magnified Corner", "Error");
				plotDistMag.setLimits(0, 15, minError, maxError);
				plotDistMag.addPoints(distMag, error, 0);
				plotDistMag.show();
				IJ.selectWindow("Dist_From_Magnified_Corner");
				IJ.saveAs("Tiff", thisRequiredPathOut+File.separator+"Dist_From_Magnified_Corner.tif");
				meanError[mag-1]=meanErr;
				// Closes the stack, the radiality output, the table and both plots before the next
				// magnification runs.
				WindowManager.closeAllWindows();
				ErrVsMag.addValue("Mag", mag);
				ErrVsMag.addValue("Mean Error", meanErr);
				// mags and meanError are filled at the same index, so the summary plot pairs each
				// magnification with its own mean.
				mags[mag-1] = mag;
			}
			ErrVsMag.show("Error Vs Magnification");
			IJ.selectWindow("Error Vs Magnification");
			IJ.saveAs("Results", requiredPathOut+File.separator+"ErrVsMag.xls");
			Plot plot = new Plot("ErrorVsMag", "Magnification", "Error", mags, meanError);
			plot.show();
			IJ.selectWindow("ErrorVsMag");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"ErrorVsMag.tif");

		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Sweeps the SNR subfolders of Peak_Stack_VaryNoise at magnification 10, and for each records
	 * the mean error of the raw centre of mass and of the weighted radiality peak. A per-folder
	 * table is written to test5/<folder>, and a combined table and plot to test5.
	 */
	private void test5() {
		ResultsTable ErrVsSNR = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		int mag = 10;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			// Number of folders inside the main folder, hopefully corresponding to # SNR values
			int count = 0;
			// Both files and subfolders are listed; only subfolders are kept and packed to the
			// front of folderList, in the order listFiles returns them, which File does not
			// define.
			File folder[] = f.listFiles();
			// Sized for every entry, but only the first count slots are filled and read; the rest
			// stay null.
			String folderList[] = new String[folder.length];
			for(int i=0; i<folder.length; i++){
				if(folder[i].isDirectory()){
					folderList[count]=folder[i].getName();
					count++;
				}
			}
			// Summary arrays are sized by the subfolder count, one point per SNR value.
			float meanError[] = new float[count];
			float SNR[] = new float[count];
			float CoMErr[] = new float[count];
			float maxError=0;
			for(int SNRi=0; SNRi<count; SNRi++){
				ResultsTable trueRT = null;
				ResultsTable CoMRT = new ResultsTable();
				ResultsTable CGHCoMRT = new ResultsTable();
				// Folder names must parse as floats, such as "5.0"; any other subfolder name makes
				// parseFloat throw NumberFormatException and ends the whole run.
				float SNRv = Float.parseFloat(folderList[SNRi]);
				requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise"+File.separator+folderList[SNRi];
				f = new File(requiredPath);
				// Re-check of a folder that was just listed, so this error branch is only reached
				// if the folder disappears meanwhile.
				if(f.exists() == false || f.isDirectory()==false) {
					IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
					return;
				}
				// Output mirrors the input folder name, for example test5/5.0.
				requiredPathOut=directory_root+File.separator+"test5"+File.separator+folderList[SNRi];
				f = new File(requiredPathOut);
				if(f.exists()==false) f.mkdirs();
				try {
					trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
				} catch (IOException e) {
					e.printStackTrace();
					IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
					return;
				}
				float trueX[] = trueRT.getColumn(3);
				float trueY[] = trueRT.getColumn(4);
				WindowManager.closeAllWindows();
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				ImagePlus imp = WindowManager.getCurrentImage();
				ImageStack ims = imp.getStack();

				float CoM[][] = centreOfMass(ims, 6);
				float meanErrCoM = 0;
				for(int i=0; i<CoM.length; i++){
					CoMRT.incrementCounter();
					CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
					CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
					CoMRT.addValue("TrueXc (nm)", trueX[i]);
					CoMRT.addValue("TrueYc (nm)", trueY[i]);
					float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
					CoMRT.addValue("Error (nm)", Error);
					// Running mean of the raw centre-of-mass error, built the same way as meanErr
					// so the two are comparable.
					meanErrCoM+=Error/CoM.length;
				}
				CoMRT.show("CoM_Peak_Detection");
				IJ.selectWindow("CoM_Peak_Detection");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");

				// A summary row is opened before the transform and filled after the per-frame
				// loop, giving one row per SNR folder.
				ErrVsSNR.incrementCounter();
				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				myCGH.setSpatialRadius(spatialRadius,mag);

				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				ImageStack CGHIms = CGHImp.getImageStack();

				float CGHCoM[][] = weightedIntensityPeak(CGHIms, 3);
				float CGHMaxPix[][] = maxPix(CGHIms);
				float error[] = new float[CGHCoM.length];
				float errorMax[] = new float[CGHCoM.length];
				float meanErr = 0;
				for(int i=0; i<CGHCoM.length; i ++){
					CGHCoMRT.incrementCounter();
					CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
					CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
					CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
					CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
					CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
					CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
					error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error (nm)", error[i]);
					errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
					meanErr+=error[i]/CGHCoM.length;
				}
				CGHCoMRT.show("CGH_Results_Table");
				IJ.selectWindow("CGH_Results_Table");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CGHCoM.xls");
				// Results are stored at the folder index SNRi, so SNR, meanError and CoMErr stay
				// aligned whatever order the folders were listed in.
				meanError[SNRi]=meanErr;
				CoMErr[SNRi]=meanErrCoM;
				WindowManager.closeAllWindows();
				ErrVsSNR.addValue("SNR", SNRv);
				ErrVsSNR.addValue("Mean Error", meanErr);
				ErrVsSNR.addValue("Mean Error CoM", meanErrCoM);
				SNR[SNRi] = SNRv;
				// maxError becomes the larger of both means over all folders and sets the top of
				// the plot's Y range.
				if(maxError<meanErr) maxError=meanErr;
				if(maxError<meanErrCoM) maxError=meanErrCoM;
			}
			// Output path is reset from the last subfolder back to test5 so the summary files go
			// into the test's root folder.
			requiredPathOut=directory_root+File.separator+"test5";
			ErrVsSNR.show("Error Vs SNR");
			IJ.selectWindow("Error Vs SNR");
			IJ.saveAs("Results",  requiredPathOut+File.separator+"ErrVsSNR.xls");
			Plot plot = new Plot("ErrorVsSNR", "SNR", "Error");

			// X range is fixed at 0 to 20, so SNR folders above 20 are plotted outside the visible
			// range.
			plot.setLimits(0, 20, 0, maxError);
			// Radiality means and centre-of-mass means are drawn with different marker codes on
			// one plot.
			plot.addPoints(SNR, meanError, 5);
			plot.addPoints(SNR, CoMErr, 0);
			plot.show();
			IJ.selectWindow("ErrorVsSNR");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"ErrorVsSNR.tif");
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Same SNR sweep as test 5 at magnification 30 instead of 10, writing under test6.
	 */
	private void test6() {
		ResultsTable ErrVsSNR = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		// At mag 30 each output frame has 900 times the pixels of the input, against 100 times in
		// test 5.
		int mag = 30;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			// Number of folders inside the main folder, hopefully corresponding to # SNR values
			int count = 0;
			File folder[] = f.listFiles();
			String folderList[] = new String[folder.length];
			for(int i=0; i<folder.length; i++){
				if(folder[i].isDirectory()){
					folderList[count]=folder[i].getName();
					count++;
				}
			}
			float meanError[] = new float[count];
			float CoMErr[] = new float[count];
			float SNR[] = new float[count];
			float maxError=0;
			for(int SNRi=0; SNRi<count; SNRi++){
				ResultsTable trueRT = null;
				ResultsTable CoMRT = new ResultsTable();
				ResultsTable CGHCoMRT = new ResultsTable();
				float SNRv = Float.parseFloat(folderList[SNRi]);
				requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise"+File.separator+folderList[SNRi];
				f = new File(requiredPath);
				if(f.exists() == false || f.isDirectory()==false) {
					IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
					return;
				}
				requiredPathOut=directory_root+File.separator+"test6"+File.separator+folderList[SNRi];
				f = new File(requiredPathOut);
				if(f.exists()==false) f.mkdirs();
				try {
					trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
				} catch (IOException e) {
					e.printStackTrace();
					IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
					return;
				}
				float trueX[] = trueRT.getColumn(3);
				float trueY[] = trueRT.getColumn(4);
				WindowManager.closeAllWindows();
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				ImagePlus imp = WindowManager.getCurrentImage();
				ImageStack ims = imp.getStack();

				float CoM[][] = centreOfMass(ims, 6);
				float meanErrCoM = 0;
				for(int i=0; i<CoM.length; i++){
					CoMRT.incrementCounter();
					CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
					CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
					CoMRT.addValue("TrueXc (nm)", trueX[i]);
					CoMRT.addValue("TrueYc (nm)", trueY[i]);
					float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
					CoMRT.addValue("Error (nm)", Error);
					meanErrCoM+=Error/CoM.length;
				}
				CoMRT.show("CoM_Peak_Detection");
				IJ.selectWindow("CoM_Peak_Detection");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");

				ErrVsSNR.incrementCounter();
				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				myCGH.setSpatialRadius(spatialRadius,mag);

				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				ImageStack CGHIms = CGHImp.getImageStack();

				float CGHCoM[][] = weightedIntensityPeak(CGHIms, 3);
				float CGHMaxPix[][] = maxPix(CGHIms);
				float error[] = new float[CGHCoM.length];
				float errorMax[] = new float[CGHCoM.length];
				float meanErr = 0;
				for(int i=0; i<CGHCoM.length; i ++){
					CGHCoMRT.incrementCounter();
					CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
					CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
					CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
					CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
					CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
					CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
					error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error (nm)", error[i]);
					errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
					meanErr+=error[i]/CGHCoM.length;
				}
				CGHCoMRT.show("CGH_Results_Table");
				IJ.selectWindow("CGH_Results_Table");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CGHCoM.xls");
				meanError[SNRi]=meanErr;
				CoMErr[SNRi]=meanErrCoM;
				WindowManager.closeAllWindows();
				ErrVsSNR.addValue("SNR", SNRv);
				ErrVsSNR.addValue("Mean Error", meanErr);
				ErrVsSNR.addValue("Mean Error CoM", meanErrCoM);
				SNR[SNRi] = SNRv;
				if(maxError<meanErr) maxError=meanErr;
				if(maxError<meanErrCoM) maxError=meanErrCoM;
			}

			requiredPathOut=directory_root+File.separator+"test6";
			ErrVsSNR.show("Error Vs SNR");
			IJ.selectWindow("Error Vs SNR");
			IJ.saveAs("Results",  requiredPathOut+File.separator+"ErrVsSNR.xls");
			Plot plot = new Plot("ErrorVsSNR", "SNR", "Error");

			plot.setLimits(0, 20, 0, maxError);
			plot.addPoints(SNR, meanError, 5);
			plot.addPoints(SNR, CoMErr, 0);
			plot.show();
			IJ.selectWindow("ErrorVsSNR");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"ErrorVsSNR.tif");
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Sweeps the PSF subfolders of Peak_Stack_VaryPSF at magnification 10, comparing the mean raw
	 * centre-of-mass error with the mean weighted radiality error for each folder. Per-folder
	 * results go to test7/<folder> and the summary to test7.
	 */
	private void test7() {
		ResultsTable ErrVsPSF = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		int mag = 10;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			// Number of folders inside the main folder, hopefully corresponding to # PSF values
			int count = 0;
			File folder[] = f.listFiles();
			String folderList[] = new String[folder.length];
			for(int i=0; i<folder.length; i++){
				if(folder[i].isDirectory()){
					folderList[count]=folder[i].getName();
					count++;
				}
			}
			float meanError[] = new float[count];
			float PSF[] = new float[count];
			float CoMErr[] = new float[count];
			float maxError=0;
			for(int PSFi=0; PSFi<count; PSFi++){
				ResultsTable trueRT = null;
				ResultsTable CoMRT = new ResultsTable();
				ResultsTable CGHCoMRT = new ResultsTable();
				// The folder name is parsed as the PSF value and also feeds the centroid window
				// size below; a non-numeric subfolder name throws NumberFormatException.
				float PSFv = Float.parseFloat(folderList[PSFi]);
				requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF"+File.separator+folderList[PSFi];
				f = new File(requiredPath);
				if(f.exists() == false || f.isDirectory()==false) {
					IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
					return;
				}
				requiredPathOut=directory_root+File.separator+"test7"+File.separator+folderList[PSFi];
				f = new File(requiredPathOut);
				if(f.exists()==false) f.mkdirs();
				try {
					trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
				} catch (IOException e) {
					e.printStackTrace();
					IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
					return;
				}
				float trueX[] = trueRT.getColumn(3);
				float trueY[] = trueRT.getColumn(4);
				WindowManager.closeAllWindows();
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				ImagePlus imp = WindowManager.getCurrentImage();
				ImageStack ims = imp.getStack();

				// Centroid window grows with the PSF: 4.7 times PSFv over 100, truncated. PSFv 150
				// gives 7.05, window 7, half-width 4; PSFv 100 gives window 4, half-width 3.
				float CoM[][] = centreOfMass(ims, (int)(4.7*PSFv/100));
				float meanErrCoM = 0;
				for(int i=0; i<CoM.length; i++){
					CoMRT.incrementCounter();
					CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
					CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
					CoMRT.addValue("TrueXc (nm)", trueX[i]);
					CoMRT.addValue("TrueYc (nm)", trueY[i]);
					float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
					CoMRT.addValue("Error (nm)", Error);
					meanErrCoM+=Error/CoM.length;
				}
				// CoMErr is stored here, straight after its loop, unlike tests 5 and 6 which store
				// it at the end of the pass.
				CoMErr[PSFi] = meanErrCoM;
				CoMRT.show("CoM_Peak_Detection");
				IJ.selectWindow("CoM_Peak_Detection");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");

				ErrVsPSF.incrementCounter();
				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				myCGH.setSpatialRadius(spatialRadius,mag);

				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				ImageStack CGHIms = CGHImp.getImageStack();

				float CGHCoM[][] = weightedIntensityPeak(CGHIms, 3);
				float CGHMaxPix[][] = maxPix(CGHIms);
				float error[] = new float[CGHCoM.length];
				float errorMax[] = new float[CGHCoM.length];
				float meanErr = 0;
				for(int i=0; i<CGHCoM.length; i ++){
					CGHCoMRT.incrementCounter();
					CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
					CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
					CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
					CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
					CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
					CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
					error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error (nm)", error[i]);
					errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
					meanErr+=error[i]/CGHCoM.length;
				}
				CGHCoMRT.show("CGH_Results_Table");
				IJ.selectWindow("CGH_Results_Table");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CGHCoM.xls");
				meanError[PSFi]=meanErr;
				WindowManager.closeAllWindows();
				ErrVsPSF.addValue("PSF", PSFv);
				ErrVsPSF.addValue("Mean Error", meanErr);
				ErrVsPSF.addValue("Mean Error CoM", meanErrCoM);
				PSF[PSFi] = PSFv;
				if(maxError<meanErr) maxError=meanErr;
				if(maxError<meanErrCoM) maxError=meanErrCoM;
			}
			requiredPathOut=directory_root+File.separator+"test7";
			ErrVsPSF.show("Error Vs PSF");
			IJ.selectWindow("Error Vs PSF");
			IJ.saveAs("Results",  requiredPathOut+File.separator+"ErrVsPSF.xls");
			Plot plot = new Plot("ErrorVsPSF", "PSF", "Error");
			// X range 70 to 210 is fixed, so PSF folders outside it are plotted beyond the visible
			// axis.
			plot.setLimits(70, 210, 0, maxError);
			plot.addPoints(PSF, meanError, 5);
			plot.addPoints(PSF, CoMErr, 0);
			plot.show();
			IJ.selectWindow("ErrorVsPSF");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"ErrorVsPSF.tif");
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Same PSF sweep as test 7 at magnification 30, writing under test8.
	 */
	private void test8() {
		ResultsTable ErrVsPSF = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		int mag = 30;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			// Number of folders inside the main folder, hopefully corresponding to # PSF values
			int count = 0;
			File folder[] = f.listFiles();
			String folderList[] = new String[folder.length];
			for(int i=0; i<folder.length; i++){
				if(folder[i].isDirectory()){
					folderList[count]=folder[i].getName();
					count++;
				}
			}
			float meanError[] = new float[count];
			float PSF[] = new float[count];
			float CoMErr[] = new float[count];
			float maxError=0;
			for(int PSFi=0; PSFi<count; PSFi++){
				ResultsTable trueRT = null;
				ResultsTable CoMRT = new ResultsTable();
				ResultsTable CGHCoMRT = new ResultsTable();
				float PSFv = Float.parseFloat(folderList[PSFi]);
				requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF"+File.separator+folderList[PSFi];
				f = new File(requiredPath);
				if(f.exists() == false || f.isDirectory()==false) {
					IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
					return;
				}
				requiredPathOut=directory_root+File.separator+"test8"+File.separator+folderList[PSFi];
				f = new File(requiredPathOut);
				if(f.exists()==false) f.mkdirs();
				try {
					trueRT = ResultsTable.open(requiredPath+File.separator+"Points.xls");
				} catch (IOException e) {
					e.printStackTrace();
					IJ.error("Missing File", "Could not read the points table in "+requiredPath+"\nExiting Test");
					return;
				}
				float trueX[] = trueRT.getColumn(3);
				float trueY[] = trueRT.getColumn(4);
				WindowManager.closeAllWindows();
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				ImagePlus imp = WindowManager.getCurrentImage();
				ImageStack ims = imp.getStack();

				// Same PSF-scaled centroid window as test 7; for PSFv 200 this is (int)9.4 = 9, a
				// half-width of 5.
				float CoM[][] = centreOfMass(ims, (int)(4.7*PSFv/100));
				float meanErrCoM = 0;
				for(int i=0; i<CoM.length; i++){
					CoMRT.incrementCounter();
					CoMRT.addValue("Xc (nm)", CoM[i][0]*100);
					CoMRT.addValue("Yc (nm)", CoM[i][1]*100);
					CoMRT.addValue("TrueXc (nm)", trueX[i]);
					CoMRT.addValue("TrueYc (nm)", trueY[i]);
					float Error = (float) Math.sqrt(Math.pow(CoM[i][0]*100 - trueX[i], 2)+Math.pow(CoM[i][1]*100 - trueY[i], 2));
					CoMRT.addValue("Error (nm)", Error);
					meanErrCoM+=Error/CoM.length;
				}
				CoMErr[PSFi] = meanErrCoM;
				CoMRT.show("CoM_Peak_Detection");
				IJ.selectWindow("CoM_Peak_Detection");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CoM.xls");

				ErrVsPSF.incrementCounter();
				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				myCGH.setSpatialRadius(spatialRadius,mag);

				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				ImageStack CGHIms = CGHImp.getImageStack();

				float CGHCoM[][] = weightedIntensityPeak(CGHIms, 3);
				float CGHMaxPix[][] = maxPix(CGHIms);
				float error[] = new float[CGHCoM.length];
				float errorMax[] = new float[CGHCoM.length];
				float meanErr = 0;
				for(int i=0; i<CGHCoM.length; i ++){
					CGHCoMRT.incrementCounter();
					CGHCoMRT.addValue("Max X Pix", CGHMaxPix[i][0]*100/mag);
					CGHCoMRT.addValue("Max Y Pix", CGHMaxPix[i][1]*100/mag);
					CGHCoMRT.addValue("Xc (nm)", CGHCoM[i][0]*100/mag);
					CGHCoMRT.addValue("Yc (nm)", CGHCoM[i][1]*100/mag);
					CGHCoMRT.addValue("TrueXc (nm)", trueX[i]);
					CGHCoMRT.addValue("TrueYc (nm)", trueY[i]);
					error[i] = (float) Math.sqrt(Math.pow(CGHCoM[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHCoM[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error (nm)", error[i]);
					errorMax[i] = (float) Math.sqrt(Math.pow(CGHMaxPix[i][0]*100/mag - trueX[i], 2)+Math.pow(CGHMaxPix[i][1]*100/mag - trueY[i], 2));
					CGHCoMRT.addValue("Error Using Max Pix (nm)", errorMax[i]);
					meanErr+=error[i]/CGHCoM.length;
				}
				CGHCoMRT.show("CGH_Results_Table");
				IJ.selectWindow("CGH_Results_Table");
				IJ.saveAs("Results", requiredPathOut+File.separator+"CGHCoM.xls");
				meanError[PSFi]=meanErr;
				WindowManager.closeAllWindows();
				ErrVsPSF.addValue("PSF", PSFv);
				ErrVsPSF.addValue("Mean Error", meanErr);
				ErrVsPSF.addValue("Mean Error CoM", meanErrCoM);
				PSF[PSFi] = PSFv;
				if(maxError<meanErr) maxError=meanErr;
				if(maxError<meanErrCoM) maxError=meanErrCoM;
			}

			requiredPathOut=directory_root+File.separator+"test8";
			ErrVsPSF.show("Error Vs PSF");
			IJ.selectWindow("Error Vs PSF");
			IJ.saveAs("Results",  requiredPathOut+File.separator+"ErrVsPSF.xls");
			Plot plot = new Plot("ErrorVsPSF", "PSF", "Error");
			plot.setLimits(70, 210, 0, maxError);
			plot.addPoints(PSF, meanError, 5);
			plot.addPoints(PSF, CoMErr, 0);
			plot.show();
			IJ.selectWindow("ErrorVsPSF");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"ErrorVsPSF.tif");
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Extracts one horizontal line profile through the magnified radiality output of the single
	 * centred frame and of the single corner frame, for magnifications 1 to 50. Each set of
	 * profiles is overlaid on one plot and listed in a table, saved under test9/Centred and
	 * test9/Corner.
	 */
	private void test9() {
		ResultsTable rt = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;

		// Take the data centred on the corner first
		requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Centred"+File.separator+"Centred.tif";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()==false) IJ.open(requiredPath);
		else{
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 1");
			return;
		}
		ImagePlus imp = WindowManager.getCurrentImage();
		ImageStack ims = imp.getStack();
		int width = ims.getWidth();
		int height = ims.getHeight();


		int maxMag = 50;

		// Fixed axis limits of 1100 to 1400 nm and 0 to 25000 restrict the view to the area around
		// the peak.
		Plot plotIntensity = new Plot("Cross-Section", "X (nm)", "Intensity");
		plotIntensity.setLimits(1100, 1400, 0, 25000);
		float maxForPlot = 0;
		for(int mag=1; mag<=maxMag; mag++){
			// Profile arrays hold one full output row, so the magnified width is assumed to be
			// width times mag.
			float intensity[] = new float[mag*width];
			float x[] = new float[mag*width];
			System.gc();
			SmartRadiality myCGH = new SmartRadiality();
			myCGH.setSpatialRadius(spatialRadius,mag);
			ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
			// Only slice 1 of the output is read; the pixels are cast to float[], so the output
			// must be a 32-bit image.
			float analysedPixels[] = (float []) CGHImp.getStack().getProcessor(1).getPixels();
			// Start of magnified row 12*mag + mag/2, the middle sub-row of raw row 12. For width
			// 25 and mag 10 the output width is 250 and the row is 125, so startPix is 31250; at
			// mag 1, mag/2 is 0 and raw row 12 itself is used.
			int startPix = 12*mag*width*mag+(width*mag*(mag/2));
			int endPix = startPix + width*mag;

			int count = 0;
			for(int i=startPix; i<endPix; i++){
				// Column inside the magnified row, shifted half a pixel to its centre and scaled
				// to nm; column 115 at mag 10 gives 1155 nm.
				x[count] = (float)((i%(width*mag))+0.5)*100/mag;
				intensity[count]=analysedPixels[i];
				// Only nonzero samples go into the table, although the plot receives the whole row
				// including the zeros.
				if(intensity[count]!=0){
					rt.incrementCounter();
					rt.addValue("mag", mag);
					rt.addValue("X", x[count]);
					rt.addValue("Intensity", intensity[count]);
					if(analysedPixels[i]>maxForPlot){ maxForPlot=analysedPixels[i]; }
				}
				count++;
			}
			// Each magnification's profile is added to the same plot, so all 50 overlay one
			// another as crosses.
			plotIntensity.addPoints(x,intensity,Plot.CROSS);

			IJ.showProgress(mag,maxMag);
		}
		requiredPathOut=directory_root+File.separator+"test9";
		// The output subfolder is created only after the loop, just before anything is saved into
		// it.
		f = new File(requiredPathOut+File.separator+"Centred");
		if(f.exists()==false) f.mkdirs();
		rt.show("IntensityProfiles");
		IJ.selectWindow("IntensityProfiles");
		IJ.saveAs("Results", requiredPathOut+File.separator+"Centred"+File.separator+"IntensityProfiles.xls");
		plotIntensity.show();
		IJ.selectWindow("Cross-Section");
		IJ.saveAs("Tiff", requiredPathOut+File.separator+"Centred"+File.separator+"Intensity.tif");
		WindowManager.closeAllWindows();

		// Then take the data in the centre of the corner 
		requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Corner"+File.separator+"Corner.tif";
		f = new File(requiredPath);
		if(f.exists() && f.isDirectory()==false) IJ.open(requiredPath);
		else{
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 1");
			return;
		}
		imp = WindowManager.getCurrentImage();
		ims = imp.getStack();
		width = ims.getWidth();
		height = ims.getHeight();

		maxMag = 50;
		plotIntensity = new Plot("Cross-Section", "X (nm)", "Intensity");
		plotIntensity.setLimits(1100, 1400, 0, 30000);
		// A fresh table and plot are used for the corner image, since the centred results were
		// already saved and closed.
		rt = new ResultsTable();
		maxForPlot=0;
		for(int mag=1; mag<=maxMag; mag++){
			float intensity[] = new float[mag*width];
			float x[] = new float[mag*width];
			System.gc();
			SmartRadiality myCGH = new SmartRadiality();
			myCGH.setSpatialRadius(spatialRadius,mag);
			ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
			float analysedPixels[] = (float []) CGHImp.getStack().getProcessor(1).getPixels();
			// Start of magnified row 12*mag, the first sub-row of raw row 12, rather than the
			// middle sub-row used for the centred frame.
			int startPix = 12*mag*width*mag;
			int endPix = startPix + width*mag;
			int count = 0;
			for(int i=startPix; i<endPix; i++){
				// count equals i%(width*mag) here because startPix is a whole number of rows, so X
				// matches the formula used for the centred frame.
				x[count] = (float)(count+0.5)*100/mag;
				intensity[count]=analysedPixels[i];
				if(intensity[count]!=0){
					rt.incrementCounter();
					rt.addValue("mag", mag);
					rt.addValue("X", x[count]);
					rt.addValue("Intensity", intensity[count]);
					if(analysedPixels[i]>maxForPlot){ maxForPlot=analysedPixels[i]; }
				}
				count++;
			}
			plotIntensity.addPoints(x,intensity,Plot.CROSS);

			IJ.showProgress(mag,maxMag);
		}

		requiredPathOut=directory_root+File.separator+"test9";
		f = new File(requiredPathOut+File.separator+"Corner");
		if(f.exists()==false) f.mkdirs();
		rt.show("IntensityProfiles");
		IJ.selectWindow("IntensityProfiles");
		IJ.saveAs("Results", requiredPathOut+File.separator+"Corner"+File.separator+"IntensityProfiles.xls");
		plotIntensity.show();
		IJ.selectWindow("Cross-Section");
		IJ.saveAs("Tiff", requiredPathOut+File.separator+"Corner"+File.separator+"Intensity.tif");
		WindowManager.closeAllWindows();

	}

	/**
	 * Extracts the magnified row at 12*mag from the corner frame for magnifications 1 to 50 and
	 * scales each profile by the largest value seen so far. The overlaid plot and the table go to
	 * test10/Corner.
	 */
	private void test10() {
		ResultsTable rt = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;

		// Take the data in the centre of the corner
		requiredPath=simulationsDir+File.separator+"Peak_Frame_NoNoise"+File.separator+"Corner"+File.separator+"Corner.tif";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()==false) IJ.open(requiredPath);
		else{
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 1");
			return;
		}
		ImagePlus imp = WindowManager.getCurrentImage();
		ImageStack ims = imp.getStack();
		int width = ims.getWidth();
		int height = ims.getHeight();


		int maxMag = 50;


		Plot plotIntensity = new Plot("Cross-Section", "X (nm)", "Intensity");
		// Y range 0 to 1.1 fits the scaled profiles, whose values are at most 1.
		plotIntensity.setLimits(1000, 1500, 0, 1.1);
		float maxForPlot = 0;
		for(int mag=1; mag<=maxMag; mag++){
			float intensity[] = new float[mag*width];
			float x[] = new float[mag*width];
			System.gc();
			SmartRadiality myCGH = new SmartRadiality();
			myCGH.setSpatialRadius(spatialRadius,mag);
			ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
			float analysedPixels[] = (float []) CGHImp.getStack().getProcessor(1).getPixels();
			int startPix = 12*mag*width*mag;
			int endPix = startPix + width*mag;
			int count = 0;
			for(int i=startPix; i<endPix; i++){
				x[count] = (float)((i%(width*mag))+0.5)*100/mag;
				intensity[count]=analysedPixels[i];
				// maxForPlot is never reset between magnifications, so it is the maximum over this
				// and all earlier ones.
				if(analysedPixels[i]>maxForPlot) maxForPlot=analysedPixels[i];
				count++;
			}
			// Scaling by the running maximum means a later profile can peak below 1; if mag 1
			// peaks at 100 and mag 2 at 80, the mag 2 profile tops out at 0.8.
			for(int i=0; i<count; i++){
				intensity[i]/=maxForPlot;
				if(intensity[i]!=0){
					rt.incrementCounter();
					rt.addValue("mag", mag);
					rt.addValue("X", x[i]);
					rt.addValue("Normalised Intensity", intensity[i]);
				}
			}
			// Scaled profile is added for each magnification with a marker code distinct from test
			// 9's crosses.
			plotIntensity.addPoints(x,intensity,2);

			IJ.showProgress(mag,maxMag);
		}

		requiredPathOut=directory_root+File.separator+"test10";
		f = new File(requiredPathOut+File.separator+"Corner");
		if(f.exists()==false) f.mkdirs();
		rt.show("IntensityProfiles");
		IJ.selectWindow("IntensityProfiles");
		IJ.saveAs("Results", requiredPathOut+File.separator+"Corner"+File.separator+"IntensityProfiles.xls");
		plotIntensity.show();
		IJ.selectWindow("Cross-Section");
		IJ.saveAs("Tiff", requiredPathOut+File.separator+"Corner"+File.separator+"Intensity.tif");
		WindowManager.closeAllWindows();
	}

	/**
	 * For each SNR folder, builds the magnification-20 radiality stack of 100 noisy frames,
	 * averages it over time, and takes one scaled line profile through the average. All profiles
	 * overlay one plot and share one table saved in test11.
	 */
	private void test11() {
		ResultsTable rt = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		int mag = 20;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			// Number of folders inside the main folder, hopefully corresponding to # SNR values
			int count = 0;
			File folder[] = f.listFiles();
			String folderList[] = new String[folder.length];
			for(int i=0; i<folder.length; i++){
				if(folder[i].isDirectory()){
					folderList[count]=folder[i].getName();
					count++;
				}
			}
			float meanError[] = new float[count];
			float SNR[] = new float[count];
			float CoMErr[] = new float[count];
			float maxError=0;
			Plot plotIntensity = new Plot("Cross-Section", "X (nm)", "Intensity");
			plotIntensity.setLimits(1000, 1500, 0, 1.1);
			// Running maximum shared across all SNR folders, so each profile is scaled by the
			// largest value seen so far in any folder.
			float maxForPlot = 0;
			for(int SNRi=0; SNRi<count; SNRi++){
				float SNRv = Float.parseFloat(folderList[SNRi]);
				requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryNoise"+File.separator+folderList[SNRi];
				f = new File(requiredPath);
				if(f.exists() == false || f.isDirectory()==false) {
					IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
					return;
				}
				requiredPathOut=directory_root+File.separator+"test11"+File.separator+folderList[SNRi];
				f = new File(requiredPathOut);
				if(f.exists()==false) f.mkdirs();
				// Closing all windows first makes the sequence opened next the current image.
				WindowManager.closeAllWindows();
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				ImagePlus imp = WindowManager.getCurrentImage();
				// Width comes from the ImagePlus here, and the magnified row length is taken as
				// width times 20.
				int width = imp.getWidth();

				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				myCGH.setSpatialRadius(spatialRadius,mag);

				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				// The output must be shown so that the Z Project command runs on it as the active
				// image.
				CGHImp.show();
				IJ.run("Z Project...", "projection=[Average Intensity]");
				// Z Project displays a new single-slice average image, and that becomes the
				// current window read here.
				ImagePlus avCGHImp = WindowManager.getCurrentImage();
				float analysedPixels[] = (float []) avCGHImp.getStack().getProcessor(1).getPixels();

				// With mag 20 this is row 250, the middle sub-row of raw row 12; for width 25 the
				// row is 500 pixels long and startPix is 125000.
				int startPix = 12*mag*width*mag+(width*mag*(mag/2));
				int endPix = startPix + width*mag;
				float intensity[] = new float[mag*width];
				float x[] = new float[mag*width];
				int countPix = 0;
				for(int i=startPix; i<endPix; i++){
					x[countPix] = (float)((i%(width*mag))+0.5)*100/mag;
					intensity[countPix]=analysedPixels[i];
					if(analysedPixels[i]>maxForPlot) maxForPlot=analysedPixels[i];
					countPix++;
				}
				for(int i=0; i<countPix; i++){
					intensity[i]/=maxForPlot;
					// Only nonzero scaled samples become table rows, each tagged with its SNR
					// value.
					if(intensity[i]!=0){
						rt.incrementCounter();
						rt.addValue("SNR", SNRv);
						rt.addValue("X", x[i]);
						rt.addValue("Normalised Intensity", intensity[i]);
					}
				}
				plotIntensity.addPoints(x,intensity,2);

				// Progress runs from 0 to count-1 out of count, reporting before the last folder
				// completes.
				IJ.showProgress(SNRi,count);
			}
			// Unlike tests 5 to 8, no per-folder files are saved; the subfolders created above
			// remain empty.
			requiredPathOut=directory_root+File.separator+"test11";
			rt.show("IntensityProfiles");
			IJ.selectWindow("IntensityProfiles");
			IJ.saveAs("Results", requiredPathOut+File.separator+"IntensityProfiles.xls");
			plotIntensity.show();
			IJ.selectWindow("Cross-Section");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"Intensity.tif");
			WindowManager.closeAllWindows();
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Same averaged-profile procedure as test 11 applied to the PSF folders, each profile tagged
	 * with its PSF value, with the combined table and plot saved in test12.
	 */
	private void test12() {
		ResultsTable rt = new ResultsTable();
		boolean doTemporalSubtraction = Prefs.get("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		float radialSensitivity = (float)Prefs.get("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		float spatialRadius = 2;
		int mag = 20;
		requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF";
		File f = new File(requiredPath);
		if(f.exists() && f.isDirectory()){
			// Number of folders inside the main folder, hopefully corresponding to # PSF values
			int count = 0;
			File folder[] = f.listFiles();
			String folderList[] = new String[folder.length];
			for(int i=0; i<folder.length; i++){
				if(folder[i].isDirectory()){
					folderList[count]=folder[i].getName();
					count++;
				}
			}
			float meanError[] = new float[count];
			float PSF[] = new float[count];
			float CoMErr[] = new float[count];
			float maxError=0;
			Plot plotIntensity = new Plot("Cross-Section", "X (nm)", "Intensity");
			plotIntensity.setLimits(1000, 1500, 0, 1.1);
			float maxForPlot = 0;
			for(int PSFi=0; PSFi<count; PSFi++){
				float PSFv = Float.parseFloat(folderList[PSFi]);
				requiredPath=simulationsDir+File.separator+"Peak_Stack_VaryPSF"+File.separator+folderList[PSFi];
				f = new File(requiredPath);
				if(f.exists() == false || f.isDirectory()==false) {
					IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
					return;
				}
				requiredPathOut=directory_root+File.separator+"test12"+File.separator+folderList[PSFi];
				f = new File(requiredPathOut);
				if(f.exists()==false) f.mkdirs();
				WindowManager.closeAllWindows();
				IJ.run("Image Sequence...", "open=["+requiredPath+File.separator+"Sim_Data] number=100 sort");
				ImagePlus imp = WindowManager.getCurrentImage();

				int width = imp.getWidth();

				System.gc();
				SmartRadiality myCGH = new SmartRadiality();
				// setSpatialRadius again receives the same magnification as calculate, 20 here.
				myCGH.setSpatialRadius(spatialRadius,mag);

				ImagePlus CGHImp = myCGH.calculate(imp, mag, radialSensitivity, doTemporalSubtraction);
				CGHImp.show();
				IJ.run("Z Project...", "projection=[Average Intensity]");
				ImagePlus avCGHImp = WindowManager.getCurrentImage();
				float analysedPixels[] = (float []) avCGHImp.getStack().getProcessor(1).getPixels();

				// Same row choice as test 11: sub-row 10 of raw row 12 at magnification 20.
				int startPix = 12*mag*width*mag+(width*mag*(mag/2));
				int endPix = startPix + width*mag;
				float intensity[] = new float[mag*width];
				float x[] = new float[mag*width];
				int countPix = 0;
				for(int i=startPix; i<endPix; i++){
					x[countPix] = (float)((i%(width*mag))+0.5)*100/mag;
					intensity[countPix]=analysedPixels[i];
					if(analysedPixels[i]>maxForPlot) maxForPlot=analysedPixels[i];
					countPix++;
				}
				for(int i=0; i<countPix; i++){
					intensity[i]/=maxForPlot;
					if(intensity[i]!=0){
						rt.incrementCounter();
						rt.addValue("PSF", PSFv);
						rt.addValue("X", x[i]);
						rt.addValue("Normalised Intensity", intensity[i]);
					}
				}
				// All PSF profiles share the one plot and are scaled by the running maximum across
				// folders.
				plotIntensity.addPoints(x,intensity,2);

				IJ.showProgress(PSFi,count);
			}
			requiredPathOut=directory_root+File.separator+"test12";
			rt.show("IntensityProfiles");
			IJ.selectWindow("IntensityProfiles");
			IJ.saveAs("Results", requiredPathOut+File.separator+"IntensityProfiles.xls");
			plotIntensity.show();
			IJ.selectWindow("Cross-Section");
			IJ.saveAs("Tiff", requiredPathOut+File.separator+"Intensity.tif");
			WindowManager.closeAllWindows();
		}
		else {
			IJ.error("Missing File", "You are missing a required simulation file...\nExiting Test 2");
			return;
		}
	}

	/**
	 * Returns, per frame, the centre of the brightest pixel in pixel units as {x, y}. Frames are
	 * read through convertToFloat, so any bit depth is accepted.
	 */
	public float[][] maxPix(ImageStack ims){
		int width = ims.getWidth();
		int height = ims.getHeight();
		int frames = ims.getSize();
		float max[][] = new float[frames][2];
		for(int f=0; f<frames; f++){
			// ImageStack slices are 1-based, so frame f is read from slice f+1.
			float pixels[] = (float []) ims.getProcessor(f+1).convertToFloat().getPixels();

			float CMx=0;
			float CMy=0;

			int pMax = 0;
			float intensityMax=0;
			for(int j=0; j<pixels.length; j++){
				// Strict comparison keeps the first pixel of equal maxima in row-major order; if
				// no pixel exceeds 0, index 0 is used and the result is (0.5, 0.5).
				if(pixels[j]>intensityMax){
					intensityMax = pixels[j];
					pMax=j;
				}
			}

			// Index is split into column and row and shifted by half a pixel to the pixel centre;
			// index 53 in a width-25 frame gives (3.5, 2.5).
			max[f][0]=pMax%width+0.5f;
			max[f][1]=pMax/width+0.5f;
		}
		return max;
	}

	/**
	 * Returns, per frame, an intensity-weighted centroid in pixel units from a box around the
	 * brightest pixel, with the box minimum subtracted as the background. The window argument sets
	 * the box half-width as window/2 + 1.
	 */
	public float[][] centreOfMass(ImageStack ims, int window){
		int width = ims.getWidth();
		int height = ims.getHeight();
		int frames = ims.getSize();
		float CoM[][] = new float[frames][2];
		for(int f=0; f<frames; f++){
			float pixels[] = (float []) ims.getProcessor(f+1).convertToFloat().getPixels();

			float CMx=0;
			float CMy=0;

			// Find the pixel with highest intensity
			int pMax = 0;
			float intensityMax=0;
			for(int j=0; j<pixels.length; j++){
				if(pixels[j]>intensityMax){
					intensityMax = pixels[j];
					pMax=j;
				}
			}
			// Integer division makes the half-width window/2 + 1: window 6 gives 4, a box of up to
			// 9 by 9 pixels, and windows 6 and 7 give the same box.
			int radiusX = (window/2)+1;
			int radiusY = (window/2)+1;
			int rx = pMax%width;
			int ry = pMax/width;
			// Find the minimum intensity in box centred at highest intensity pixel
			float minInWindow = intensityMax;
			for(int i=rx-radiusX; i<=rx+radiusX; i++){
				// Columns and rows outside the frame are skipped, so a peak near an edge uses a
				// clipped box and a smaller count.
				if(i>=0 && i<=width-1){
					for(int j=ry-radiusY; j<=ry+radiusY; j++){
						if(j>=0 && j<=height-1){
							int p = j*width+i;
							if(pixels[p]<minInWindow) minInWindow=pixels[p];
						}
					}
				}
			}

			int count = 0;
			float mean = 0;
			for(int i=rx-radiusX; i<=rx+radiusX; i++){
				if(i>=0 && i<=width-1){
					for(int j=ry-radiusY; j<=ry+radiusY; j++){
						if(j>=0 && j<=height-1){
							int p = j*width+i;
							// Weights are the pixel value minus the background, so the darkest
							// pixel in the box adds nothing, and coordinates are taken at pixel
							// centres.
							CMx+=(i+0.5f)*(pixels[p]-minInWindow);
							CMy+=(j+0.5f)*(pixels[p]-minInWindow);
							mean+=(pixels[p]-minInWindow);
							count++;
						}
					}
				}
			}
			mean/=count;

			// count cancels, leaving the weighted sum over the summed weights: excess 30 at column
			// 10 and 10 at column 11 give (10.5*30 + 11.5*10) / 40 = 10.75.
			CoM[f][0]=CMx/count/mean;
			CoM[f][1]=CMy/count/mean;

			// Progress is reported once per frame, with the index running 0 to frames-1.
			IJ.showProgress(f, frames);
		}
		return CoM;
	}

	/**
	 * Returns, per frame, a sub-pixel peak position in pixel units, found by comparing intensity
	 * sums on either side of the brightest pixel along each axis within a box of half-width
	 * window/2 + 1. Tests call it on magnified radiality stacks and then convert the result to
	 * nanometres.
	 */
	public float[][] weightedIntensityPeak(ImageStack ims, int window){
		int width = ims.getWidth();
		int height = ims.getHeight();
		int frames = ims.getSize();
		float weightedCentre[][] = new float[frames][2];
		for(int f=0; f<frames; f++){
			float pixels[] = (float []) ims.getProcessor(f+1).convertToFloat().getPixels();

			float Cx=0;
			float Cy=0;

			int pMax = 0;
			float intensityMax=0;
			for(int j=0; j<pixels.length; j++){
				if(pixels[j]>intensityMax){
					intensityMax = pixels[j];
					pMax=j;
				}
			}

			// Window 3 gives a half-width of 2 and a 5 by 5 box; window 4 gives 3 and a 7 by 7
			// box.
			int radiusX = (window/2)+1;
			int radiusY = (window/2)+1;
			int rx = pMax%width;
			int ry = pMax/width;

			float left=0;
			float right=0;
			float midVert=0;
			float top=0;
			float bottom=0;
			float midHoriz=0;

			// Box is clipped at the frame edges as in centreOfMass, so near an edge one side sum
			// covers fewer pixels.
			for(int i=rx-radiusX; i<=rx+radiusX; i++){
				if(i>=0 && i<=width-1){
					for(int j=ry-radiusY; j<=ry+radiusY; j++){
						if(j>=0 && j<=height-1){
							int p = j*width+i;

							// Each pixel falls into exactly one of left, right or centre column
							// and one of top, bottom or centre row; the sums cover the whole box
							// height or width, not a single line.
							if(i<rx) left+=pixels[p];
							if(i>rx) right+=pixels[p];
							if(i==rx) midVert+=pixels[p];
							if(j<ry) top+=pixels[p];
							if(j>ry) bottom+=pixels[p];
							if(j==ry) midHoriz+=pixels[p];
						}
					}
				}
			}

			// Shift the peak towards the brighter side by the ratio of the side sums
			float weight;
			float ratio;
			// Equal sides keep Cx at rx. With rx 40, left 60 and right 30, the ratio 0.5 gives 40
			// + 0.5 - 1 = 39.5; with left 30 and right 60 it gives 40 - 0.5 + 1 = 40.5. The shift
			// stays within one pixel either way.
			if(left>=right){
				Cx=rx; weight=(right+left)/midVert; ratio=right/left; Cx+=ratio; Cx-=1f;
			}else{ 
				Cx=rx; weight=(right+left)/midVert; ratio=left/right; Cx-=ratio; Cx+=1f;
			}
			// Rows use the same rule as columns, with top and bottom in place of left and right.
			if(top>=bottom){
				Cy=ry; weight=(bottom+top)/midHoriz; ratio=bottom/top; Cy+=ratio; Cy-=1f;
			}else{ 
				Cy=ry; weight=(bottom+top)/midHoriz; ratio=top/bottom; Cy-=ratio; Cy+=1f;
			}

			weightedCentre[f][0] = Cx+0.5f; // plus 1/2 pixel to give the pixel centre, as in maxPix
			weightedCentre[f][1] = Cy+0.5f;

			IJ.showProgress(f, frames);
		}
		return weightedCentre;
	}

	/**
	 * Writes fixed defaults into the shared Prefs keys for the radiality transform. doEvaluation
	 * calls it before every test, so each test's Prefs reads return false for temporal subtraction
	 * and 0.5 for sensitivity. It overwrites any values a user had stored under these keys.
	 */
	public void basePreferences(){
		Prefs.set("NJ.Transform.CGHRadiality.magnification", 10);
		Prefs.set("NJ.Transform.CGHRadiality.doTemporalSubtraction", false);
		Prefs.set("NJ.Transform.CGHRadiality.do3d", false);
		Prefs.set("NJ.Transform.CGHRadiality.framesPerBlock",10);
		Prefs.set("NJ.Transform.CGHRadiality.sumFramesPerBlock",false);
		// This stored radius is not read by the tests here, each of which passes 2 to
		// setSpatialRadius directly.
		Prefs.set("NJ.Transform.CGHRadiality.spatialRadius", 2);
		Prefs.set("NJ.Transform.CGHRadiality.radialSensitivity", 0.5);
		Prefs.set("NJ.Transform.CGHRadiality.zLevels", 3);
	}

}
