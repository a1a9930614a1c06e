/*
 * Shows a non-blocking dialog with the stored evaluation and simulation directories and twelve
 * test checkboxes. Defaults are read from ImageJ Prefs. After OK, every choice is written back to
 * Prefs, a new directory is picked for each box ticked, and Evaluations.doEvaluation runs.
 */
package renverix.java.gui.superResAnalysis.radiality.evaluation;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.io.File;

import renverix.java.superResAnalysis.radiality.evaluate.Evaluations;

public class EvaluateRadiality_ implements PlugIn{
    /**
     * Built when the plugin object is created, so each object can show this dialog once.
     */
    NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Evaluate Radiality");
    Evaluations myEval = new Evaluations();

    public void run(String Arg) {

        // folders for evaluation
        String dir = IJ.getDirectory("home")+"Documents"+File.separator+"Work"+File.separator+"RenveRix"+File.separator+"Evaluation";
        String simDir = dir+File.separator+"Simulations";
        // The message shows the stored directory if one exists, otherwise the default built above.
        gd.addMessage("Base Directory For Evaluation\n"+Prefs.get("NJ.Eval.Dir",dir));
        gd.addMessage("Directory For Simulated Data\n"+Prefs.get("NJ.Eval.SimDir",simDir));
        gd.addCheckbox("Update Base Directory",false);
        gd.addCheckbox("Update Simulation Data Directory",false);
        gd.addMessage("All Evaluations will take... (a while)");
        gd.addMessage("All simulations will occupy... (some space)");

        // Each checkbox starts from its stored preference, defaulting to ticked the first time.
        gd.addCheckbox("Test_1",Prefs.get("NJ.Eval.test1",true));
        gd.addCheckbox("Test_2",Prefs.get("NJ.Eval.test2",true));
        gd.addCheckbox("Test_3",Prefs.get("NJ.Eval.test3",true));
        gd.addCheckbox("Test_4",Prefs.get("NJ.Eval.test4",true));
        gd.addCheckbox("Test_5",Prefs.get("NJ.Eval.test5",true));
        gd.addCheckbox("Test_6",Prefs.get("NJ.Eval.test6",true));
        gd.addCheckbox("Test_7",Prefs.get("NJ.Eval.test7",true));
        gd.addCheckbox("Test_8",Prefs.get("NJ.Eval.test8",true));
        gd.addCheckbox("Test_9",Prefs.get("NJ.Eval.test9",true));
        gd.addCheckbox("Test_10",Prefs.get("NJ.Eval.test10",true));
        gd.addCheckbox("Test_11",Prefs.get("NJ.Eval.test11",true));
        gd.addCheckbox("Test_12",Prefs.get("NJ.Eval.test12",true));

        gd.showDialog();
        if (gd.wasCanceled()) return;

        // folders for evaluation
        boolean updateBaseDir = gd.getNextBoolean();
        boolean updateSimDir = gd.getNextBoolean();
        // The choices are saved before the OK check, so they persist for the next time the dialog
        // opens.
        boolean test1 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test1",test1);
        boolean test2 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test2",test2);
        boolean test3 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test3",test3);
        boolean test4 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test4",test4);
        boolean test5 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test5",test5);
        boolean test6 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test6",test6);
        boolean test7 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test7",test7);
        boolean test8 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test8",test8);
        boolean test9 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test9",test9);
        boolean test10 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test10",test10);
        boolean test11 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test11",test11);
        boolean test12 = gd.getNextBoolean(); Prefs.set("NJ.Eval.test12",test12);

        if (gd.wasOKed()) {
            if(updateBaseDir){
                // The new directory is chosen in a separate folder chooser and stored straight
                // into Prefs.
                dir = IJ.getDirectory("Set Base Directory");
                Prefs.set("NJ.Eval.Dir",dir);
            }
            if(updateSimDir){
                simDir = IJ.getDirectory("Set Sim Directory");
                Prefs.set("NJ.Eval.SimDir",simDir);
            }

            // doEvaluation receives no arguments, so the choices made here reach it only through
            // the values saved in Prefs.
            myEval.doEvaluation();}

    }
}
