import java.util.function.Consumer

/**
 * Consumer that calls [ProcessHandle.destroyForcibly] on the given handle.
 */
internal object ForceDestroyProcessConsumer : Consumer<ProcessHandle> {

    override fun accept(handle: ProcessHandle) {
        // Does not wait either, so the process may still be alive right after this.
        handle.destroyForcibly()
    }
}
