/*
 * Tests the radiality render plugin on a small synthetic dataset. dataset writes a zip of TIFF
 * blocks plus a geometry entry, and keeps each full frame in source. render runs the plugin with
 * macro options and reopens the render file it wrote. assertMean checks a render slice against the
 * pixel-wise mean of a run of source frames. dataset must run first in each test, since it sets
 * width, height and source, and every window is closed after each test.
 */
package renverix.java.gui.superResAnalysis.radiality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.process.FloatProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renverix.java.MacroRun;
import renverix.java.tools.io.OpenRenveRixDataset;

public class RadialityRenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final int FRAMES = 20;
    /**
     * Filled by dataset and read by assertMean; each stack slice gets a clone, so these arrays
     * stay exactly as generated.
     */
    private final float[][] source = new float[FRAMES][];
    private int width, height;

    /** Frames of distinct values, cut into blocks with margins and time blocks of 7 frames, as the README lays it out. */
    private String dataset(int width, int height, int blockWidth, int blockHeight, int margin) throws Exception {
        this.width = width;
        this.height = height;
        String path = new File(folder.getRoot(), "x-RenveRixRadiality.nji").getPath();
        ImageStack ims = new ImageStack(width, height);
        for (int t = 0; t < FRAMES; t++) {
            source[t] = new float[width * height];
            // Values fall in 0..100 and change with both pixel and frame; for example i=3, t=2
            // gives (21+52)%101=73.
            for (int i = 0; i < width * height; i++) source[t][i] = (i * 7 + t * t * 13) % 101;
            ims.addSlice("frame " + t, new FloatProcessor(width, height, source[t].clone()));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            zip.putNextEntry(new ZipEntry("geometry.txt"));
            zip.write(("width=" + width + "\nheight=" + height + "\nblockWidth=" + blockWidth + "\nblockHeight=" + blockHeight
                    + "\nblockWidthMargin=" + margin + "\nblockHeightMargin=" + margin + "\n").getBytes());
            // Time blocks of 7 frames: t runs 0, 1, 2, and the last block holds frames 14..19, so
            // Math.min gives it 6 frames.
            for (int t = 0; t * 7 < FRAMES; t++)
                for (int yb = 0; yb * blockHeight < height; yb++)
                    for (int xb = 0; xb * blockWidth < width; xb++) {
                        // Each block reaches margin pixels past its own edges, clipped to the
                        // image; with width 35, blockWidth 20, margin 3 and xb=1, x0=17 and
                        // x1=min(43,35)=35.
                        int x0 = Math.max(xb * blockWidth - margin, 0), y0 = Math.max(yb * blockHeight - margin, 0);
                        int x1 = Math.min((xb + 1) * blockWidth + margin, width), y1 = Math.min((yb + 1) * blockHeight + margin, height);
                        zip.putNextEntry(new ZipEntry("t" + t + "_z0_x" + xb + "_y" + yb + ".tif"));
                        ImageStack block = ims.crop(x0, y0, t * 7, x1 - x0, y1 - y0, Math.min(7, FRAMES - t * 7));
                        zip.write(new FileSaver(new ImagePlus("", block)).serialize());
                    }
        }
        return path;
    }

    /** Runs the render with the options and gives the render file reopened. */
    private ImagePlus render(String options) throws Exception {
        MacroRun.run(new RadialityRender_(), options);
        return OpenRenveRixDataset.openRenveRixDataset(new File(folder.getRoot(), "x-RenveRixRender.nji").getPath());
    }

    /** Slice n of the render holds, at every pixel, the mean of the source over frames first..last-1. */
    private void assertMean(ImagePlus render, int n, int first, int last) {
        // Slice numbers start at 1, as ImageStack's do.
        float[] pixels = (float[]) render.getStack().getPixels(n);
        for (int i = 0; i < width * height; i++) {
            double sum = 0;
            for (int t = first; t < last; t++) sum += source[t][i];
            // The tolerance allows for float rounding of the stored mean.
            assertEquals("slice " + n + " pixel " + i, sum / (last - first), pixels[i], 1e-4);
        }
    }

    @After
    public void closeImages() {
        WindowManager.closeAllWindows();
    }

    @Test
    public void renderIsWrittenReopenedAndPreviewsOneBlock() throws Exception {
        String path = dataset(40, 30, 20, 15, 4);
        ImagePlus render = render("open=[" + path + "] time-lapse frames_per_time-point=10 preview_x_block=1 preview_y_block=1");
        // 20 frames at 10 per time point give 2 slices.
        assertEquals(2, render.getStackSize());
        assertMean(render, 1, 0, 10);
        assertMean(render, 2, 10, 20);
        assertEquals("average z=0 t=1", render.getStack().getSliceLabel(2));
        assertNotNull(WindowManager.getImage("x-RenveRixRender"));
        ImagePlus preview = WindowManager.getImage("Preview - temporal average");
        // The preview is one block, 20x15, with no margins.
        assertEquals(20, preview.getWidth());
        assertEquals(15, preview.getHeight());
        // the dataset is open now: the sliding window gives one slice per frame
        assertEquals(FRAMES, render("time-lapse frames_per_time-point=10 sliding_window").getStackSize());
    }

    @Test
    public void marginsAreCutSoTheInteriorMatchesTheSourceAcrossSeams() throws Exception {
        // a narrower last column and row; one frame per group renders each frame as it is
        String path = dataset(35, 26, 20, 15, 3);
        // Slice 5 of the reopened dataset equals source frame 4, which checks the reader before
        // any render.
        assertMean(OpenRenveRixDataset.openRenveRixDataset(path), 5, 4, 5);
        ImagePlus render = render("open=[" + path + "] time-lapse frames_per_time-point=1");
        for (int t = 0; t < FRAMES; t++) assertMean(render, t + 1, t, t + 1);
    }

    @Test
    public void framesAreGroupedByTimePoint() throws Exception {
        String path = dataset(40, 30, 20, 15, 4);
        ImagePlus render = render("open=[" + path + "] time-lapse frames_per_time-point=7");
        // Groups of 7 split 20 frames into 7, 7 and 6, so 3 slices, the third averaging frames
        // 14..19.
        assertEquals(3, render.getStackSize());
        assertMean(render, 3, 14, 20);
        render = render("time-lapse frames_per_time-point=8 sliding_window");
        // The sliding window of 8 spans frames s-5 to s+2 for slice s, clipped to the stack: slice
        // 1 gives frames 0..3, slice 10 gives 5..12 and slice 20 gives 15..19.
        assertMean(render, 1, 0, 4);
        assertMean(render, 10, 5, 13);
        assertMean(render, 20, 15, 20);
        // no time-lapse, or 0 frames per time point: one group of all frames
        assertMean(render(""), 1, 0, FRAMES);
        render = render("time-lapse frames_per_time-point=0 sliding_window");
        // With 0 frames per time point, the sliding window still yields one slice.
        assertEquals(1, render.getStackSize());
        assertMean(render, 1, 0, FRAMES);
    }
}
