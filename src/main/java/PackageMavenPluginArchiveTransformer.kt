import org.gradle.api.Transformer
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.bundling.Jar

/**
 * Transformer that exposes the contents of a built JAR archive as a [FileTree]
 * via `zipTree(it.archiveFile)`.
 */
private class PackageMavenPluginArchiveTransformer(
    private val owner: Com_kitakkun_jetwhale_host_gradle,
) : Transformer<FileTree, Jar> {

    /**
     * Gives the jar's entries rather than the jar file itself, so a copy receives them unpacked.
     */
    override fun transform(jar: Jar): FileTree = owner.zipTree(jar.archiveFile)
}
