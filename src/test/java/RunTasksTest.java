/*
 * Runs the example's launch tasks with a prebuilt host jar from target and the runtime folder in
 * stubs/jbr, then reads the report the host prints: its dev plugins folder and files, its sandbox
 * folder and its JVM flags. HOST_JAR and JBR are shared -P arguments that DownloadTest also uses.
 * The hot-reload tests follow build/jetwhale/hot-staging.pid, the file that records the watcher's
 * process id, through start, stop and cleanup.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6-8: runJetWhale, runJetWhaleHot and stopHotStaging, with the host and JBR stand-ins. */
class RunTasksTest {
    /**
     * Passing a jar directly makes runJetWhale skip downloadJetWhaleHost, as the first test
     * checks.
     */
    static final String HOST_JAR = "-PjetwhaleHostJar=" + StandInBuild.TOP.resolve("target/jetwhale-host-gradle-plugin-jetwhale-host.jar");
    /**
     * Names the stubs/jbr folder as an extra Java installation for Gradle to search.
     */
    static final String JBR = "-Porg.gradle.java.installations.paths=" + StandInBuild.TOP.resolve("stubs/jbr");

    @TempDir
    Path tmp;

    @Test
    void runJetWhaleLaunchesLocalHostWithStagedPlugin() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("runJetWhale", HOST_JAR, JBR);
        assertEquals(0, result.exitCode(), result.output());
        String output = result.output();
        assertTrue(output.contains("downloadJetWhaleHost SKIPPED"), output);
        assertTrue(output.contains("Launching host: "), output);
        assertTrue(output.contains("jetwhale.devPluginsDir=" + build.dir.resolve("build/jetwhale/devPlugins") + " holds [example-jetwhale-plugin.jar]"), output);
        assertTrue(output.contains("jetwhale.sandboxDir=" + build.dir.resolve("build/jetwhale-sandbox")), output);
        // A plain run must not pass the enhanced class redefinition flag; only runJetWhaleHot adds
        // it.
        assertFalse(output.contains("AllowEnhancedClassRedefinition"), output);
    }

    @Test
    void runJetWhaleWithoutHostFailsWithSetupMessage() throws Exception {
        StandInBuild.Result result = new StandInBuild(tmp).run("runJetWhale", JBR);
        assertEquals(1, result.exitCode(), result.output());
        // Neither hostVersion nor a host jar is given, so the build must stop with this setup
        // message and launch nothing.
        assertTrue(result.output().contains("Set jetwhalePlugin.hostVersion to the released JetWhale host version, or pass -PjetwhaleHostJar=<path>"), result.output());
        assertFalse(result.output().contains("JetWhale host stand-in started"), result.output());
    }

    @Test
    void runJetWhaleHotStartsWatcherOnJbrAndStopsIt() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("runJetWhaleHot", HOST_JAR, JBR);
        assertEquals(0, result.exitCode(), result.output());
        String output = result.output();
        // The watcher is the project's gradlew running stageDevPlugin in continuous mode; its
        // output lines carry the task name as a prefix.
        assertTrue(output.contains("[stageDevPlugin] gradlew stand-in: gradle :stageDevPlugin -t --console=plain"), output);
        assertTrue(output.contains("-XX:+AllowEnhancedClassRedefinition"), output);
        // The plugin prints the watcher's pid when stopping it. The test waits for that process to
        // exit, so no watcher outlives the test, then checks that the pid file is gone.
        Matcher stopped = Pattern.compile("Stopping process (\\d+)").matcher(output);
        assertTrue(stopped.find(), output);
        ProcessHandle.of(Long.parseLong(stopped.group(1))).ifPresent(watcher -> watcher.onExit().join());
        assertFalse(Files.exists(build.dir.resolve("build/jetwhale/hot-staging.pid")));
    }

    @Test
    void stopHotStagingStopsLiveProcessAndDeletesAnyPidFile() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        Path pidFile = build.dir.resolve("build/jetwhale/hot-staging.pid");
        Files.createDirectories(pidFile.getParent());
        // A live process whose pid is written with a trailing newline; stopHotStaging must end it
        // within ten seconds and delete the file.
        Process sleeper = new ProcessBuilder("sleep", "120").start();
        Files.writeString(pidFile, sleeper.pid() + "\n");
        assertEquals(0, build.run("stopHotStaging").exitCode());
        assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
        assertFalse(Files.exists(pidFile));

        // A pid file that does not hold a number must not fail the task, and must still be
        // deleted.
        Files.writeString(pidFile, "not a pid");
        assertEquals(0, build.run("stopHotStaging").exitCode());
        assertFalse(Files.exists(pidFile));
    }

    @Test
    void runJetWhaleHotWithoutWrapperWarnsAndLaunches() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        // Without gradlew the watcher cannot start; the run must only warn and still launch the
        // host.
        Files.delete(build.dir.resolve("gradlew"));
        StandInBuild.Result result = build.run("runJetWhaleHot", HOST_JAR, JBR);
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("JetWhale: Gradle wrapper not found at"), result.output());
        assertTrue(result.output().contains("JetWhale host stand-in started"), result.output());
    }
}
