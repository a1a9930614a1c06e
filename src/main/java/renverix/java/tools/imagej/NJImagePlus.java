/*
 * Pairs an image built from a block-partitioned dataset with the reader it came from, so the
 * dataset's blocks can be read again later, with or without their margins.
 */
package renverix.java.tools.imagej;

import ij.ImagePlus;
import ij.ImageStack;

import renverix.java.tools.io.zip.imageInBlocks.OpenImageFromBlocksInZip;

/**
 * An image opened from a ".nji" dataset, keeping the dataset's block reader.
 */
public class NJImagePlus extends ImagePlus {

    private final OpenImageFromBlocksInZip openImageFromBlocksInZip;

    public NJImagePlus(String title, ImageStack ims, OpenImageFromBlocksInZip openImageFromBlocksInZip) {
        super(title, ims);
        this.openImageFromBlocksInZip = openImageFromBlocksInZip;
    }

    /**
     * In OpenRenveRixDataset this is the same reader whose blocks were joined into this image's
     * stack.
     */
    public OpenImageFromBlocksInZip getOpenImageFromBlocksInZip() {
        return openImageFromBlocksInZip;
    }
}
