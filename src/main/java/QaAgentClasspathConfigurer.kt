import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration

/**
 * Action that marks the JetWhale QA agent classpath as resolvable but not
 * consumable.
 */
private object QaAgentClasspathConfigurer : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        // The configuration is only resolved for its files; other projects cannot select it as a
        // variant.
        configuration.isCanBeConsumed = false
        configuration.isCanBeResolved = true
    }
}
