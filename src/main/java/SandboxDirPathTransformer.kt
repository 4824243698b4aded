import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/**
 * Transformer that converts the application data [Directory] into its absolute path [String].
 */
private object SandboxDirPathTransformer : Transformer<String, Directory> {

    /**
     * An absolute path stays valid whatever the host's working directory is.
     */
    override fun transform(directory: Directory): String = directory.asFile.absolutePath
}
