package renverix.java.tools.download;

import ij.IJ;
import ij.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import renverix.java.tools.utils.Path;

/**
 * Fetches RenveRix files from its download site and installs the runtime dependency jars into
 * ImageJ's plugins folder.
 */
public class InstallRenveRixDependencies {

    /** The download site the plugins name; the preference NJ.downloadSite replaces it. */
    public static final String SITE = "https://files.example/renverix/";

    /**
     * Downloads url into a temporary file, deleted when ImageJ exits. A url on the download site
     * is fetched from the site set in NJ.downloadSite instead, when set. With showProgress the
     * download's progress shows in ImageJ's progress bar. A failure is logged and thrown.
     */
    public static File download(String url, boolean showProgress) throws IOException {
        if (url.startsWith(SITE)) url = Prefs.get("NJ.downloadSite", SITE) + url.substring(SITE.length());
        try {
            URLConnection connection = new URL(url).openConnection();
            long size = connection.getContentLengthLong();
            File file = File.createTempFile("RenveRix", ".download");
            file.deleteOnExit();
            byte[] buffer = new byte[65536];
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; done += n) {
                    out.write(buffer, 0, n);
                    if (showProgress && size > 0) IJ.showProgress((double) done / size);
                }
            }
            if (showProgress) IJ.showProgress(1.0);
            return file;
        } catch (IOException e) {
            log("could not download " + url + ": " + e);
            throw e;
        }
    }

    /** Writes the message to the ImageJ log. */
    public static void log(String message) {
        IJ.log(message);
    }

    /**
     * Downloads each runtime dependency jar the build lists (as a path under the plugins folder)
     * from the download site and installs it there, where ImageJ's plugin class loader finds it:
     * when forced, or when it is missing or its CRC32 differs from the downloaded one.
     */
    public static void installDependencies(boolean force) throws IOException {
        String list;
        try (Scanner scanner = new Scanner(InstallRenveRixDependencies.class.getResourceAsStream("dependencies.txt"), "UTF-8")) {
            list = scanner.useDelimiter("\\A").next().trim();
        }
        int installed = 0;
        for (String jar: list.split(",")) {
            File downloaded = download(SITE + jar + "?dl=1", true);
            File current = new File(Path.pluginsDirectory, jar);
            if (force || !current.exists() || Path.getCRC32(downloaded) != Path.getCRC32(current)) {
                Path.copyFile(downloaded, current);
                log("installed " + jar);
                installed++;
            } else log(jar + " already at latest version...");
        }
        if (installed == 0) log("all RenveRix dependencies already at latest version...");
        else log("installed " + installed + " RenveRix dependencies... please restart afterward...");
    }
}
