/*
 * Runs the command-line entry end to end and checks the archive tools. One test launches
 * PlantEntry in a child JVM against a local server, drives two requests through it, and expects
 * the recorded apis on disk after byte 3 is written to its stdin. Another checks that the stdin
 * watcher ends up waiting when input ends without that byte. The last round-trips apis.properties
 * through an archive.
 */
package cn.fenverel.phone.plant.cli;

import static cn.fenverel.phone.plant.impl.DefaultPlantTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.fenverel.phone.plant.impl.DefaultPlantTest;
import cn.fenverel.phone.project.impl.ProjectArchiver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlantEntryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsEveryApiAndSavesThemOnByteThree() throws Exception {
        File config = tmp.newFile("shop.xml");
        File project = new File(tmp.getRoot(), "shop");
        // The warehouse folder does not exist yet; the child creates it when it saves.
        Files.writeString(config.toPath(), "<productLine name=\"shop\" project=\"" + project + "\" debug=\"false\"/>");
        HttpServer server = DefaultPlantTest.startServer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Uses the same java binary and classpath as the test, so the child sees the test classes
        // too.
        Process plant = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                PlantEntry.class.getName(), new File(tmp.getRoot(), "warehouse").getPath(), config.getPath()).start();
        try {
            // The first stdout line is the port announcement printed after startPlanting, so
            // "planting on port 53012" gives 53012.
            String line = new BufferedReader(new InputStreamReader(plant.getInputStream())).readLine();
            int port = Integer.parseInt(line.replace("planting on port ", ""));
            get(port, base + "/a?x=1", null);
            get(port, base + "/b", "k1");
            // Writing byte 3 to the child's stdin is expected to end it with exit code 0, and the
            // recorded apis are checked only after that.
            plant.getOutputStream().write(3);
            plant.getOutputStream().flush();
            assertEquals(0, plant.waitFor());
        } finally {
            plant.destroy();
            server.stop(0);
        }
        Properties apis = new Properties();
        apis.load(Files.newInputStream(new File(project, "apis.properties").toPath()));
        // The query of /a?x=1 is dropped from the key, and both the request without a dev key and
        // the one with k1 are recorded.
        assertEquals("text/plain", apis.getProperty("GET " + base + "/a"));
        assertEquals("text/plain", apis.getProperty("GET " + base + "/b"));
    }

    @Test
    public void stdinWatcherWaitsAtEndOfInput() throws Exception {
        InputStream stdin = System.in;
        // Stdin holds only byte 1 followed by end of input, and the watcher is expected to end up
        // WAITING rather than exit.
        System.setIn(new ByteArrayInputStream(new byte[] {1}));
        Thread watcher = new Thread(new StdinExitWatcher());
        // Runs as a daemon so that the still-waiting watcher cannot keep the test JVM alive.
        watcher.setDaemon(true);
        try {
            watcher.start();
            // Polls up to 50 times, 100 ms apart (about five seconds), for the watcher to reach
            // WAITING.
            for (int i = 0; i < 50 && watcher.getState() != Thread.State.WAITING; i++) {
                Thread.sleep(100);
            }
        } finally {
            // System.in is restored even if polling is interrupted.
            System.setIn(stdin);
        }
        assertEquals(Thread.State.WAITING, watcher.getState());
    }

    @Test
    public void importsTheExportedApisFromAnArchiveWithoutExtension() throws Exception {
        File project = tmp.newFolder("project");
        Files.writeString(new File(project, "apis.properties").toPath(), "GET\\ http\\://shop/a=text/html\n");
        // The archive has no extension, because the export and import go by path rather than by
        // file name.
        File archive = new File(tmp.getRoot(), "meta");
        ProjectArchiver.exportApis(project, archive);
        File output = new File(tmp.getRoot(), "output");
        PlantTool_IwaMetaInfo.importApiMetaInfo(archive.getPath(), output.getPath());
        assertEquals(Files.readString(new File(project, "apis.properties").toPath()), Files.readString(new File(output, "apis.properties").toPath()));

        File zip = new File(tmp.getRoot(), "meta.zip");
        Files.copy(archive.toPath(), zip.toPath());
        // The same bytes under a .zip name are expected to be rejected by PlantTool_IwaMetaInfo.
        assertThrows(Exception.class, () -> PlantTool_IwaMetaInfo.importApiMetaInfo(zip.getPath(), output.getPath()));
        // the export tool loads; its meta file name is empty, so it names the output folder itself
        assertThrows(UncheckedIOException.class, () -> PlantTool_Archive.exportApis(project.getPath(), output.getPath()));
    }
}
