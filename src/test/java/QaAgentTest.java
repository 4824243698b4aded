/*
 * Runs runJetWhaleQaAgent in fresh copies of the example build and checks three things the agent
 * prints: the coordinate it was resolved as, the name of the jar it was loaded from, and its
 * argument list. The version comes from -PqaAgentVersion when that is given, otherwise from
 * -PhostVersion. With neither set, the task must fail before the agent starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: runJetWhaleQaAgent resolves the QA agent stand-in from the example's repositories and runs it. */
class QaAgentTest {
    @TempDir
    Path tmp;

    @Test
    void runsAgentOfHostVersion() throws Exception {
        StandInBuild.Result result = new StandInBuild(tmp).run("runJetWhaleQaAgent", "-PhostVersion=1.0.0");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("JetWhale QA agent: com.kitakkun.jetwhale:jetwhale-qa-agent:1.0.0"), result.output());
        // Only the end of the jar path is checked, because the folder it resolves into lies under
        // the temporary user.home.
        assertTrue(result.output().contains("/jetwhale-qa-agent-1.0.0.jar with arguments []"), result.output());
    }

    @Test
    void qaAgentVersionWinsAndArgumentsSplitOnSpaces() throws Exception {
        StandInBuild.Result result = new StandInBuild(tmp).run("runJetWhaleQaAgent", "-PhostVersion=1.0.0",
            "-PqaAgentVersion=1.1.0", "-PjetwhaleQaAgentArgs=--port 8123  --verbose");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("/jetwhale-qa-agent-1.1.0.jar with arguments [--port, 8123, --verbose]"), result.output());
    }

    @Test
    void failsWithoutAnyVersion() throws Exception {
        StandInBuild.Result result = new StandInBuild(tmp).run("runJetWhaleQaAgent");
        assertEquals(1, result.exitCode(), result.output());
        // The agent's own output must be absent.
        assertFalse(result.output().contains("QA agent stand-in"), result.output());
    }
}
