package renverix.java.tools.image.handeling;

import ij.ImageStack;

/**
 * Takes parts out of image stacks.
 */
public class ExtractRois {

    /** Slices first..last (1-based, inclusive) of ims with their labels, sharing their pixels. */
    public static ImageStack extractTimePoint(ImageStack ims, int first, int last) {
        ImageStack part = new ImageStack(ims.getWidth(), ims.getHeight());
        for (int n = first; n <= last; n++) part.addSlice(ims.getSliceLabel(n), ims.getProcessor(n));
        return part;
    }
}
