/*
 * Runs a fixed series of simulations by writing parameter values into the shared ImageJ preference
 * store and then calling DistributeTasks.taskDistribution(), which sees the parameters only
 * through those keys. Each enabled run expects windows titled "Sim Data", "Simulated Points" and
 * "Log" to exist afterwards. It saves them into its own folder under the simulations directory,
 * then closes every window. baseParameterSet() writes the full baseline before the first run and
 * after each one, so every block starts from the same values and changes only the keys it needs.
 * Keys must be set before taskDistribution() and windows saved after it.
 */
package renverix.java.superResAnalysis.radiality.evaluate;

import ij.IJ;
import ij.Prefs;
import ij.WindowManager;

import java.io.File;

import renverix.java.tools.simulate.DistributeTasks;

public class SimulationsForEvaluation {
	/**
	 * Only index 0 is read, in baseParameterSet(), as the default simulation type.
	 */
	private String [] simType = new String[]{"Uniform", "Multi-Blinking Stats", "Multi-Brightness", "Multi-Blinking-Brightness"};
	/**
	 * Index 0 is the default structure and index 11 is used by both approach runs, so inserting
	 * entries before index 11 would change what those runs simulate.
	 */
	private String [] structure = new String [] {"Single Point", "Dot Pair", "Random", "Ring", "Crossing Lines", "Grid Lines", "Fixed Lattice", "1dGradient Lattice", "2dGradient Lattice", "Spiral", "Pox Virus", "Approaching Dot Pair", "From Ground Truth Image"};
	/**
	 * Set on every call to doSimulationsForEvaluation() and used only to build the default
	 * simulations directory.
	 */
	String directory_root;

