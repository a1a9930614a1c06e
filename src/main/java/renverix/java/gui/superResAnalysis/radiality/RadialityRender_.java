package renverix.java.gui.superResAnalysis.radiality;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.ZProjector;
import ij.process.ImageProcessor;

/**
 * Renders a "-RenveRixRadiality" dataset as the temporal average of each block, per time point
 * (or of all frames), and hands it on unfiltered.
 */
public class RadialityRender_ extends _BaseRadialityRender_ {

    @Override
    public void setupDialog() {
        renderName = "temporal average";
        gd = new NonBlockingGenericDialog("Render Radiality");
        gd.addCheckbox("Time-lapse", false);
        gd.addNumericField("Frames_per_time-point (0 - all)", 0, 0);
        gd.addCheckbox("Sliding_window", false);
        gd.addSlider("Preview_X_block", 0, nXBs - 1, 0);
        gd.addSlider("Preview_Y_block", 0, nYBs - 1, 0);
        gd.addSlider("Preview_Z_block", 0, nZBs - 1, 0);
    }

    @Override
    public boolean loadSettings() {
        doTimeLapse = gd.getNextBoolean();
        framesPerTimePoint = (int) gd.getNextNumber();
        useSlidingWindow = gd.getNextBoolean();
        XBPreview = (int) gd.getNextNumber();
        YBPreview = (int) gd.getNextNumber();
        ZBPreview = (int) gd.getNextNumber();
        if (!doTimeLapse || framesPerTimePoint <= 0) {
            // one group that holds all the frames, however many there are
            framesPerTimePoint = Integer.MAX_VALUE;
            useSlidingWindow = false;
        }
        return true;
    }

    /** The average over the group's frames of the block without its margins. */
    @Override
    protected ImageStack calculateBlockProjection(ImageStack imsTemporalBlock, int xMargin0, int xMargin1, int yMargin0, int yMargin1, int interiorWidth, int interiorHeight) {
        ImageProcessor ip = ZProjector.run(new ImagePlus("", imsTemporalBlock), "avg").getProcessor();
        ip.setRoi(xMargin0, yMargin0, interiorWidth, interiorHeight);
        ImageStack ims = new ImageStack(interiorWidth, interiorHeight);
        ims.addSlice("average", ip.crop());
        return ims;
    }

    @Override
    protected ImageStack filterProjection(ImageStack imsProjection) {
        return imsProjection;
    }
}
