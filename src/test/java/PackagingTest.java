/*
 * Checks the plugin's extension and its packaging tasks by running the copied example build, then
 * reading the files it leaves in its folder and in its own user.home. The first test prints
 * extension values from a line appended to the build script. The others open the produced jar, or
 * list the folders that the install and stage tasks copy the jar into.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-4: the extension, packagePlugin (and assemble), installPlugin and stageDevPlugin. */
class PackagingTest {
    @TempDir
    Path tmp;

    @Test
    void extensionDefaultsArchiveNameToProjectName() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        // orNull prints null for an unset hostVersion instead of failing; here -PhostVersion sets
        // it, which shows the extension reads that project property.
        build.appendToBuildScript("println \"pluginArchiveName=${jetwhalePlugin.pluginArchiveName.get()} hostVersion=${jetwhalePlugin.hostVersion.orNull}\"");
        // No task is named, so the build only configures the project, which is enough to run the
        // printed line.
        StandInBuild.Result result = build.run("-PhostVersion=1.0.0");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("pluginArchiveName=example hostVersion=1.0.0"), result.output());
    }

    @Test
    void assembleBuildsFatJarWithOwnEntriesWinning() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("assemble");
        assertEquals(0, result.exitCode(), result.output());
        try (ZipFile jar = new ZipFile(build.dir.resolve("build/libs/example-jetwhale-plugin.jar").toFile())) {
            assertTrue(jar.getEntry("jetwhale-plugin.properties") != null);
            assertTrue(jar.getEntry("com/example/greeting/message.txt") != null, "dependency unpacked");
            // The content must be the example project's own greeting text.
            assertEquals("Hello from the example plugin\n", new String(jar.getInputStream(jar.getEntry("greeting.txt")).readAllBytes()));
        }
    }

    @Test
    void installAndStageCopyTheJar() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("installPlugin", "stageDevPlugin");
        assertEquals(0, result.exitCode(), result.output());
        // The plugins folder under the build's user.home must hold exactly this jar and nothing
        // else.
        assertEquals(List.of("example-jetwhale-plugin.jar"), List.of(build.home.resolve(".jetwhale/plugins").toFile().list()));
        assertTrue(Files.isRegularFile(build.dir.resolve("build/jetwhale/devPlugins/example-jetwhale-plugin.jar")));
    }
}
