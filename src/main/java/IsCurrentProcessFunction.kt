import java.util.function.Function

/**
 * Function that returns `true` if the given [ProcessHandle] refers to the current
 * JVM process.
 */
internal object IsCurrentProcessFunction : Function<ProcessHandle, Boolean> {

    /**
     * Returns a boxed Boolean so it can map an Optional parent.
     */
    override fun apply(handle: ProcessHandle): Boolean =
        handle.pid() == ProcessHandle.current().pid()
}
