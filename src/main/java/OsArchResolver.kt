/*
 * Normalizes an OS name and an architecture name into one os-arch key, throwing
 * IllegalStateException for anything it does not recognize.
 */
import java.util.function.BiFunction

/** Maps the host os/arch to JetWhale release asset key (e.g. `macos-arm64`). */
private object OsArchResolver : BiFunction<String, String, String> {
    override fun apply(osName: String, archName: String): String {
        val os = when {
            // Order matters: "Darwin" also contains "win", so the macOS test must come before the
            // Windows test.
            osName.contains("mac", ignoreCase = true) || osName.contains("darwin", ignoreCase = true) -> "macos"
            osName.contains("win", ignoreCase = true) -> "windows"
            // Reached only after the checks above, e.g. "Linux" matches through "nux".
            osName.contains("nux", ignoreCase = true) || osName.contains("nix", ignoreCase = true) -> "linux"
            else -> error("Unsupported OS for runJetWhale: $osName")
        }
        // Architectures must match exactly after lowercasing, e.g. "AMD64" becomes x64 while
        // "i386" fails.
        val arch = when (archName.lowercase()) {
            "aarch64", "arm64" -> "arm64"
            "amd64", "x86_64", "x64" -> "x64"
            else -> error("Unsupported architecture for runJetWhale: $archName")
        }
        return "$os-$arch"
    }
}
