/*
 * Sets up which simulations to generate for the radiality evaluation, using a non-blocking dialog.
 * It shows the stored base and simulation directories and seven simulation checkboxes, with
 * defaults read from ImageJ Prefs. After OK it saves every choice, lets the user pick new
 * directories for the boxes ticked, and runs SimulationsForEvaluation.doSimulationsForEvaluation.
 */
package renverix.java.gui.superResAnalysis.radiality.evaluation;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.io.File;

import renverix.java.superResAnalysis.radiality.evaluate.SimulationsForEvaluation;

public class SimForEvaluateRadiality_ implements PlugIn {
    NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Simulations For Evaluate Radiality");
    SimulationsForEvaluation mySims = new SimulationsForEvaluation();

    public void run(String Arg) {

        // folders for evaluation
        String dir = IJ.getDirectory("home")+"Documents"+File.separator+"Work"+File.separator+"RenveRix"+File.separator+"Evaluation";
        // The default simulation directory sits inside the default base directory, and is used
        // only when Prefs has no stored value.
        String simDir = dir+File.separator+"Simulations";
        gd.addMessage("Base Directory For Evaluation\n"+Prefs.get("NJ.Eval.Dir",dir));
        gd.addMessage("Directory For Simulated Data\n"+Prefs.get("NJ.Eval.SimDir",simDir));
        gd.addCheckbox("Update Base Directory",false);
        gd.addCheckbox("Update Simulation Data Directory",false);
        gd.addMessage("Need The Simulated Data???");
        gd.addMessage("All simulations will take ~2hours");
        gd.addMessage("All simulations will occupy ~300MB");

        // Each checkbox has its own Prefs key, and some keys differ from the box labels, for
        // example "Peak_Stack_With_Noise" is stored under peakStackPixPos.
        gd.addCheckbox("Peak_Frame_No_Nose",Prefs.get("NJ.Eval.Sim.peakFrameNoNoise",true));
        gd.addCheckbox("Peak_Stack_With_No_Noise",Prefs.get("NJ.Eval.Sim.peakStackNoNoise",true));
        gd.addCheckbox("Peak_Stack_With_Noise",Prefs.get("NJ.Eval.Sim.peakStackPixPos",true));
        gd.addCheckbox("Centred_Peak_Stack_Varying_SNR",Prefs.get("NJ.Eval.Sim.peakStackNoise",true));
        gd.addCheckbox("Centred_Peak_Stack_Varying_PSF",Prefs.get("NJ.Eval.Sim.peakStackPSF",true));
        gd.addCheckbox("Particle_Approach",Prefs.get("NJ.Eval.Sim.approach",true));
        gd.addCheckbox("Particle_Approach_No_Noise",Prefs.get("NJ.Eval.Sim.approachNoNoise",true));

        gd.showDialog();
        if (gd.wasCanceled()) return;

        // folders for evaluation
        boolean updateBaseDir = gd.getNextBoolean();
        boolean updateSimDir = gd.getNextBoolean();
        // Each choice is saved before the OK check, so it becomes the default next time.
        boolean peakFrameNoNoise = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.peakFrameNoNoise",peakFrameNoNoise);
        boolean peakStackNoNoise = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.peakStackNoNoise",peakStackNoNoise);
        boolean peakStackVaryPixPos = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.peakStackPixPos",peakStackVaryPixPos);
        boolean peakStackVarySNR = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.peakStackNoise",peakStackVarySNR);
        boolean peakStackVaryPSF = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.peakStackPSF",peakStackVaryPSF);
        boolean approach = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.approach",approach);
        boolean approachNoNoise = gd.getNextBoolean(); Prefs.set("NJ.Eval.Sim.approachNoNoise",approachNoNoise);

        if (gd.wasOKed()) {
            if(updateBaseDir){
                dir = IJ.getDirectory("Set Base Directory");
                Prefs.set("NJ.Eval.Dir",dir);
            }
            if(updateSimDir){
                simDir = IJ.getDirectory("Set Sim Directory");
                Prefs.set("NJ.Eval.SimDir",simDir);
            }

            // Runs with no arguments, so the choices reach it only through the values saved in
            // Prefs.
            mySims.doSimulationsForEvaluation();
        }
    }
}
