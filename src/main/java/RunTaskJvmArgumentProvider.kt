import org.gradle.api.provider.Provider
import org.gradle.process.CommandLineArgumentProvider

/**
 * Argument provider for the run task that computes the dynamic JVM arguments
 * required to launch the JetWhale host, such as the development plugins and sandbox
 * data directories, macOS dock name, and hot-reload class-redefinition flag.
 */
private class RunTaskJvmArgumentProvider(
    private val devDirProvider: Provider<String>,
    private val sandboxDirProvider: Provider<String>,
    private val osName: Provider<String>,
    private val hot: Boolean,
) : CommandLineArgumentProvider {

    /**
     * Providers are read when arguments are requested, so values set late in configuration still
     * apply.
     */
    override fun asArguments(): Iterable<String> = buildList {
        add("-Djetwhale.devPluginsDir=${devDirProvider.get()}")
        add("-Djetwhale.appDataDir=${sandboxDirProvider.get()}")
        // A missing os.name adds no dock flag, because other JVMs refuse -Xdock.
        if (osName.getOrElse("").contains("mac", ignoreCase = true)) {
            add("-Xdock:name=JetWhale")
        }
        // The JDK blocks a JVM from attaching to itself by default.
        add("-Djdk.attach.allowAttachSelf=true")
        if (hot) {
            add("-XX:+AllowEnhancedClassRedefinition")
        }
    }
}
