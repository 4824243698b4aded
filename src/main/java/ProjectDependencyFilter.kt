import org.gradle.api.artifacts.component.ComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.specs.Spec

/**
 * A [Spec] that returns `true` for [ComponentIdentifier]s that belong to one of the
 * bundled Gradle projects listed in `bundledProjectPaths`.
 */
private class ProjectDependencyFilter(
    private val owner: Com_kitakkun_jetwhale_host_gradle,
) : Spec<ComponentIdentifier> {

    /**
     * External modules and other component kinds always fail; a project matches only on an exact
     * Gradle path.
     */
    override fun isSatisfiedBy(componentId: ComponentIdentifier): Boolean =
        componentId is ProjectComponentIdentifier && componentId.projectPath in owner.bundledProjectPaths
}
