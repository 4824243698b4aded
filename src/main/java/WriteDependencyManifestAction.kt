/*
 * Writes each coordinate on its own line and overwrites the output file; a trailing newline is
 * always added, so an empty list yields a single newline.
 */
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

private class WriteDependencyManifestAction(
    private val outputFile: Provider<RegularFile>,
    private val coordinates: Provider<List<String>>,
) : Action<Task> {
    override fun execute(task: Task) {
        val output = outputFile.get().asFile
        output.writeText(coordinates.get().joinToString(separator = "\n", postfix = "\n"))
    }
}
