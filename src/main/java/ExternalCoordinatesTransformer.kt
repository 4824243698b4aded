/*
 * Turns resolved artifacts into sorted, de-duplicated group:module:version strings.
 */
import org.gradle.api.Transformer
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult

private object ExternalCoordinatesTransformer :
    Transformer<List<String>, Set<ResolvedArtifactResult>> {
    override fun transform(artifacts: Set<ResolvedArtifactResult>): List<String> =
        artifacts
            .mapNotNull { it.id.componentIdentifier as? ModuleComponentIdentifier }
            .map { "${it.group}:${it.module}:${it.version}" }
            .distinct()
            .sorted()
}
