/*
 * Joins external coordinates with fixed project coordinates, dropping duplicates and sorting so
 * the output order is stable.
 */
import org.gradle.api.Transformer

private class CoordinatesMerger(
    private val projectCoordinates: Set<String>,
) : Transformer<List<String>, List<String>> {
    override fun transform(external: List<String>): List<String> = (external + projectCoordinates).distinct().sorted()
}
