package renverix.java.tools.image.handeling;

import ij.ImageStack;

/**
 * A canvas stack of a fixed size that blocks are pasted into side by side, slice by slice.
 */
public class LateralJoinStackBlocks {

    private final int width, height;
    private ImageStack ims;

    public LateralJoinStackBlocks(int width, int height) {
        this.width = width;
        this.height = height;
        clear();
    }

    /**
     * Pastes slice n of the block into slice n of the canvas, its top-left corner at (x, y). The
     * canvas gains slices (blank, of the block's type) up to the block's slice count and takes
     * over the block's slice labels.
     */
    public void addBlock(ImageStack block, int x, int y) {
        for (int n = 1; n <= block.getSize(); n++) {
            if (n > ims.getSize()) ims.addSlice(null, block.getProcessor(n).createProcessor(width, height));
            ims.getProcessor(n).insert(block.getProcessor(n), x, y);
            ims.setSliceLabel(block.getSliceLabel(n), n);
        }
    }

    public ImageStack getImageStack() {
        return ims;
    }

    /** Starts a new, empty canvas; a stack handed out before stays as it is. */
    public void clear() {
        ims = new ImageStack(width, height);
    }
}
