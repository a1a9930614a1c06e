package renverix.java.tools.io.zip;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ImageProcessor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a ".nji" dataset: a zip holding one TIFF entry per image, in the order they are added,
 * each keeping its slice label. The entries are named 000001.tif, 000002.tif and so on.
 */
public class SaveFileInZip {

    private final String path;
    private final ZipOutputStream zip;
    private int nImages = 0;

    /** Creates (or replaces) the zip at path; compress deflates the entries, else they are stored as they are. */
    public SaveFileInZip(String path, boolean compress) throws IOException {
        this.path = path;
        zip = new ZipOutputStream(new FileOutputStream(path));
        zip.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
    }

    /** Adds the image as the next TIFF entry, with label as its slice label. */
    public void addTiffImage(String label, ImageProcessor ip) throws IOException {
        ImageStack ims = new ImageStack(ip.getWidth(), ip.getHeight());
        ims.addSlice(label, ip);
        zip.putNextEntry(new ZipEntry(String.format("%06d.tif", ++nImages)));
        zip.write(new FileSaver(new ImagePlus(label, ims)).serialize());
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.close();
    }

    /** The path of the zip written. */
    public String getFilePathFirstZip() {
        return path;
    }
}
