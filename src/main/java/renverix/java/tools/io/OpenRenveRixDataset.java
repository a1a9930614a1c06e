package renverix.java.tools.io;

import ij.ImageStack;

import java.io.IOException;

import renverix.java.tools.image.handeling.ImageConcatenator;
import renverix.java.tools.image.handeling.LateralJoinStackBlocks;
import renverix.java.tools.imagej.NJImagePlus;
import renverix.java.tools.io.zip.imageInBlocks.OpenImageFromBlocksInZip;

/**
 * Opens ".nji" datasets as images.
 */
public class OpenRenveRixDataset {

    /**
     * The dataset at path as an image titled with its file name without ".nji": its frames in
     * order with their labels, the blocks of each frame joined without their margins, Z block
     * after Z block.
     */
    public static NJImagePlus openRenveRixDataset(String path) throws IOException {
        OpenImageFromBlocksInZip blocks = new OpenImageFromBlocksInZip(path);
        ImageStack ims = new ImageStack(blocks.width, blocks.height);
        LateralJoinStackBlocks canvas = new LateralJoinStackBlocks(blocks.width, blocks.height);
        for (int zb = 0; zb <= blocks.maxZBlock; zb++) {
            for (int yb = 0; yb <= blocks.maxYBlock; yb++)
                for (int xb = 0; xb <= blocks.maxXBlock; xb++)
                    canvas.addBlock(blocks.getTBlockVirtualStack(zb, xb, yb, false), xb * blocks.blockWidth, yb * blocks.blockHeight);
            ImageConcatenator.concatenate(ims, canvas.getImageStack());
            canvas.clear();
        }
        return new NJImagePlus(blocks.getTitle(), ims, blocks);
    }
}
