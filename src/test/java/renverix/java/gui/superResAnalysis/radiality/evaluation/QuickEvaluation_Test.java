package renverix.java.gui.superResAnalysis.radiality.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.measure.ResultsTable;
import ij.process.FloatProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renverix.java.MacroRun;

public class QuickEvaluation_Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Five 24x24 frames of a Gaussian spot near the centre, saved as the simulations save them. */
    static void simulation(File dir) throws Exception {
        new File(dir, "Sim_Data").mkdirs();
        ResultsTable points = new ResultsTable();
        Random random = new Random(7);
        for (int f = 0; f < 5; f++) {
            double x = 11 + 2 * random.nextDouble(), y = 11 + 2 * random.nextDouble();
            FloatProcessor fp = new FloatProcessor(24, 24);
            for (int j = 0; j < 24; j++)
                for (int i = 0; i < 24; i++)
                    fp.setf(i, j, (float) (100 + 2000 * Math.exp(-(Math.pow(i + 0.5 - x, 2) + Math.pow(j + 0.5 - y, 2)) / (2 * 1.35 * 1.35))));
            IJ.saveAs(new ImagePlus("frame", fp), "Tiff", new File(dir, "Sim_Data/frame000" + f + ".tif").getPath());
            points.incrementCounter();
            points.addValue("Frame", f + 1);
            points.addValue("Emitter", 1);
            points.addValue("Photons", 2000);
            points.addValue("X (nm)", x * 100);
            points.addValue("Y (nm)", y * 100);
        }
        points.save(new File(dir, "Points.xls").getPath());
    }

    @Test
    public void resultsAppearAndLocalisationIsWellUnderAPixel() throws Exception {
        // it saves its tables and log from their windows, which need ImageJ running (surefire
        // gives each test class a JVM of its own)
        new ImageJ(ImageJ.NO_SHOW);
        String eval = tmp.newFolder("eval").getPath() + File.separator;
        File sims = tmp.newFolder("sims");
        simulation(new File(sims, "Peak_Stack_VaryNoise/1.0"));
        simulation(new File(sims, "Peak_Stack_VaryNoise/10.5"));
        Prefs.set("NJ.Eval.Dir", eval);
        Prefs.set("NJ.Eval.SimDir", sims.getPath() + File.separator);
        MacroRun.run(arg -> new QuickEvaluation_().run(arg), "");
        // the output folder is <home folder's name>/<date>, with no colon, in the evaluation folder
        File out = Files.walk(new File(eval).toPath()).filter(p -> p.endsWith("Results.txt")).findFirst().get().getParent().toFile();
        assertEquals(new File(eval, new File(System.getProperty("user.home")).getName()), out.getParentFile());
        assertFalse(out.getName(), out.getName().contains(":"));
        for (String name : new String[]{"1.0_Mag10", "10.5_Mag10", "1.0_Mag40", "10.5_Mag40"})
            assertTrue(name, new File(out, name + "_Results.xls").exists());
        ResultsTable rt = ResultsTable.open(new File(out, "10.5_Mag10_Results.xls").getPath());
        assertEquals(5, rt.size());
        for (int i = 0; i < 5; i++) assertTrue(rt.getValue("Error CGH Loc (nm)", i) < 20);
        // the weighted peak is found about the pixel centre: no bias over both SNRs and axes
        double bias = 0;
        for (String snr : new String[]{"1.0", "10.5"}) {
            rt = ResultsTable.open(new File(out, snr + "_Mag10_Results.xls").getPath());
            for (int i = 0; i < 5; i++)
                bias += (rt.getValue("CGH Loc X (nm)", i) - rt.getValue("TrueXc (nm)", i) + rt.getValue("CGH Loc Y (nm)", i) - rt.getValue("TrueYc (nm)", i)) / 20;
        }
        assertEquals(0, bias, 2.5);
    }
}
