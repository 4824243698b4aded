import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/**
 * Transformer that converts the development plugins [Directory] into its absolute path [String].
 */
private object DevDirPathTransformer : Transformer<String, Directory> {

    /**
     * An absolute path stays valid whatever the host's working directory is.
     */
    override fun transform(directory: Directory): String = directory.asFile.absolutePath
}
