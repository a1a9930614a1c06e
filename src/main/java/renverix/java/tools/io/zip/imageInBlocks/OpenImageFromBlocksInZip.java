package renverix.java.tools.io.zip.imageInBlocks;

import ij.ImageStack;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renverix.java.tools.image.handeling.ImageConcatenator;

/**
 * Reads a block-partitioned ".nji" dataset. The zip holds TIFF entries named
 * "t&lt;T&gt;_z&lt;Z&gt;_x&lt;X&gt;_y&lt;Y&gt;.tif", each the frames of time block T of spatial block (Z, X, Y),
 * every frame the block plus its margins, and an optional "geometry.txt" with the keys width,
 * height, blockWidth, blockHeight, blockWidthMargin and blockHeightMargin. Block (x, y) covers
 * the pixels from x*blockWidth-blockWidthMargin (no margin in the first column) up to
 * (x+1)*blockWidth+blockWidthMargin, clipped to the image; rows likewise. Any other TIFF entry,
 * as written by SaveFileInZip, is a frame of block t0_z0_x0_y0, in the zip's order; missing keys
 * make a single block of the first entry's size without margins.
 */
public class OpenImageFromBlocksInZip {

    private static final Pattern BLOCK = Pattern.compile("t(\\d+)_z(\\d+)_x(\\d+)_y(\\d+)\\.tif");

    public final String path;
    public int width, height, blockWidth, blockHeight, blockWidthMargin, blockHeightMargin;
    public int maxTBlock, maxZBlock, maxXBlock, maxYBlock;
    /** Entry names of each spatial block "z_x_y", in time-block order. */
    private final Map<String, List<String>> blocks = new HashMap<>();

    public OpenImageFromBlocksInZip(String path) throws IOException {
        this.path = path;
        List<String> names = new ArrayList<>();
        Properties geometry = new Properties();
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().equals("geometry.txt")) geometry.load(zip.getInputStream(entry));
                else if (entry.getName().endsWith(".tif")) names.add(entry.getName());
            }
            ImageStack first = read(zip, names.get(0));
            width = get(geometry, "width", first.getWidth());
            height = get(geometry, "height", first.getHeight());
        }
        blockWidth = get(geometry, "blockWidth", width);
        blockHeight = get(geometry, "blockHeight", height);
        blockWidthMargin = get(geometry, "blockWidthMargin", 0);
        blockHeightMargin = get(geometry, "blockHeightMargin", 0);
        // a stable sort: the frames of one time block keep the zip's order
        names.sort(Comparator.comparingInt(name -> index(name)[0]));
        for (String name : names) {
            int[] i = index(name);
            maxTBlock = Math.max(maxTBlock, i[0]);
            maxZBlock = Math.max(maxZBlock, i[1]);
            maxXBlock = Math.max(maxXBlock, i[2]);
            maxYBlock = Math.max(maxYBlock, i[3]);
            blocks.computeIfAbsent(i[1] + "_" + i[2] + "_" + i[3], key -> new ArrayList<>()).add(name);
        }
    }

    /** The file name without ".nji". */
    public String getTitle() {
        return new File(path).getName().replaceFirst("\\.nji$", "");
    }

    /**
     * Every frame of spatial block (zb, xb, yb) across its time blocks, with slice labels; with
     * withMargins false each frame is cut down to the block proper.
     */
    public ImageStack getTBlockVirtualStack(int zb, int xb, int yb, boolean withMargins) {
        ImageStack ims = null;
        try (ZipFile zip = new ZipFile(path)) {
            for (String name : blocks.get(zb + "_" + xb + "_" + yb)) {
                ImageStack more = read(zip, name);
                if (ims == null) ims = more;
                else ImageConcatenator.concatenate(ims, more);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (withMargins) return ims;
        int x0 = xb == 0 ? 0 : blockWidthMargin, y0 = yb == 0 ? 0 : blockHeightMargin;
        return ims.crop(x0, y0, 0, Math.min(blockWidth, ims.getWidth() - x0), Math.min(blockHeight, ims.getHeight() - y0), ims.getSize());
    }

    private static ImageStack read(ZipFile zip, String name) throws IOException {
        return new Opener().openTiff(zip.getInputStream(zip.getEntry(name)), name).getStack();
    }

    /** The block indices t, z, x, y of an entry name; all 0 for a name of another form. */
    private static int[] index(String name) {
        Matcher m = BLOCK.matcher(name);
        if (!m.matches()) return new int[4];
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
    }

    private static int get(Properties geometry, String key, int byDefault) {
        return Integer.parseInt(geometry.getProperty(key, String.valueOf(byDefault)).trim());
    }
}
