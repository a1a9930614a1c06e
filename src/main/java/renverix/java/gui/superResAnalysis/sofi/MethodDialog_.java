/*
 * Shows the QuickSOFI settings dialog, prefilled from ImageJ preferences, and unless it is
 * cancelled writes every value back to the preferences and saves them. run creates the shared
 * dialog, setupDialog adds the fields, and loadSettings reads them in the same order.
 */
package renverix.java.gui.superResAnalysis.sofi;

import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

/**
 * Settings for QuickSOFI
 * renverix/java/gui/superResAnalysis/sofi/MethodDialog_.java
 */
public class MethodDialog_ implements PlugIn {

    /**
     * Shared by setupDialog and loadSettings, so run must create it before either is called.
     */
    NonBlockingGenericDialog gd;

    @Override
    public void run(String arg) {

        gd = new NonBlockingGenericDialog("Quick SOFI Advanced Settings");

        setupDialog();
        gd.showDialog();

        if (gd.wasCanceled()) return;

        loadSettings();

        Prefs.savePreferences();

    }

    private void setupDialog(){

        gd.addMessage("~ Auto-Cumulant Settings ~");
        gd.addCheckbox("Time_Lag", Prefs.get("NJ.QS.tLag", false));

        gd.addMessage("~ Cross-Cumulant Settings ~");
        gd.addCheckbox("Allow_Repetitions", Prefs.get("NJ.QS.allowReps", true));

        //todo: only do next question if repetitions selected?
        String[] items1 = {"None", "Minimization", "SD Corrections", "Known PSF"};
        // The chosen label itself, such as "SD Corrections", is what gets stored under
        // NJ.QS.reweightMethod.
        gd.addRadioButtonGroup("Pixel Rewieghting Method", items1, 4, 1, Prefs.get("NJ.QS.reweightMethod", "Minimization"));
        // Uses the same NJ.QS.sigma key as the PSF field of LRDeconvolve_, so a change in either
        // dialog shows up in the other.
        gd.addNumericField("Microscope_PSF_FWHM (pix)", Prefs.get("NJ.QS.sigma", 3.0), 2);

        gd.addMessage("Time Laps Settings");
        gd.addNumericField("Frames_per_time-point [0 for 1 TP]", Prefs.get("NJ.QS.fpt",0.), 0);
        gd.addCheckbox("Rolling Time Window" , Prefs.get("NJ.QS.rollingTimeWin", false));

        gd.addMessage("~ Safe Mode ~");
        gd.addCheckbox("Run all kernels in JTP", Prefs.get("NJ.QS.kernelMode", false));

    }

    private void loadSettings(){

        // The four checkboxes are read in the order they were added: Time_Lag, Allow_Repetitions,
        // Rolling Time Window, then the JTP option.
        boolean tLag = gd.getNextBoolean();
        Prefs.set("NJ.QS.tLag", tLag);
        boolean allowReps = gd.getNextBoolean();
        Prefs.set("NJ.QS.allowReps", allowReps);

        String reweightMethod = gd.getNextRadioButton();
        Prefs.set("NJ.QS.reweightMethod", reweightMethod);

        float sigma = (float) gd.getNextNumber();
        Prefs.set("NJ.QS.sigma", sigma);
        // The cast truncates toward zero, so an entry of 2.7 is stored as 2.
        int fpt = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.fpt", fpt);

        boolean rollingTimeWin = gd.getNextBoolean();
        Prefs.set("NJ.QS.rollingTimeWin", rollingTimeWin);

        boolean kernelModeJTP = gd.getNextBoolean();
        Prefs.set("NJ.QS.kernelMode", kernelModeJTP);

    }

}
