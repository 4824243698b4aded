import org.gradle.api.Action
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.jvm.toolchain.JavaToolchainSpec
import org.gradle.jvm.toolchain.JvmVendorSpec

/**
 * Action that pins the run task toolchain to JDK 21, additionally requiring a
 * JetBrains JDK when launching in hot-reload mode.
 */
internal class RunTaskToolchainConfigurer(
    private val hot: Boolean,
) : Action<JavaToolchainSpec> {

    override fun execute(spec: JavaToolchainSpec) {
        spec.languageVersion.set(JavaLanguageVersion.of(21))
        if (hot) {
            // Hot mode adds -XX:+AllowEnhancedClassRedefinition, which other JDK builds reject as
            // an unrecognized option.
            spec.vendor.set(JvmVendorSpec.JETBRAINS)
        }
    }
}
