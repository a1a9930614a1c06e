/*
 * Shows the stored directory of the pixel noise map, stores whether the camera noise map is used,
 * and on OK can ask for a new directory. A new directory is requested when the user ticks the
 * update box or when the map is turned on while no path is stored.
 */
package renverix.java.gui.superResAnalysis.sofi;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

/**
 * Set the location of File for Pixel Specific Noise Map
 * renverix/java/gui/superResAnalysis/sofi/PixelNoiseDialog_.java
 */

public class PixelNoiseDialog_ implements PlugIn {

    @Override
    public void run(String arg) {

        String directory_path = Prefs.get("NJ.QS.sCMOS_map_path","");

        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Pixel Specific Noise Map");

        gd.addMessage("Current Directory is... \n" + directory_path);
        gd.addCheckbox("Update location of Pixel Noise map?",false);
        gd.addCheckbox("Use_camera_noise_map...", Prefs.get("NJ.QS.sCMOS", false));

        gd.showDialog();
        if (gd.wasCanceled()) return;

        boolean get_path = gd.getNextBoolean();
        boolean sCMOS = gd.getNextBoolean();
        Prefs.set("NJ.QS.sCMOS",sCMOS);

        if (gd.wasOKed()) {
            // With both boxes unticked and a stored path, the existing path is written back
            // unchanged before the preferences are saved.
            if (get_path || (directory_path.equals("") && sCMOS))
                directory_path = IJ.getDirectory("Choose map to load...");
            Prefs.set("NJ.QS.sCMOS_map_path", directory_path);
            Prefs.savePreferences();
        }
    }

}
