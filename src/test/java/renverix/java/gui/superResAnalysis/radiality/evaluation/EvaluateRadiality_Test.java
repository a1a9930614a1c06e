package renverix.java.gui.superResAnalysis.radiality.evaluation;

import static org.junit.Assert.assertTrue;

import ij.Prefs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renverix.java.MacroRun;

public class EvaluateRadiality_Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingSimulationsAreMadeThenTheTestRuns() throws Exception {
        String eval = tmp.newFolder("eval").getPath() + File.separator;
        Prefs.set("NJ.Eval.Dir", eval);
        Prefs.set("NJ.Eval.SimDir", tmp.newFolder("sims").getPath() + File.separator);
        // made once the options are set, as its dialog is made with it; the simulation dialog it
        // opens for the missing data answers from the same options
        MacroRun.run(arg -> new EvaluateRadiality_().run(arg), "test_10 peak_frame_no_nose");
        assertTrue(new File(eval + "test10/Corner/IntensityProfiles.xls").exists());
        assertTrue(new File(eval + "test10/Corner/Intensity.tif").exists());
    }
}
