import java.io.File

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.provider.Provider

/**
 * Action that validates the resolved JetWhale host jar file exists, is a regular file,
 * and is non-empty before the task executes.
 */
private class HostJarValidator(
    private val hostJarProvider: Provider<File>,
) : Action<Task> {

    override fun execute(task: Task) {
        val hostJar = hostJarProvider.get()
        // A zero-length file or a directory fails here with a clear message instead of at launch.
        check(hostJar.isFile && hostJar.length() > 0L) {
            "JetWhale host jar is missing, empty, or not a regular file: $hostJar"
        }
    }
}
