/*
 * Runs the two SOFI settings dialogs in macro mode and reads the values they leave in ImageJ
 * Prefs. For the QuickSOFI dialog, it also checks that a choice reaches the saved prefs file. For
 * the camera noise map dialog, it checks that unticking keeps the stored folder.
 */
package renverix.java.gui.superResAnalysis.sofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.Prefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import renverix.java.MacroRun;

public class SettingsDialogsTest {

    @Test
    public void quickSofiSettingsLandInPrefs() throws Exception {
        // Set true first, so reading false afterwards shows the dialog wrote it; in macro options,
        // a checkbox left out is unticked.
        Prefs.set("NJ.QS.allowReps", true);
        MacroRun.run(new MethodDialog_(), "time_lag pixel=[Known PSF] microscope_psf_fwhm=2.5 frames_per_time-point=100 run");
        assertTrue(Prefs.get("NJ.QS.tLag", false));
        assertFalse(Prefs.get("NJ.QS.allowReps", true));
        assertEquals("Known PSF", Prefs.get("NJ.QS.reweightMethod", ""));
        assertEquals(2.5, Prefs.get("NJ.QS.sigma", 0), 1e-6);
        assertEquals(100, (int) Prefs.get("NJ.QS.fpt", 0));
        assertFalse(Prefs.get("NJ.QS.rollingTimeWin", true));
        assertTrue(Prefs.get("NJ.QS.kernelMode", false));
        // saved, so the choice outlasts a restart of ImageJ
        String saved = new String(Files.readAllBytes(new File(Prefs.getPrefsDir(), "IJ_Prefs.txt").toPath()));
        assertTrue(saved.contains("NJ.QS.reweightMethod=Known PSF"));
    }

    @Test
    public void cameraNoiseMapChoiceAndFolderAreStored() {
        // The path is cleared first, so the value read back can only come from this run.
        Prefs.set("NJ.QS.sCMOS_map_path", "");
        String folder = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator;
        MacroRun.run(new PixelNoiseDialog_(), "use_camera_noise_map... choose=[" + folder + "]");
        assertTrue(Prefs.get("NJ.QS.sCMOS", false));
        assertEquals(folder, Prefs.get("NJ.QS.sCMOS_map_path", ""));

        // Empty options untick the noise map, yet the folder chosen before stays stored.
        MacroRun.run(new PixelNoiseDialog_(), "");
        assertFalse(Prefs.get("NJ.QS.sCMOS", true));
        assertEquals(folder, Prefs.get("NJ.QS.sCMOS_map_path", ""));
    }
}
