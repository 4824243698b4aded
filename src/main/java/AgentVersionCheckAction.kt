/*
 * Fails the task before its work runs when no agent version is configured, throwing
 * IllegalStateException; the message is built only on failure.
 */
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.provider.Provider

private class AgentVersionCheckAction(private val agentVersion: Provider<String>) : Action<Task> {
    override fun execute(task: Task) {
        check(agentVersion.isPresent) {
            "Set jetwhalePlugin.hostVersion (or jetwhalePlugin.qaAgentVersion) so the matching JetWhale QA agent can be resolved."
        }
    }
}
