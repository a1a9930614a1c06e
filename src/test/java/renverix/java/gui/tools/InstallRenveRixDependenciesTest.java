/*
 * Tests the dependency installer against a local HTTP server that serves a temporary site folder.
 * Before each test, the plugins folder is redirected into a temporary folder, and the
 * download-site pref points at the server. Each served file holds its own name, so installed bytes
 * show which file arrived. Last-modified times of 0 mark files the installer did not rewrite.
 */
package renverix.java.gui.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ij.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renverix.java.MacroRun;
import renverix.java.tools.download.InstallRenveRixDependencies;
import renverix.java.tools.utils.Path;

public class InstallRenveRixDependenciesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File site, plugins;
    private final List<String> files = new ArrayList<>();

    /** A download site on 127.0.0.1 serving a folder with the experimental jar and the dependency jars the build lists. */
    @Before
    public void startSite() throws Exception {
        site = tmp.newFolder("site");
        plugins = new File(tmp.newFolder("ImageJ"), "plugins");
        // The plugins folder is redirected so installing never touches a real ImageJ.
        Path.pluginsDirectory = plugins.getPath();
        files.add("FIJI_RenveRix.jar");
        // The resource's first token is a comma-separated list of dependency jar names.
        try (Scanner s = new Scanner(InstallRenveRixDependencies.class.getResourceAsStream("dependencies.txt"), "UTF-8")) {
            for (String jar: s.next().split(",")) files.add(jar);
        }
        for (String name: files) serve(name, name);
        // Port 0 lets the system pick a free port, read back when the site pref is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved inside the site folder; any missing file gets a 404
            // with no body (length -1).
            File file = new File(site, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Prefs.set("NJ.downloadSite", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    private void serve(String name, String content) throws Exception {
        // The experimental jar is served as FIJI_RenveRix_Experimental.jar but checked in plugins
        // under FIJI_RenveRix.jar.
        File file = new File(site, name.equals("FIJI_RenveRix.jar") ? "FIJI_RenveRix_Experimental.jar" : name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private String run(String options) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Installer messages are printed to standard output, so they are captured and returned for
        // the tests to search.
        System.setOut(new PrintStream(out, true));
        try {
            MacroRun.run(new InstallRenveRixDependencies_(), options);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void experimentalJarAndDependenciesAreInstalledAndAFailureIsLogged() throws Exception {
        // At least one dependency is needed for the loop to test more than the experimental jar.
        assertTrue(files.size() > 1);
        run("also");
        for (String name: files) {
            assertArrayEquals(name, name.getBytes("UTF-8"), Files.readAllBytes(new File(plugins, name).toPath()));
        }
        // The stored CRC32 of the installed experimental jar is what later runs compare against.
        assertEquals(String.valueOf(Path.getCRC32(new File(plugins, "FIJI_RenveRix.jar"))), Prefs.get("NJ.experimentalCRC32", ""));
        assertTrue(Prefs.get("NJ.useExperimental", false));

        // With the server down, every download fails, and the installer must report this instead
        // of throwing.
        server.stop(0);
        assertTrue(run("also").contains("could not download"));
    }

    @Test
    public void unchangedFilesAreOnlyReinstalledWhenForced() throws Exception {
        run("also");
        // A time of 0 marks each file, so any file the installer rewrites shows a new time.
        for (String name: files) new File(plugins, name).setLastModified(0);
        // Only the first dependency changes on the site, so it alone should be reinstalled.
        serve(files.get(1), "changed");
        assertTrue(run("also").contains("RenveRix experimental already at latest version"));
        for (String name: files) {
            assertEquals(name, name.equals(files.get(1)), new File(plugins, name).lastModified() != 0);
        }
        assertTrue(run("also").contains("all RenveRix dependencies already at latest version"));

        for (String name: files) new File(plugins, name).setLastModified(0);
        // "force" reinstalls every file, changed or not.
        run("force also");
        for (String name: files) assertNotEquals(name, 0, new File(plugins, name).lastModified());
    }
}
