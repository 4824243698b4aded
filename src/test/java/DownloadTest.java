/*
 * Runs the example build against a local HTTPS ReleaseServer that serves a temporary releases
 * folder, then reads the jars the plugin leaves under the build's own user.home in
 * .jetwhale/host/<version>. buildServing points the build JVM's name lookup and trust store at
 * that server, and hostJar finds the one downloaded jar. Each test starts the server before the
 * runs that need it and stops it in a finally block, so port 443 is freed even when a run throws.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

/** Job 5: downloadJetWhaleHost against the release-server stand-in, with its cache, snapshot and failure branches. */
class DownloadTest {
    @TempDir
    Path tmp;

    /**
     * Only composes JAVA_OPTS for later runs. jdk.net.hosts.file makes the JDK resolve host names
     * from stubs/release-server/hosts instead of the system resolver. The trust store is the
     * server.p12 that ReleaseServer.start creates when it is missing, so that file only has to
     * exist by the time run is called.
     */
    private StandInBuild buildServing(Path releases) throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        build.javaOpts = "-Djdk.net.hosts.file=" + StandInBuild.TOP.resolve("stubs/release-server/hosts")
            + " -Djavax.net.ssl.trustStore=" + releases.resolve("server.p12") + " -Djavax.net.ssl.trustStorePassword=" + ReleaseServer.PASSWORD;
        return build;
    }

    private Path hostJar(StandInBuild build, String version) throws Exception {
        // Files.list looks only at the version folder itself, not its subfolders. Filtering on
        // .jar skips the .etag file kept beside the jar, and orElseThrow fails the test when no
        // jar was written.
        try (var jars = Files.list(build.home.resolve(".jetwhale/host/" + version))) {
            return jars.filter(jar -> jar.toString().endsWith(".jar")).findFirst().orElseThrow();
        }
    }

    @Test
    void runJetWhaleDownloadsReleaseThenKeepsItCached() throws Exception {
        Path releases = Files.createDirectories(tmp.resolve("releases"));
        // The plugin's packaged jar is served as release 1.0.0, so the downloaded copy can be
        // compared byte for byte and also launched.
        Files.copy(StandInBuild.TOP.resolve("target/jetwhale-host-gradle-plugin-jetwhale-host.jar"), releases.resolve("1.0.0.jar"));
        StandInBuild build = buildServing(releases);
        HttpsServer server = ReleaseServer.start(releases);
        StandInBuild.Result result;
        try {
            // JBR names the runtime folder to search. The server is stopped right after this run
            // because the second step must succeed without it.
            result = build.run("runJetWhale", "-PhostVersion=1.0.0", RunTasksTest.JBR);
        } finally {
            server.stop(0);
        }
        assertEquals(0, result.exitCode(), result.output());
        Path jar = hostJar(build, "1.0.0");
        // The file name carries the platform, for example jetwhale-host-linux-x64-1.0.0.jar; this
        // pattern accepts only linux with x64 or arm64.
        assertTrue(jar.getFileName().toString().matches("jetwhale-host-linux-(x64|arm64)-1\\.0\\.0\\.jar"), jar.toString());
        assertArrayEquals(Files.readAllBytes(releases.resolve("1.0.0.jar")), Files.readAllBytes(jar));
        assertTrue(result.output().contains("Launching host: " + jar), result.output());
        assertTrue(result.output().contains("JetWhale host stand-in started"), result.output());

        // With the server gone, a cached release must not be fetched again.
        result = build.run("downloadJetWhaleHost", "-PhostVersion=1.0.0");
        // Unchanged bytes confirm that the cached jar was neither deleted nor overwritten by the
        // offline run.
        assertEquals(0, result.exitCode(), result.output());
        assertArrayEquals(Files.readAllBytes(releases.resolve("1.0.0.jar")), Files.readAllBytes(jar));
    }

    @Test
    void snapshotFollowsServerEtagAndMissingVersionLeavesNoJar() throws Exception {
        Path releases = Files.createDirectories(tmp.resolve("releases"));
        // Plain text is enough because this test only downloads and never launches the jar; the
        // content is changed later to move the server's ETag.
        Files.writeString(releases.resolve("1.1.0-SNAPSHOT.jar"), "first build");
        StandInBuild build = buildServing(releases);
        HttpsServer server = ReleaseServer.start(releases);
        try {
            assertEquals(0, build.run("downloadJetWhaleHost", "-PhostVersion=1.1.0-SNAPSHOT").exitCode());
            Path jar = hostJar(build, "1.1.0-SNAPSHOT");
            // The plugin keeps the ETag it received as <jar>.etag; it is saved here to compare
            // after the served bytes change.
            String etag = Files.readString(Path.of(jar + ".etag"));
            // The bytes are the same, so ReleaseServer sends the same SHA-256 ETag and the plugin
            // reports its cache as current.
            StandInBuild.Result again = build.run("downloadJetWhaleHost", "-PhostVersion=1.1.0-SNAPSHOT");
            assertTrue(again.output().contains("JetWhale host 1.1.0-SNAPSHOT is up to date; using cached jar."), again.output());

            // New bytes give a new ETag, so the next run must download again, overwrite the jar
            // under the same name and rewrite the .etag file.
            Files.writeString(releases.resolve("1.1.0-SNAPSHOT.jar"), "second build");
            StandInBuild.Result changed = build.run("downloadJetWhaleHost", "-PhostVersion=1.1.0-SNAPSHOT");
            assertTrue(changed.output().contains("Downloading JetWhale host 1.1.0-SNAPSHOT"), changed.output());
            assertEquals("second build", Files.readString(jar));
            assertFalse(etag.equals(Files.readString(Path.of(jar + ".etag"))));

            // No 9.9.9.jar exists, so ReleaseServer answers 404. The build must exit with 1, and
            // the version folder must still exist (Files.list would throw otherwise) but be empty,
            // leaving no partial file.
            StandInBuild.Result missing = build.run("downloadJetWhaleHost", "-PhostVersion=9.9.9");
            assertEquals(1, missing.exitCode(), missing.output());
            try (var left = Files.list(build.home.resolve(".jetwhale/host/9.9.9"))) {
                assertEquals(0, left.count());
            }
        } finally {
            server.stop(0);
        }
    }
}
