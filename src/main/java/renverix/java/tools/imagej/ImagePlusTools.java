package renverix.java.tools.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.OpenDialog;

import java.io.IOException;

import renverix.java.tools.io.OpenRenveRixDataset;

/**
 * Finds RenveRix datasets among the open images.
 */
public class ImagePlusTools {

    /**
     * The open ".nji" dataset whose title ends with suffix. When none is open the user picks a
     * ".nji" file (macro key "open"), which is opened and shown; null when the choice is cancelled.
     */
    public static NJImagePlus getNJB(String suffix) {
        for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
            ImagePlus imp = WindowManager.getImage(id);
            if (imp instanceof NJImagePlus && imp.getTitle().endsWith(suffix)) return (NJImagePlus) imp;
        }
        String path = new OpenDialog("Open RenveRix dataset (" + suffix + ".nji)").getPath();
        if (path == null) return null;
        try {
            NJImagePlus imp = OpenRenveRixDataset.openRenveRixDataset(path);
            imp.show();
            return imp;
        } catch (IOException e) {
            IJ.handleException(e);
            return null;
        }
    }
}