	/**
	 * Runs each enabled block in a fixed order; each block overrides a few baseline keys,
	 * simulates, saves the three result windows and restores the baseline.
	 */
	public void doSimulationsForEvaluation() {
		directory_root = IJ.getDirectory("home") + "Documents" + File.separator +  "Work" + File.separator + "RenveRix" + File.separator + "Evaluation";
		// Prefs.get returns the home-based default only when NJ.Eval.Dir has never been stored.
		directory_root = Prefs.get("NJ.Eval.Dir", directory_root);
		String simulationsDir = directory_root  + File.separator + "Simulations";
		// When NJ.Eval.SimDir is stored, it replaces the path derived from directory_root, and
		// directory_root no longer affects where output goes.
		simulationsDir = Prefs.get("NJ.Eval.SimDir", simulationsDir);

		// set base set of parameters
		baseParameterSet();

		//read out which to run
		boolean peakFrameNoNoise = Prefs.get("NJ.Eval.Sim.peakFrameNoNoise", true);
		// Every flag defaults to true, so all seven blocks run unless a flag has been stored as
		// false.
		boolean peakStackNoNoise = Prefs.get("NJ.Eval.Sim.peakStackNoNoise", true);
		boolean peakStackVaryPixPos = Prefs.get("NJ.Eval.Sim.peakStackPixPos", true);
		boolean peakStackVarySNR = Prefs.get("NJ.Eval.Sim.peakStackNoise", true);
		boolean peakStackVaryPSF = Prefs.get("NJ.Eval.Sim.peakStackPSF", true);
		boolean particleApproach = Prefs.get("NJ.Eval.Sim.approach", true);
		boolean particleApproachNoNoise = Prefs.get("NJ.Eval.Sim.approachNoNoise", true);

		// Single peak in single frame, no noise
		if(peakFrameNoNoise) {
			// A single frame with noise off; photons, PSF and frame size stay at the baseline
			// values.
			Prefs.set("NJ.Sim.noOfFrames", 1);
			Prefs.set("NJ.Sim.noise", false);
			DistributeTasks.taskDistribution();
			String directory = simulationsDir + File.separator + "Peak_Frame_NoNoise" +  File.separator + "Centred";
			File f = new File(directory);
			if(!f.exists()) {
				f.mkdirs();
			}
			// selectWindow works by title, so saving depends on the simulation having opened
			// windows with exactly these names.
			IJ.selectWindow("Sim Data");
			IJ.saveAs("Tiff", directory + File.separator + "Centred.tif");
			IJ.selectWindow("Simulated Points");
			IJ.saveAs("Results", directory + File.separator + "Points.xls");
			IJ.selectWindow("Log");
			IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
			// Closing everything keeps the next run from saving a stale window that has the same
			// title.
			WindowManager.closeAllWindows();

			// The baseline is not restored between the two sub-runs, so the corner run keeps one
			// frame and noise off and adds only drift.
			Prefs.set("NJ.Sim.drift", true);
			DistributeTasks.taskDistribution();
			directory = simulationsDir + File.separator + "Peak_Frame_NoNoise" +  File.separator + "Corner";
			f = new File(directory);
			if(!f.exists()) {
				f.mkdirs();
			}
			IJ.selectWindow("Sim Data");
			IJ.saveAs("Tiff", directory + File.separator + "Corner.tif");
			IJ.selectWindow("Simulated Points");
			IJ.saveAs("Results", directory + File.separator + "Points.xls");
			IJ.selectWindow("Log");
			IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
			WindowManager.closeAllWindows();
			// The drift, frame and noise changes from both sub-runs are undone here before the
			// next block.
			baseParameterSet();
		}

		// Single Peak in stack, no noise
		if(peakStackNoNoise) {
			// Uses the baseline count of 1000 frames and the baseline photon value of 400000, with
			// pattern jitter turned on.
			Prefs.set("NJ.Sim.noise", false);
			Prefs.set("NJ.Sim.patternJitter", true);
			DistributeTasks.taskDistribution();
			String directory = simulationsDir + File.separator + "Peak_Stack_NoNoise";
			String stackDir = directory + File.separator + "Sim_Data";
			File f = new File(directory);
			File f1 = new File(stackDir);
			if(!f.exists()) {
				f.mkdirs();
			}
			if(!f1.exists()) {
				f1.mkdirs();
			}
			IJ.selectWindow("Sim Data");
			// Writes the stack as a sequence of TIFF files into Sim_Data rather than one
			// multi-page file, which is why that subfolder is created first.
			IJ.run("Image Sequence... ", "format=TIFF save=[" + stackDir + "]");
			IJ.selectWindow("Simulated Points");
			IJ.saveAs("Results", directory + File.separator + "Points.xls");
			IJ.selectWindow("Log");
			IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
			WindowManager.closeAllWindows();
			baseParameterSet();
		}

		// Single Peak in stack with different pixel positions
		if(peakStackVaryPixPos) {
			int background = 140;
			float PSF = 1.35f;
			float expTime = 0.04f;
			float SNR = 10;
			// Worked example: SNR 10 and background 140 give 10·140·1.4 − 140 = 1820; 1820 · 2π ·
			// 1.35² ≈ 20841; dividing by 0.04 gives about 521000 photons. PSF and expTime here
			// feed only this formula and are not written to the preferences.
			float photons = (SNR * background * 1.4f - background) * 2 * (float) Math.PI * PSF * PSF / expTime;
			// Noise stays on from the baseline, unlike the two earlier blocks.
			Prefs.set("NJ.Sim.noOfFrames", 1000);
			Prefs.set("NJ.Sim.photons", photons);
			Prefs.set("NJ.Sim.patternJitter", true);
			DistributeTasks.taskDistribution();
			// The folder name is the float SNR turned into text, so it reads "10.0".
			String directory = simulationsDir + File.separator + "Peak_Stack_Noise" + File.separator + SNR;
			String stackDir = directory + File.separator + "Sim_Data";
			File f = new File(directory);
			File f1 = new File(stackDir);
			if(!f.exists()) {
				f.mkdirs();
			}
			if(!f1.exists()) {
				f1.mkdirs();
			}
			IJ.selectWindow("Sim Data");
			IJ.run("Image Sequence... ", "format=TIFF save=[" + stackDir + "]");
			IJ.selectWindow("Simulated Points");
			IJ.saveAs("Results", directory + File.separator + "Points.xls");
			IJ.selectWindow("Log");
			IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
			WindowManager.closeAllWindows();
			baseParameterSet();
		}

		// Single Peak with varying SNR
		if(peakStackVarySNR) {
			// iMax 20 with an inclusive loop gives 21 runs.
			int iMax = 20;
			int background = 140;
			float SNRStart = 1.0f;
			float SNREnd = 20;
			float PSF = 1.35f;
			float expTime = 0.04f;
			for(int i = 0; i <= iMax; i++) {
				// Linear steps of 0.95: i=0 gives 1.0, i=1 gives 1.95 and i=20 gives 20.0; each
				// value also names its folder.
				float SNR = SNRStart + i * (SNREnd - SNRStart) / iMax;
				float photons = (SNR * background * 1.4f - background) * 2 * (float) Math.PI * PSF * PSF / expTime;
				Prefs.set("NJ.Sim.noOfFrames", 1000);
				Prefs.set("NJ.Sim.photons", photons);
				// Pattern jitter stays off here because the baseline sets it false, unlike in the
				// pixel-position block.
				DistributeTasks.taskDistribution();
				String directory = simulationsDir + File.separator + "Peak_Stack_VaryNoise" + File.separator + SNR;
				String stackDir = directory + File.separator + "Sim_Data";
				File f = new File(directory);
				File f1 = new File(stackDir);
				if(!f.exists()) {
					f.mkdirs();
				}
				if(!f1.exists()) {
					f1.mkdirs();
				}
				IJ.selectWindow("Sim Data");
				IJ.run("Image Sequence... ", "format=TIFF save=[" + stackDir + "]");
				IJ.selectWindow("Simulated Points");
				IJ.saveAs("Results", directory + File.separator + "Points.xls");
				IJ.selectWindow("Log");
				IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
				WindowManager.closeAllWindows();
				baseParameterSet();
			}
		}

		// Single Peak with varying PSF
		if(peakStackVaryPSF) {
			// Gives 21 runs, with PSF stepping by (200 − 75) / 20 = 6.25, so the values are 75,
			// 81.25 … 200.
			int iMax = 20;
			int background = 140;
			float PSFStart = 75;
			float PSFEnd = 200;
			float SNR = 10;
			float expTime = 0.04f;
			for(int i = 0; i <= iMax; i++) {
				float PSF = PSFStart + i * (PSFEnd - PSFStart) / iMax;
				// The formula takes the PSF in pixels, as the other blocks do, so each PSF is
				// simulated at SNR 10; NJ.Sim.PSF keeps the nm value for the simulator.
				float PSFPix = PSF / (float) Prefs.get("NJ.Sim.pixelSize", 100);
				float photons = (SNR * background * 1.4f - background) * 2 * (float) Math.PI * PSFPix * PSFPix / expTime;
				// This is the only block that writes NJ.Sim.PSF; all the others run with the
				// baseline value of 135.
				Prefs.set("NJ.Sim.PSF", PSF);
				Prefs.set("NJ.Sim.photons", photons);
				Prefs.set("NJ.Sim.noOfFrames", 1000);
				DistributeTasks.taskDistribution();
				String directory = simulationsDir + File.separator + "Peak_Stack_VaryPSF" + File.separator + PSF;
				String stackDir = directory + File.separator + "Sim_Data";
				File f = new File(directory);
				File f1 = new File(stackDir);
				if(!f.exists()) {
					f.mkdirs();
				}
				if(!f1.exists()) {
					f1.mkdirs();
				}
				IJ.selectWindow("Sim Data");
				IJ.run("Image Sequence... ", "format=TIFF save=[" + stackDir + "]");
				IJ.selectWindow("Simulated Points");
				IJ.saveAs("Results", directory + File.separator + "Points.xls");
				IJ.selectWindow("Log");
				IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
				WindowManager.closeAllWindows();
				baseParameterSet();
			}
		}

		// Shrinking dot pair
		if(particleApproach) {
			// Selects "Approaching Dot Pair". The separation range comes from the baseline
			// qDot.initialDist of 500 and qDot.finalDist of 0.
			Prefs.set("NJ.Sim.Structure", structure[11]);
			int background = 140;
			float PSF = 1.35f;
			float expTime = 0.04f;
			float SNR = 10;
			float photons = (SNR * background * 1.4f - background) * 2 * (float) Math.PI * PSF * PSF / expTime;
			Prefs.set("NJ.Sim.noOfFrames", 500);
			Prefs.set("NJ.Sim.photons", photons);
			// This is the same as the baseline value; it is set again here so this block does not
			// depend on earlier state.
			Prefs.set("NJ.Sim.patternJitter", false);
			DistributeTasks.taskDistribution();
			String directory = simulationsDir + File.separator + "Particle_Approach";
			String stackDir = directory + File.separator + "Sim_Data";
			File f = new File(directory);
			File f1 = new File(stackDir);
			if(!f.exists()) {
				f.mkdirs();
			}
			if(!f1.exists()) {
				f1.mkdirs();
			}
			IJ.selectWindow("Sim Data");
			IJ.run("Image Sequence... ", "format=TIFF save=[" + stackDir + "]");
			IJ.selectWindow("Simulated Points");
			IJ.saveAs("Results", directory + File.separator + "Points.xls");
			IJ.selectWindow("Log");
			IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
			WindowManager.closeAllWindows();
			baseParameterSet();
		}

		// Shrinking dot pair in a larger frame, no noise
		if(particleApproachNoNoise) {
			// Enlarges the frame from the baseline size of 24 to 64. baseParameterSet() puts it
			// back to 24 afterwards.
			Prefs.set("NJ.Sim.frameSize", 64);
			Prefs.set("NJ.Sim.noise", false);
			Prefs.set("NJ.Sim.Structure",structure[11]);
			int background = 140;
			float PSF = 1.35f;
			float expTime = 0.04f;
			float SNR = 10;
			float photons = (SNR * background * 1.4f - background) * 2 * (float) Math.PI * PSF * PSF / expTime;
			Prefs.set("NJ.Sim.noOfFrames", 500);
			Prefs.set("NJ.Sim.photons", photons);
			Prefs.set("NJ.Sim.patternJitter", false);
			DistributeTasks.taskDistribution();
			String directory = simulationsDir + File.separator + "Particle_Approach_NoNoise";
			String stackDir = directory + File.separator + "Sim_Data";
			File f = new File(directory);
			File f1 = new File(stackDir);
			if(!f.exists()) {
				f.mkdirs();
			}
			if(!f1.exists()) {
				f1.mkdirs();
			}
			IJ.selectWindow("Sim Data");
			IJ.run("Image Sequence... ", "format=TIFF save=[" + stackDir + "]");
			IJ.selectWindow("Simulated Points");
			IJ.saveAs("Results", directory + File.separator + "Points.xls");
			IJ.selectWindow("Log");
			IJ.saveAs("Text", directory + File.separator + "Parameters.txt");
			WindowManager.closeAllWindows();
			baseParameterSet();
		}
	}

