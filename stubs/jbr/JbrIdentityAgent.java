// Part of the stubs/jbr stand-in for a JetBrains Runtime 21: a Java agent that gives the running
// JVM the identity written in the stand-in's release file, and the stand-in's folder as java.home.
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class JbrIdentityAgent {
    public static void premain(String home) throws IOException {
        Properties release = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(home, "release"))) {
            release.load(reader);
        }
        String version = release.getProperty("JAVA_VERSION").replace("\"", "");
        String vendor = release.getProperty("IMPLEMENTOR").replace("\"", "");
        System.setProperty("java.home", home);
        System.setProperty("java.version", version);
        System.setProperty("java.runtime.version", version);
        System.setProperty("java.vm.version", version);
        System.setProperty("java.specification.version", version.split("\\.")[0]);
        System.setProperty("java.vendor", vendor);
        System.setProperty("java.vm.vendor", vendor);
    }
}
