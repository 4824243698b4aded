/*
 * Replaces all outgoing artifacts of a configuration with the plugin's packageMavenPlugin output,
 * published without a classifier; clearing first leaves that as the only artifact.
 */
import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration

internal class NamedConfigurationAction(
    private val plugin: Com_kitakkun_jetwhale_host_gradle,
) : Action<Configuration> {
    override fun execute(configuration: Configuration) {
        configuration.outgoing.artifacts.clear()
        configuration.outgoing.artifact(
            plugin.packageMavenPlugin,
            ClearClassifierAction,
        )
    }
}
