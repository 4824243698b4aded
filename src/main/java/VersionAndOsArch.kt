/*
 * Pairs the version and the os-arch key, in that order, which is the order HostJarPathResolver
 * destructures.
 */
import java.util.function.BiFunction

private object VersionAndOsArch : BiFunction<String, String, Pair<String, String>> {
    override fun apply(
        version: String,
        osArch: String,
    ): Pair<String, String> = version to osArch
}
