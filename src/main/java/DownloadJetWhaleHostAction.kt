/*
 * Fetches the host jar for a version and OS/arch key into a cache file when the task runs. A
 * release version is downloaded once and reused whenever a non-empty jar exists. A snapshot is
 * first checked with a HEAD request against a stored ETag sidecar, and downloaded again when the
 * tag differs or is unknown. Each download goes to a temp file in the same directory before being
 * moved over the jar, so a failed transfer leaves any existing jar untouched.
 */
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider

internal class DownloadJetWhaleHostAction(
    private val jarProvider: Provider<File>,
    private val versionProvider: Property<String>,
    private val osArchProvider: Provider<String>,
) : Action<Task> {
    override fun execute(task: Task) {
        val jar = jarProvider.get()
        val version = versionProvider.get()
        val isSnapshot = version.endsWith("-SNAPSHOT")

        // An empty file counts as missing, so a zero-length jar is always downloaded again.
        val cached = jar.exists() && jar.length() > 0L
        if (!isSnapshot && cached) return

        jar.parentFile.mkdirs()
        val url = "https://jetwhale.example/releases/download/" +
            "$version/jetwhale-host-$version-${osArchProvider.get()}.jar"
        val etagFile = File(jar.parentFile, "${jar.name}.etag")

        // Snapshot: only re-download when the remote ETag differs from the cached one.
        if (isSnapshot && cached && etagFile.exists()) {
            // Any failure of the HEAD request becomes null, which falls through to a full download
            // instead of failing the build.
            val remoteEtag = runCatching {
                val head = open(url, "HEAD")
                try {
                    head.getHeaderField("ETag")
                } finally {
                    head.disconnect()
                }
            }.getOrNull()
            if (remoteEtag != null && remoteEtag == etagFile.readText()) {
                task.logger.lifecycle("JetWhale host $version is up to date; using cached jar.")
                return
            }
        }

        task.logger.lifecycle("Downloading JetWhale host $version from $url")
        val tmp = File.createTempFile("jetwhale-host-", ".jar", jar.parentFile)
        try {
            val connection = open(url, "GET")
            connection.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // The ETag is saved only after the move succeeds; when the server sends none, any
            // older ETag file stays as it is.
            connection.getHeaderField("ETag")?.let { etagFile.writeText(it) }
        } finally {
            // After a successful move the temp path no longer exists, so this delete only removes
            // leftovers from a failed download.
            tmp.delete()
        }
    }

    private fun open(url: String, method: String): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 60_000
        }
}
