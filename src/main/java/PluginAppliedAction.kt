/*
 * When the plugin is applied, lazily reconfigures the apiElements and runtimeElements
 * configurations so both publish the plugin's packaged artifact instead of their defaults.
 */
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.AppliedPlugin

private class PluginAppliedAction(
    private val project: Project,
    private val plugin: Com_kitakkun_jetwhale_host_gradle,
) : Action<AppliedPlugin> {
    override fun execute(
        appliedPlugin: AppliedPlugin,
    ) {
        listOf("apiElements", "runtimeElements").forEach { name ->
            project.configurations.named(name, NamedConfigurationAction(plugin))
        }
    }
}
