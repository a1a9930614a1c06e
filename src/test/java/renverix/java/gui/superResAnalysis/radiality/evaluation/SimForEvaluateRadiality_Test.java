package renverix.java.gui.superResAnalysis.radiality.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.plugin.FolderOpener;
import ij.plugin.ZProjector;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renverix.java.MacroRun;

/** The one-frame block of "Simulations for Evaluation", run once into a folder of its own. */
public class SimForEvaluateRadiality_Test {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File block;

    @BeforeClass
    public static void simulateOneFrameBlock() throws Exception {
        Prefs.set("NJ.Eval.SimDir", tmp.newFolder("sims").getPath() + File.separator);
        run("peak_frame_no_nose");
        block = new File(tmp.getRoot(), "sims" + File.separator + "Peak_Frame_NoNoise");
    }

    @Test
    public void oneFrameBlockIsWrittenAndUntickingWritesNothing() {
        for (String run : new String[] {"Centred", "Corner"}) {
            for (String file : new String[] {run + ".tif", "Points.xls", "Parameters.txt"}) {
                assertTrue(run + "/" + file, new File(block, run + File.separator + file).isFile());
            }
        }
        assertEquals(1, IJ.openImage(new File(block, "Centred/Centred.tif").getPath()).getStackSize());

        File nothing = new File(tmp.getRoot(), "none");
        Prefs.set("NJ.Eval.SimDir", nothing.getPath() + File.separator);
        run(" ");
        assertFalse(nothing.exists());
    }

    @Test
    public void reopenedPointsGiveTheNoiseFreeCentroid() throws Exception {
        for (String run : new String[] {"Centred", "Corner"}) {
            double[] truth = truePosition(run);
            double[] centroid = centroid(run);
            assertEquals(run + " x", truth[0], centroid[0], 0.5);
            assertEquals(run + " y", truth[1], centroid[1], 0.5);
        }
    }

    @Test
    public void driftMovesTheOneFrameRun() throws Exception {
        // -1000 nm/s on each axis, the one frame exposed at 1/20 s
        assertEquals(1200, truePosition("Centred")[0], 1e-3);
        assertEquals(1150, truePosition("Corner")[0], 1e-3);
        assertEquals(1150, truePosition("Corner")[1], 1e-3);
        assertEquals(1150, centroid("Corner")[1], 0.5);
    }

    @Test
    public void varyingPsfBlockKeepsTheSnrOfTheOtherBlocks() throws Exception {
        // a folder name with a space, as the option parser splits unbracketed paths there
        Prefs.set("NJ.Eval.SimDir", tmp.newFolder("varying psf").getPath() + File.separator);
        run("centred_peak_stack_varying_psf");
        File run = new File(tmp.getRoot(), "varying psf/Peak_Stack_VaryPSF/137.5");
        ImagePlus frames = FolderOpener.open(new File(run, "Sim_Data").getPath());
        ImageProcessor mean = ZProjector.run(frames, "avg").getProcessor();
        double noise = ZProjector.run(frames, "sd").getProcessor().getf(0, 0);
        double snr = (mean.getStatistics().max - mean.getf(0, 0)) / noise;
        // SNR 10 gives about 90, as Peak_Stack_VaryNoise/10.5 does
        assertTrue("amplitude over noise " + snr, snr > 30 && snr < 300);
    }

    /** The plugin makes its dialog when made, so it is made, as ImageJ does, once the options are set. */
    private static void run(String options) {
        MacroRun.run(arg -> new SimForEvaluateRadiality_().run(arg), options);
    }

    /** Columns 3 and 4 of the reopened Points.xls, as the evaluations read them. */
    private static double[] truePosition(String run) throws Exception {
        ResultsTable rt = ResultsTable.open(new File(block, run + File.separator + "Points.xls").getPath());
        assertEquals(1, rt.size());
        return new double[] {rt.getColumn(3)[0], rt.getColumn(4)[0]};
    }

    /** Intensity centroid in nm above the image's minimum, pixel i spanning [i, i+1) x 100 nm. */
    private static double[] centroid(String run) {
        ImageProcessor ip = IJ.openImage(new File(block, run + File.separator + run + ".tif").getPath()).getProcessor();
        double min = ip.getStatistics().min, sum = 0, sx = 0, sy = 0;
        for (int j = 0; j < ip.getHeight(); j++) {
            for (int i = 0; i < ip.getWidth(); i++) {
                double v = ip.getf(i, j) - min;
                sum += v;
                sx += (i + 0.5) * v;
                sy += (j + 0.5) * v;
            }
        }
        return new double[] {sx / sum * 100, sy / sum * 100};
    }
}
