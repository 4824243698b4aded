import java.io.File
import java.util.concurrent.Callable

/**
 * Callable that resolves the JetWhale host jar [File]: a locally built jar if one was
 * given, otherwise the released jar for the configured host version.
 */
internal class HostJarResolver(
    private val owner: Com_kitakkun_jetwhale_host_gradle,
) : Callable<File> {

    /**
     * A local jar path overrides hostVersion; with neither set, resolution fails with setup
     * instructions.
     */
    override fun call(): File = when {
        owner.localHostJar.isPresent -> File(owner.localHostJar.get())
        owner.pluginExtension.hostVersion.isPresent -> owner.hostReleaseJar.get()
        else -> error("Set jetwhalePlugin.hostVersion to the released JetWhale host version, or pass -PjetwhaleHostJar=<path> to launch a locally built host uber jar.")
    }
}
