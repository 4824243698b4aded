/*
 * Stateless singleton action: setting the classifier to null makes the artifact publish under its
 * plain module coordinates.
 */
import org.gradle.api.Action
import org.gradle.api.artifacts.ConfigurablePublishArtifact

/** Publishes the artifact without a classifier. */
internal object ClearClassifierAction : Action<ConfigurablePublishArtifact> {
    override fun execute(artifact: ConfigurablePublishArtifact) {
        artifact.classifier = null
    }
}
