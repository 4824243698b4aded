/*
 * Maps a version string to the QA agent module coordinate by appending it as the version part.
 */
import org.gradle.api.Transformer

object QaAgentCoordinateTransformer : Transformer<String, String> {
    override fun transform(version: String): String = "com.kitakkun.jetwhale:jetwhale-qa-agent:$version"
}
