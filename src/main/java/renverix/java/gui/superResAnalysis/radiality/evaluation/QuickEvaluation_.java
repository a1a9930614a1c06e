/*
 * Runs ErrorEvaluation.evaluate directly when the plugin starts; the dialog field is created but
 * never shown.
 */
package renverix.java.gui.superResAnalysis.radiality.evaluation;

import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import renverix.java.superResAnalysis.radiality.evaluate.ErrorEvaluation;

public class QuickEvaluation_ implements PlugIn{
    NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Evaluate Radiality");
    ErrorEvaluation myEval = new ErrorEvaluation();

    public void run(String Arg) {

            myEval.evaluate();

    }
}
