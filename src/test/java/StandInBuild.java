/*
 * Gives each test a fresh copy of the example project and a separate home folder inside the JUnit
 * temporary folder, then runs the stubs/gradle launcher there as a child process. A test makes one
 * instance, may set javaOpts or edit the scripts, and then calls run any number of times. All runs
 * share dir and home, so files cached by one run are seen by the next.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** A copy of example/ in a temporary folder, built by the stubs/gradle stand-in with its own user.home. */
final class StandInBuild {
    /**
     * The test JVM's working directory, which must be the repository top, since every stubs and
     * target path is resolved from it.
     */
    static final Path TOP = Path.of("").toAbsolutePath();

    final Path dir;
    final Path home;
    String javaOpts = "";

    StandInBuild(Path tmp) throws IOException {
        dir = tmp.resolve("example");
        home = tmp.resolve("home");
        Path example = TOP.resolve("example");
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk yields a folder before its contents, and Files.copy of a folder makes it
            // empty, so parents exist before their files. The first path is example itself, which
            // relativizes to "" and creates dir. example/build is skipped so that old outputs
            // never enter the copy.
            for (Path source : (Iterable<Path>) files.filter(path -> !path.startsWith(example.resolve("build")))::iterator) {
                Files.copy(source, dir.resolve(example.relativize(source).toString()));
            }
        }
        Files.createSymbolicLink(tmp.resolve("stubs"), TOP.resolve("stubs"));
        Files.createSymbolicLink(tmp.resolve("target"), TOP.resolve("target"));
    }

    /** Runs the stand-in with the arguments; returns its exit code and output. */
    Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(TOP.resolve("stubs/gradle/gradle").toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // This replaces any inherited JAVA_OPTS. Moving user.home to home keeps the plugin's
        // .jetwhale files inside the temporary folder.
        builder.environment().put("JAVA_OPTS", "-Duser.home=" + home + " " + javaOpts);
        Process process = builder.start();
        // The output is read to its end before waiting, so a full pipe cannot stall the child; the
        // read returns once the child closes its output.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor(2, TimeUnit.MINUTES);
        return new Result(process.exitValue(), output);
    }

    void appendToBuildScript(String text) throws IOException {
        Files.writeString(dir.resolve("build.gradle"), Files.readString(dir.resolve("build.gradle")) + "\n" + text + "\n");
    }

    record Result(int exitCode, String output) {
    }
}
