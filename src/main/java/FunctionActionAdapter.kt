/*
 * Forwards each execute call unchanged to the wrapped function, which supplies all the behavior.
 */
import org.gradle.api.Action

/** Adapts a Kotlin function `(T) -> Unit` to a Gradle [Action]. */
private class FunctionActionAdapter<T>(
    private val function: (T) -> Unit,
) : Action<T> {
    override fun execute(t: T) {
        function(t)
    }
}
