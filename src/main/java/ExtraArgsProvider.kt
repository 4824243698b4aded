/*
 * Supplies extra arguments from an optional string split on spaces; absent or blank input yields
 * no arguments.
 */
import org.gradle.api.provider.Provider
import org.gradle.process.CommandLineArgumentProvider

private class ExtraArgsProvider(
    private val extraArgs: Provider<String>,
) : CommandLineArgumentProvider {
    override fun asArguments(): Iterable<String> = extraArgs.getOrElse("")
        .split(" ")
        .filter(String::isNotBlank)
}
