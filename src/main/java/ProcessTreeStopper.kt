import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import org.gradle.api.Task

/**
 * Consumer that stops a [ProcessHandle] and its entire descendant process tree.
 *
 * Stops descendants first, then the process itself, waiting up to 3 seconds
 * before force-killing the tree if the process is still alive.
 */
private class ProcessTreeStopper(
    private val task: Task,
) : Consumer<ProcessHandle> {

    override fun accept(handle: ProcessHandle) {
        // Children are signalled first, because once the parent dies descendants() may no longer
        // reach them.
        handle.descendants().forEach(DestroyProcessConsumer)
        handle.destroy()
        // A timeout or interruption is swallowed; the liveness check below decides whether to
        // force.
        task.runCatching { handle.onExit().get(3, TimeUnit.SECONDS) }
        if (handle.isAlive) {
            handle.descendants().forEach(ForceDestroyProcessConsumer)
            handle.destroyForcibly()
        }
    }
}
