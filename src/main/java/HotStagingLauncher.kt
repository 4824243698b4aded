/*
 * Starts a continuous child Gradle build, records its PID, and streams its output on a background
 * thread. A missing wrapper only logs a warning, so no process starts and no PID file is written.
 */
import java.io.File

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Action that launches a child Gradle process running
 * `<stageTaskPath> -t --console=plain` so that source edits are automatically
 * re-staged during a hot-reload session. The child's PID is written to the PID file.
 */
internal class HotStagingLauncher(
    private val osNameProvider: Provider<String>,
    private val rootProjectDir: File,
    private val stageTaskPath: String,
    private val pidFileProvider: Provider<RegularFile>,
) : Action<Task> {

    override fun execute(task: Task) {
        // An unset OS name becomes "", so it counts as non-Windows.
        val isWindows = osNameProvider.getOrElse("").startsWith("Windows", ignoreCase = true)
        val gradlew = File(rootProjectDir, if (isWindows) "gradlew.bat" else "gradlew")
        if (!gradlew.exists()) {
            task.logger.warn("JetWhale: Gradle wrapper not found at $gradlew; not auto-re-staging. Run `./gradlew $stageTaskPath -t` in another terminal to hot-reload code changes.")
            return
        }
        val command = buildList {
            // On Windows the batch wrapper runs through cmd /c, giving for example: cmd /c
            // <abs>\gradlew.bat <stageTaskPath> -t --console=plain.
            if (isWindows) addAll(listOf("cmd", "/c"))
            add(gradlew.absolutePath)
            addAll(listOf(stageTaskPath, "-t", "--console=plain"))
        }
        task.logger.lifecycle("JetWhale: continuously re-staging the plugin on source changes (${command.joinToString(" ")}).")
        // Merging stderr into stdout lets one forwarder drain a single stream, so the child cannot
        // block on a full, unread error pipe.
        val process = ProcessBuilder(command)
            .directory(rootProjectDir)
            .redirectErrorStream(true)
            .start()
        pidFileProvider.get().asFile.run {
            // mkdirs creates any missing parent directories before the PID is written.
            parentFile.mkdirs()
            writeText(process.pid().toString())
        }
        Thread(
            HotStagingOutputForwarder(process, task.logger),
            "jetwhale-hot-staging-watcher",
        ).apply {
            // The thread is a daemon, so it never keeps this JVM alive. It ends when the child's
            // output stream closes.
            isDaemon = true
        }.start()
    }
}
