package renverix.java.gui.superResAnalysis.radiality.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImageJ;
import ij.Prefs;
import ij.measure.ResultsTable;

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

    /** Test 4 reads its frames from a folder with a space and measures each magnification's pixel corner. */
    @Test
    public void magnifiedCornerDistanceUsesTheMagnifiedPixel() throws Exception {
        new ImageJ(ImageJ.NO_SHOW);
        String eval = tmp.newFolder("eval").getPath() + File.separator;
        File sims = tmp.newFolder("sims with space");
        QuickEvaluation_Test.simulation(new File(sims, "Peak_Stack_Noise/10.0"));
        Prefs.set("NJ.Eval.Dir", eval);
        Prefs.set("NJ.Eval.SimDir", sims.getPath() + File.separator);
        MacroRun.run(arg -> new EvaluateRadiality_().run(arg), "test_4");
        ResultsTable rt = ResultsTable.open(eval + "test4/7/CGHCoM.xls");
        assertEquals(5, rt.size());
        for (int i = 0; i < rt.size(); i++) {
            double x = rt.getValue("TrueXc (nm)", i) % (100 / 7.0), y = rt.getValue("TrueYc (nm)", i) % (100 / 7.0);
            assertEquals(Math.hypot(x, y), rt.getValue("Dist From Magnified Corner (nm)", i), 0.01);
        }
        // at magnification 1 a pixel is 100 nm: the weighted peak is found about the pixel centre
        rt = ResultsTable.open(eval + "test4/1/CGHCoM.xls");
        for (String axis : new String[] {"X", "Y"}) {
            double bias = 0;
            for (int i = 0; i < rt.size(); i++) bias += (rt.getValue(axis + "c (nm)", i) - rt.getValue("True" + axis + "c (nm)", i)) / rt.size();
            assertEquals(axis, 0, bias, 25);
        }
    }
}
