/*
 * Builds the cached jar location under the home directory, e.g. version 1.0 with macos-arm64 gives
 * home/.jetwhale/dev-host/1.0/jetwhale-host-1.0-macos-arm64.jar.
 */
import java.io.File
import java.util.function.BiFunction

private object HostJarPathResolver : BiFunction<Pair<String, String>, String, File> {
    override fun apply(
        pair: Pair<String, String>,
        home: String,
    ): File {
        val (version, osArch) = pair
        return File(home, ".jetwhale/dev-host/$version/jetwhale-host-$version-$osArch.jar")
    }
}
