package renverix.java.tools.utils;

import ij.IJ;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;

/**
 * Files and folders of the ImageJ installation the plugins run in.
 */
public class Path {

    /** ImageJ's plugins folder; the ImageJ folder is the one that holds it. */
    public static String pluginsDirectory = IJ.getDirectory("plugins");

    /** The file of that name anywhere under the ImageJ folder, null when there is none. */
    public static File searchImageJForFile(String name) {
        return searchFile(new File(pluginsDirectory).getParentFile(), name);
    }

    private static File searchFile(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f: files) {
            if (f.isFile() && f.getName().equals(name)) return f;
        }
        for (File f: files) {
            File found = f.isDirectory() ? searchFile(f, name) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The CRC32 checksum of the file's content. */
    public static long getCRC32(File file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) crc.update(buffer, 0, n);
        }
        return crc.getValue();
    }

    /**
     * Copies source to destination, creating its folder. An existing destination is replaced by a
     * new file, so a jar that ImageJ holds open keeps its old content until ImageJ restarts.
     */
    public static void copyFile(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
