import org.gradle.api.Transformer
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.bundling.Jar

/**
 * Transformer that exposes the contents of a built JAR archive as a [FileTree]
 * via `zipTree(it.archiveFile)`.
 */
private class PackageArchiveTransformer(
    private val owner: Com_kitakkun_jetwhale_host_gradle,
) : Transformer<FileTree, Jar> {

    /**
     * Gives the jar's entries unpacked, the same as the Maven packaging transformer.
     */
    override fun transform(jar: Jar): FileTree = owner.zipTree(jar.archiveFile)
}
