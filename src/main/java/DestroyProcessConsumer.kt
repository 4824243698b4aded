import java.util.function.Consumer

/**
 * Consumer that calls [ProcessHandle.destroy] on the given handle.
 */
internal object DestroyProcessConsumer : Consumer<ProcessHandle> {

    override fun accept(handle: ProcessHandle) {
        // Only asks the process to end and does not wait for it to exit.
        handle.destroy()
    }
}
