/*
 * Runs the Maven-plugin tasks of the example build and reads back what they write: the text
 * manifest under build/jetwhale, the jar under build/libs and the publication under build/repo.
 * The expected manifest holds one group:artifact:version per line, with no trailing newline. It
 * lists the external greeting module and the api project by its published coordinate, while the
 * lib project shows up only as its own files inside the jar. The last test edits two build scripts
 * first, to check which publication names a project and when a project is bundled instead.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10-12: the dependency manifest, packageMavenPlugin and the jvm publication, over the example's lib and api. */
class MavenPluginTest {
    @TempDir
    Path tmp;

    @Test
    void manifestListsExternalModuleAndPublishedProject() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("generatePluginDependencyManifest");
        assertEquals(0, result.exitCode(), result.output());
        // Comparing the whole file fixes both the order, with the external module first, and the
        // absence of a trailing newline.
        assertEquals("com.example:greeting:1.0\ncom.example.jetwhale:example-api:1.0.0",
            Files.readString(build.dir.resolve("build/jetwhale/dependencies.txt")));
    }

    @Test
    void mavenPluginJarBundlesOnlyUnpublishedProject() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("packageMavenPlugin");
        assertEquals(0, result.exitCode(), result.output());
        // The entries prove the split: lib's file and the manifest are inside the jar, while api's
        // file and the greeting dependency's file stay out because both are listed in the manifest
        // instead.
        try (ZipFile jar = new ZipFile(build.dir.resolve("build/libs/example-jetwhale-maven-plugin.jar").toFile())) {
            assertNotNull(jar.getEntry("jetwhale-plugin.properties"));
            assertNotNull(jar.getEntry("lib.txt"));
            assertNotNull(jar.getEntry("META-INF/dependencies.txt"));
            assertNull(jar.getEntry("api.txt"));
            assertNull(jar.getEntry("com/example/greeting/message.txt"));
        }
    }

    @Test
    void publishWritesJarAndPomOfJvmPublication() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        StandInBuild.Result result = build.run("publish");
        assertEquals(0, result.exitCode(), result.output());
        // Maven repository layout: the group com.example.jetwhale becomes folders, followed by the
        // artifact example and the version 1.0.0.
        Path published = build.dir.resolve("build/repo/com/example/jetwhale/example/1.0.0");
        // The jar is attached with the classifier jetwhale-maven-plugin and must carry the
        // dependency manifest.
        try (ZipFile jar = new ZipFile(published.resolve("example-1.0.0-jetwhale-maven-plugin.jar").toFile())) {
            assertNotNull(jar.getEntry("META-INF/dependencies.txt"));
        }
        String pom = Files.readString(published.resolve("example-1.0.0.pom"));
        // Both the name and the description are derived from the project name example.
        assertTrue(pom.contains("<name>example</name>") && pom.contains("<description>JetWhale plugin: example</description>"), pom);
    }

    @Test
    void jvmPublicationIsPreferredAndProjectWithoutOneIsBundled() throws Exception {
        StandInBuild build = new StandInBuild(tmp);
        // api gains a second publication with other coordinates; the manifest must still name
        // example-api, so the added publication is never the one chosen.
        Files.writeString(build.dir.resolve("api/build.gradle"), Files.readString(build.dir.resolve("api/build.gradle"))
            + "publishing.publications.create('other', MavenPublication) { groupId = 'com.example'; artifactId = 'other'; version = '9' }\n");
        // lib gets two publications named first and second. It must still stay out of the manifest
        // and be bundled as lib.txt, so having publications alone does not list a project.
        Files.writeString(build.dir.resolve("lib/build.gradle"), Files.readString(build.dir.resolve("lib/build.gradle"))
            + "apply plugin: 'maven-publish'\n"
            + "publishing.publications { first(MavenPublication) { artifactId = 'first' }\n second(MavenPublication) { artifactId = 'second' } }\n");
        StandInBuild.Result result = build.run("packageMavenPlugin");
        assertEquals(0, result.exitCode(), result.output());
        try (ZipFile jar = new ZipFile(build.dir.resolve("build/libs/example-jetwhale-maven-plugin.jar").toFile())) {
            assertEquals("com.example:greeting:1.0\ncom.example.jetwhale:example-api:1.0.0",
                new String(jar.getInputStream(jar.getEntry("META-INF/dependencies.txt")).readAllBytes()));
            assertNotNull(jar.getEntry("lib.txt"));
        }
    }
}
