/*
 * Takes the current image, or opens a chosen folder as an image sequence and shows it, then asks
 * for method, order, block type and linearisation. The answers are stored and saved as ImageJ
 * preferences under NJ.QS keys before SOFIHandler processes the image and the result is shown with
 * a "-SOFI" title.
 */
package renverix.java.gui.superResAnalysis.sofi;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.FolderOpener;
import ij.plugin.PlugIn;

import renverix.java.superResAnalysis.sofi.SOFIHandler;

/**
 * Quick SOFI analysis: one SOFI image per time point of the current image. The advanced options
 * are set in MethodDialog_, the noise map in PixelNoiseDialog_.
 */
public class QuickSOFI_ implements PlugIn {

    @Override
    public void run(String arg) {

        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            imp = FolderOpener.open(IJ.getDirectory("Choose image sequence to analyse..."));
            if (imp == null) return;
            imp.show();
        }

        String[] methods = {"Auto-Cumulant", "Cross-Cumulant"};
        String[] blockTypes = {"Smart Blocking", "No Blocking"};
        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Quick SOFI");
        // The method preference holds an index into methods, so its default of 1 preselects
        // Cross-Cumulant.
        gd.addChoice("Method", methods, methods[(int) Prefs.get("NJ.QS.method", 1)]);
        gd.addNumericField("Order", Prefs.get("NJ.QS.order", 4), 0);
        gd.addChoice("Block_type", blockTypes, Prefs.get("NJ.QS.blockType", "Smart Blocking"));
        gd.addCheckbox("Linearise", Prefs.get("NJ.QS.deconvolve", false));
        gd.showDialog();
        if (gd.wasCanceled()) return;

        Prefs.set("NJ.QS.method", gd.getNextChoiceIndex());
        Prefs.set("NJ.QS.order", (int) gd.getNextNumber());
        Prefs.set("NJ.QS.blockType", gd.getNextChoice());
        Prefs.set("NJ.QS.deconvolve", gd.getNextBoolean());
        Prefs.savePreferences();

        ImageStack ims = new SOFIHandler().handleImageDataForSOFI(imp);
        // A null result shows nothing.
        if (ims != null) new ImagePlus(imp.getTitle() + "-SOFI", ims).show();
    }
}
