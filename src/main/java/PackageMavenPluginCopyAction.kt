import org.gradle.api.Action
import org.gradle.api.file.CopySpec

/**
 * Action that places the copied files under `META-INF/jetwhale`.
 */
private object PackageMavenPluginCopyAction : Action<CopySpec> {

    override fun execute(spec: CopySpec) {
        // The path is relative to the enclosing copy destination, not an absolute location.
        spec.into("META-INF/jetwhale")
    }
}
