import java.util.function.Predicate

/**
 * Predicate that returns `true` if the given [ProcessHandle] has a parent
 * whose PID matches the current JVM process.
 */
private object HasCurrentProcessParentPredicate : Predicate<ProcessHandle> {

    /**
     * A parent that is unknown or no longer available gives an empty Optional, hence false.
     */
    override fun test(handle: ProcessHandle): Boolean =
        handle.parent().map(IsCurrentProcessFunction).orElse(false)
}
