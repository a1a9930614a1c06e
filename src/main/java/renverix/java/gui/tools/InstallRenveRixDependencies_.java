/*
 * Asks whether to force installation and whether to use the experimental build, and stores the
 * experimental choice. If that choice is on, it downloads the experimental jar and copies it into
 * the plugins directory as FIJI_RenveRix.jar when forced, when no installed jar is found, or when
 * the CRC32 checksums differ. Then, whether or not that step succeeded, it installs the
 * dependencies with the same force flag and reports progress in the status bar.
 */
package renverix.java.gui.tools;

import ij.IJ;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.io.File;

import renverix.java.tools.download.InstallRenveRixDependencies;
import renverix.java.tools.utils.Path;
import renverix.java.tools.utils.Prefs;

public class InstallRenveRixDependencies_ implements PlugIn {

    /**
     * Preference wrapper through which the experimental flag and the checksum of a newly installed
     * build are stored.
     */
    private Prefs prefs = new Prefs();

    @Override
    public void run(String arg) {
        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("RenveRix sources...");
        gd.addCheckbox("Force install (otherwise only install if newer version)", false);
        gd.addCheckbox("Also download and install experimental version of RenveRix (unstable)", prefs.getUseExperimental());
        gd.showDialog();
        if (gd.wasCanceled()) return;
        boolean force = gd.getNextBoolean();
        // Stored before it is tested, so the choice persists even when the download later fails.
        prefs.setUseExperimental(gd.getNextBoolean());
        if (prefs.getUseExperimental()) {
            File downloaded = null;
            try {
                IJ.showStatus("installing experimental RenveRix...");
                downloaded = InstallRenveRixDependencies.download("https://files.example/renverix/FIJI_RenveRix_Experimental.jar?dl=1",false);
                // Returns null when no installed jar is found, which by itself leads to the copy
                // below.
                File currentRenveRix = Path.searchImageJForFile("FIJI_RenveRix.jar");
                long CRC32downloaded = Path.getCRC32(downloaded);
                // only replace the installed jar if forced or if its checksum differs
                if (force || currentRenveRix == null || CRC32downloaded != Path.getCRC32(currentRenveRix)) {
                    Path.copyFile(downloaded, new File(Path.pluginsDirectory, "FIJI_RenveRix.jar"));
                    InstallRenveRixDependencies.log("installed experimental version of RenveRix... please restart afterward...");
                    // Records the checksum of the jar just copied into the plugins directory.
                    prefs.justInstalledNewExperimentalVersion(CRC32downloaded);
                } else InstallRenveRixDependencies.log("RenveRix experimental already at latest version...");
            } catch (Exception e) {
                e.printStackTrace();
                InstallRenveRixDependencies.log("could not install experimental version of RenveRix: " + e);
            }
        }
        IJ.showStatus("installing RenveRix's dependencies...");
        try {
            InstallRenveRixDependencies.installDependencies(force);
        } catch (Exception e) {
            e.printStackTrace();
            InstallRenveRixDependencies.log("could not install RenveRix's dependencies: " + e);
            IJ.showStatus("RenveRix's dependencies not installed...");
            // Returning here skips the final "done..." status.
            return;
        }
        IJ.showStatus("done...");
    }

}
