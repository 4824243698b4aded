/*
 * Predicate satisfied only when a version is set and no local jar path is given, so the download
 * is skipped otherwise.
 */
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.specs.Spec

private class DownloadNeededSpec(
    private val versionProvider: Property<String>,
    private val localJarProvider: Provider<String>,
) : Spec<Task> {
    override fun isSatisfiedBy(task: Task): Boolean = versionProvider.isPresent && !localJarProvider.isPresent
}