	/**
	 * Overwrites every simulation key with a fixed value. Any key a block sets must be listed
	 * here, or its change would carry into later blocks.
	 */
	private void baseParameterSet(){
		Prefs.set("NJ.Sim.Type",simType[0]);
		Prefs.set("NJ.Sim.Structure",structure[0]);
		Prefs.set("NJ.Sim.updateParameters", false);
		Prefs.set("NJ.Sim.3D", false);
		Prefs.set("NJ.Sim.particleTable", true);
		Prefs.set("NJ.Sim.log", true);
		Prefs.set("NJ.Sim.subPixels", 10);
		Prefs.set("NJ.Sim.TrueImage", false);
		Prefs.set("NJ.Sim.TrueImagePix",1);
		Prefs.set("NJ.Sim.TrueImagePSF", 2);
		Prefs.set("NJ.Sim.jitter", false);
		Prefs.set("NJ.Sim.patternJitter", false);
		Prefs.set("NJ.Sim.drift", false);
		Prefs.set("NJ.Sim.jitterRadius", 5);
		Prefs.set("NJ.Sim.patternJitterRadius", 50);
		Prefs.set("NJ.Sim.driftVelocity",-1000);
		Prefs.set("NJ.Sim.driftVariance",0);
		Prefs.set("NJ.Sim.qDot.dist",100);
		Prefs.set("NJ.Sim.qDot.angle",45);
		Prefs.set("NJ.Sim.rnd.number",100);
		Prefs.set("NJ.Sim.ring.radius",400);
		Prefs.set("NJ.Sim.ring.arcDist",10);
		Prefs.set("NJ.Sim.cross.number",10);
		Prefs.set("NJ.Sim.cross.radius",1.5);
		Prefs.set("NJ.Sim.cross.aveDist",10);
		Prefs.set("NJ.Sim.grid.separation",1);
		Prefs.set("NJ.Sim.grid.aveDist",10);
		Prefs.set("NJ.Sim.lat.dist",100);
		Prefs.set("NJ.Sim.gradLat1d.minDist",10);
		Prefs.set("NJ.Sim.gradLat1d.maxDist",200);
		Prefs.set("NJ.Sim.gradLat1d.factor",1.1);
		Prefs.set("NJ.Sim.gradLat1d.constDist",300);
		Prefs.set("NJ.Sim.gradLat.minDist",10);
		Prefs.set("NJ.Sim.gradLat.factor",1.1);
		Prefs.set("NJ.Sim.gradLat.maxDist",200);
		Prefs.set("NJ.Sim.gradLat.nLines",10);
		Prefs.set("NJ.Sim.spiral.aveDist",20);
		Prefs.set("NJ.Sim.spiral.nTurns",2);
		Prefs.set("NJ.Sim.spiral.b", 0.1);
		Prefs.set("NJ.Sim.spiral.a", 1);
		Prefs.set("NJ.Sim.rnd.number",100);
		Prefs.set("NJ.Sim.Pox.struct","Lateral Bodies");
		Prefs.set("NJ.Sim.qDot.initialDist",500);
		Prefs.set("NJ.Sim.qDot.finalDist",0);
		Prefs.set("NJ.Sim.groundTruthPixSize",2);
		Prefs.set("NJ.Sim.zSeparation",100);
		Prefs.set("NJ.Sim.image_path","/Users/user/Shared/Simulations/MicrotubuleSimulation");
		Prefs.set("NJ.Sim.zOffset",0);
		Prefs.set("NJ.Sim.tilt",false);
		Prefs.set("NJ.Sim.initialZ",500);
		Prefs.set("NJ.Sim.finalZ",-500);
		Prefs.set("NJ.Sim.randomZ",false);
		Prefs.set("NJ.Sim.zVariance",0);
		Prefs.set("NJ.Sim.onTime",0.15);
		Prefs.set("NJ.Sim.offTime",0);
		Prefs.set("NJ.Sim.bleachTime",5000);
		// Used as the photon count by the blocks that never set NJ.Sim.photons, which are the
		// single-frame block and the noise-free stack block.
		Prefs.set("NJ.Sim.photons",400000);
		Prefs.set("NJ.Sim.photonVariance",0);
		Prefs.set("NJ.Sim.onAtStart",1);
		Prefs.set("NJ.Sim.onTimeLeft",0.05);
		Prefs.set("NJ.Sim.onTimeRight",0.8);
		Prefs.set("NJ.Sim.offTimeLeft",15);
		Prefs.set("NJ.Sim.offTimeRight",15);
		Prefs.set("NJ.Sim.photonsTop",100000);
		Prefs.set("NJ.Sim.photonsBottom",1000000);
		Prefs.set("NJ.Sim.frameSize",24);
		// Blocks that set 1000 frames repeat this value; only the single-frame block (1) and the
		// approach blocks (500) differ from it.
		Prefs.set("NJ.Sim.noOfFrames", 1000);
		Prefs.set("NJ.Sim.frameRate", 20);
		Prefs.set("NJ.Sim.expTime", 0.04);
		Prefs.set("NJ.Sim.pixelSize",100);
		Prefs.set("NJ.Sim.background",140);
		Prefs.set("NJ.Sim.optEff", 0.35);
		Prefs.set("NJ.Sim.PSF",135);
		Prefs.set("NJ.Sim.ePerCount",20);
		Prefs.set("NJ.Sim.preAmp",2.5);
		Prefs.set("NJ.Sim.emGain",90);
		Prefs.set("NJ.Sim.qEff",0.9);
		Prefs.set("NJ.Sim.readNoiseMean",10);
		Prefs.set("NJ.Sim.readNoiseVar",3);
		// Noise is on by default; the noise-free blocks switch it off, and this line switches it
		// back on.
		Prefs.set("NJ.Sim.noise", true);
		Prefs.set("NJ.Sim.sCMOS_map_path", "/Users/user/Shared/sCMOS Characteristics/Fabricated sCMOS map");
	}
}
