package renverix.java.tools.array;

import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Converts between ImageJ stacks and float arrays holding the frames back to back, frame t
 * starting at t*width*height.
 */
public class ImageStackToFromArray {

    /** All slices of the stack, back to back, as floats. */
    public static float[] ImageStackToFloatArray(ImageStack ims) {
        return ImageStackToFloatArray(ims, 0, ims.getWidth() - 1, 0, ims.getHeight() - 1, 1, ims.getSize());
    }

    /**
     * The region xStart..xEnd, yStart..yEnd (inclusive pixel bounds) of slices tStart..tEnd
     * (1-based, inclusive), back to back.
     */
    public static float[] ImageStackToFloatArray(ImageStack ims, int xStart, int xEnd, int yStart, int yEnd, int tStart, int tEnd) {
        int w = xEnd - xStart + 1;
        int h = yEnd - yStart + 1;
        float[] data = new float[w * h * (tEnd - tStart + 1)];
        int i = 0;
        for (int t = tStart; t <= tEnd; t++) {
            ImageProcessor ip = ims.getProcessor(t);
            for (int y = yStart; y <= yEnd; y++)
                for (int x = xStart; x <= xEnd; x++)
                    data[i++] = ip.getf(x, y);
        }
        return data;
    }

    /** One float slice for every width*height values of data. */
    public static ImageStack ImageStackFromFloatArray(float[] data, int width, int height) {
        ImageStack ims = new ImageStack(width, height);
        int wh = width * height;
        for (int t = 0; t < data.length / wh; t++) {
            float[] pixels = new float[wh];
            System.arraycopy(data, t * wh, pixels, 0, wh);
            ims.addSlice(new FloatProcessor(width, height, pixels));
        }
        return ims;
    }
}
