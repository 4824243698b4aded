import org.gradle.api.logging.Logger

/**
 * Runnable that reads lines from the child Gradle process's combined stdout/stderr
 * and forwards them to the watcher task's logger, prefixed with `[stageDevPlugin]`.
 */
internal class HotStagingOutputForwarder(
    private val process: Process,
    private val watcherLogger: Logger,
) : Runnable {

    override fun run() {
        // Blocks until the child closes its output; useLines closes the reader when the stream
        // ends.
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { watcherLogger.lifecycle("[stageDevPlugin] $it") }
        }
    }
}
