package renverix.java.tools.image.handeling;

import ij.ImageStack;

/**
 * Joins image stacks one after the other.
 */
public class ImageConcatenator {

    /** Appends the slices of more, with their labels, to the end of into. */
    public static void concatenate(ImageStack into, ImageStack more) {
        for (int n = 1; n <= more.getSize(); n++) into.addSlice(more.getSliceLabel(n), more.getProcessor(n));
    }
}
