import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Action which stops the process whose PID is stored in the file at [pidFileProvider],
 * then deletes that file.
 */
class StopHotStagingAction(private val pidFileProvider: Provider<RegularFile>) : Action<Task> {

    override fun execute(task: Task) {
        val pidFile = pidFileProvider.get().asFile
        if (!pidFile.exists()) {
            return
        }
        // Non-numeric content or a PID with no live process is skipped.
        pidFile.readText()
            .trim()
            .toLongOrNull()
            ?.let { pid ->
                ProcessHandle
                    .of(pid)
                    .filter { handle -> handle.isAlive }
                    .ifPresent { handle ->
                        task.logger.lifecycle("Stopping process ${handle.pid()}")
                        handle.destroy()
                    }
            }
        // Deleted even when nothing was stopped, so a stale PID is not read again.
        pidFile.delete()
    }
}
