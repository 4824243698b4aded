/*
 * Registers the Gradle tasks that package a JetWhale plugin, install or stage it, launch a host or
 * QA agent against it, and publish it as a Maven jar. The fat-jar task feeds both copy tasks. The
 * two run tasks depend on staging and on the host download, resolve the host jar lazily, and pass
 * JVM arguments; the hot variant also starts background staging and is finalized by the stop task.
 * For Maven, a `projectsEvaluated` callback sorts project dependencies into two shared mutable
 * sets, which are read only at execution by the manifest task and the artifact-view filter. The
 * jar built from those results is attached to a `jvm` publication once maven-publish is applied.
 */
import java.io.File
import kotlin.script.experimental.jvm.runCompiledScript
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Jar
import org.gradle.jvm.toolchain.JavaToolchainService
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.findByType
import org.gradle.kotlin.dsl.getByType
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript
import org.gradle.kotlin.dsl.register
import org.gradle.process.CommandLineArgumentProvider
import util.JetWhalePluginExtension

/**
 * Kotlin runs the property initializers and `init` blocks below in textual order, so a member may
 * only use members declared above it; for example, `installPlugin` needs `packagePlugin` to be
 * initialized first.
 */
class Com_kitakkun_jetwhale_host_gradle(
    private val target: Project,
    private val scriptReceiver: Project,
) : PrecompiledProjectScript(target) {
    /**
     * Registers the `jetwhalePlugin` extension; its archive name falls back to the project name
     * unless a build script sets it.
     */
    val pluginExtension = scriptReceiver.extensions.create<JetWhalePluginExtension>("jetwhalePlugin").apply {
        pluginArchiveName.convention(scriptReceiver.project.name)
    }

    val packagePlugin =
        scriptReceiver.tasks.register<Jar>("packagePlugin") {
            group = "jetwhale"
            description = "Builds the distributable JetWhale plugin fat-jar (drop it into ~/.jetwhale/plugins/)."
            // A single fat jar: this module's classes plus every runtime dependency.
            archiveBaseName.set(pluginExtension.pluginArchiveName)
            archiveClassifier.set("jetwhale-plugin")
            // With EXCLUDE the first copy of a path wins, so the module's own jar contents, added
            // first, take precedence over same-named entries from dependencies.
            duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            val thinJar = scriptReceiver.tasks.named<Jar>("jar")
            // Mapping the task provider keeps unpacking lazy and makes this task depend on `jar`.
            from(thinJar.map { jarTask -> zipTree(jarTask.archiveFile) })
            val runtimeClasspath = scriptReceiver.configurations.named("runtimeClasspath")
            // Depending on the configuration runs the tasks that build its files, such as
            // project-dependency jars, before this task copies them.
            dependsOn(runtimeClasspath)
            // The lambda defers resolution to execution; directories are copied as they are, and
            // every other classpath entry is unpacked as a zip.
            from({ runtimeClasspath.get().map { if (it.isDirectory) it else zipTree(it) } })
        }

    /**
     * Read eagerly at configuration time from the JVM's `user.home` property.
     */
    val userPluginsDir = File(System.getProperty("user.home"), ".jetwhale/plugins")

    init {
        scriptReceiver.tasks.register<Copy>("installPlugin") {
            group = "jetwhale"
            description = "Installs the packaged plugin jar into ~/.jetwhale/plugins/."
            from(packagePlugin)
            into(userPluginsDir)
        }
    }

    /** Directory the launched host loads dev plugins from. */
    val devPluginsDir = scriptReceiver.layout.buildDirectory.dir("jetwhale/devPlugins")

    val stageDevPlugin =
        scriptReceiver.tasks.register<Copy>("stageDevPlugin") {
            group = "jetwhale"
            description = "Copies the packaged plugin jar into the host dev plugins directory."
            from(packagePlugin)
            into(devPluginsDir)
        }

    /** PID file of the continuous-staging watcher started by runJetWhaleHot. */
    val hotStagingPidFile = scriptReceiver.layout.buildDirectory.file("jetwhale/hot-staging.pid")

    /** Stops the background continuous-staging watcher started by runJetWhaleHot. */
    val stopHotStaging =
        scriptReceiver.tasks.register("stopHotStaging") {
            description = "Stops the background continuous-staging watcher started by runJetWhaleHot."
            doLast(StopHotStagingAction(hotStagingPidFile))
        }

    /**
     * Examples: "Mac OS X" with "aarch64" gives "macos-arm64", and "Linux" with "amd64" gives
     * "linux-x64"; any OS other than Mac or Windows counts as linux, and any arch other than
     * aarch64/arm64 counts as x64.
     */
    val currentOsArch =
        scriptReceiver.providers
            .systemProperty("os.name")
            .zip(scriptReceiver.providers.systemProperty("os.arch")) { osName, osArch ->
                val os =
                    when {
                        osName.startsWith("Mac", ignoreCase = true) -> "macos"
                        osName.startsWith("Windows", ignoreCase = true) -> "windows"
                        else -> "linux"
                    }
                val arch = if (osArch == "aarch64" || osArch == "arm64") "arm64" else "x64"
                "$os-$arch"
            }
    /**
     * A blank property value is treated as absent.
     */
    val localHostJar = scriptReceiver.providers.gradleProperty("jetwhaleHostJar").filter { it.isNotBlank() }

    val userHome = scriptReceiver.providers.systemProperty("user.home")

    /**
     * For host version V on macos-arm64 this is
     * `<home>/.jetwhale/host/V/jetwhale-host-macos-arm64-V.jar`; it has no value while
     * `hostVersion` is unset.
     */
    val hostReleaseJar =
        pluginExtension.hostVersion
            .zip(currentOsArch) { version, osArch ->
                ".jetwhale/host/$version/jetwhale-host-$osArch-$version.jar"
            }.zip(userHome) { relativePath, home ->
                File(home, relativePath)
            }

    val downloadJetWhaleHost =
        scriptReceiver.tasks.register("downloadJetWhaleHost") {
            group = "jetwhale"
            description = "Downloads the released JetWhale host uber jar (jetwhalePlugin.hostVersion) for the current OS."
            // Locals keep the onlyIf closure from capturing the enclosing script object.
            val version = pluginExtension.hostVersion
            val local = localHostJar
            // Also skipped when `hostVersion` is unset; the run tasks still depend on this task,
            // and a skipped task does not fail them.
            onlyIf {
                // A local host jar override skips the download.
                version.isPresent && local.orNull.isNullOrBlank()
            }
            doLast(DownloadJetWhaleHostAction(hostReleaseJar, version, currentOsArch))
        }

    /**
     * Shared setup for both run tasks; `hot` selects the toolchain spec, adds the redefinition
     * flag, and adds background staging with its stop task.
     */
    fun registerRunTask(
        name: String,
        taskDescription: String,
        hot: Boolean,
    ): TaskProvider<JavaExec> =
        scriptReceiver.tasks.register<JavaExec>(name) {
            group = "jetwhale"
            description = taskDescription
            // Stage the plugin into the dev plugins dir and make sure the released host has been
            // fetched before launching.
            dependsOn(stageDevPlugin, downloadJetWhaleHost)

            // Resolved lazily: a local `jetwhaleHostJar` override wins over the downloaded release jar.
            val hostJar = scriptReceiver.providers.provider(HostJarResolver(this@Com_kitakkun_jetwhale_host_gradle))
            // `files` over a provider defers choosing the host jar until the classpath is read.
            classpath = files(hostJar)
            mainClass.set("com.kitakkun.jetwhale.host.MainKt")

            // The launcher comes from a toolchain spec that `RunTaskToolchainConfigurer` builds
            // from `hot`.
            javaLauncher.set(
                project.extensions.getByType<JavaToolchainService>().launcherFor(RunTaskToolchainConfigurer(hot)),
            )

            val devDirProvider = devPluginsDir.map { it.asFile.absolutePath }
            val sandboxDirProvider =
                scriptReceiver.layout.buildDirectory.dir("jetwhale-sandbox").map { it.asFile.absolutePath }
            val osName = scriptReceiver.providers.systemProperty("os.name")
            // The provider is queried when the process starts, so the paths reflect the final
            // build directory.
            jvmArgumentProviders +=
                object : CommandLineArgumentProvider {
                    override fun asArguments(): Iterable<String> =
                        buildList {
                            add("-Djetwhale.devPluginsDir=${devDirProvider.get()}")
                            add("-Djetwhale.sandboxDir=${sandboxDirProvider.get()}")
                            if (osName.get().startsWith("Mac", ignoreCase = true)) {
                                add("-Dapple.awt.application.name=JetWhale")
                            }
                            if (hot) {
                                // This option belongs to the JetBrains Runtime, and a HotSpot JVM
                                // that does not recognize it refuses to start.
                                add("-XX:+AllowEnhancedClassRedefinition")
                            }
                        }
                }

            if (hot) {
                // A finalizer runs after this task whether the host exits normally or the task
                // fails, so the watcher is stopped either way.
                finalizedBy(stopHotStaging)
                // The root path ":" would otherwise give "::stageDevPlugin"; a subproject ":a:b"
                // gives ":a:b:stageDevPlugin".
                val stageTaskPath = if (project.path == Project.PATH_SEPARATOR) ":stageDevPlugin" else "${project.path}:stageDevPlugin"
                // `doFirst` prepends actions, so the logging action registered below runs before
                // this one.
                doFirst(HotStagingLauncher(osName, project.rootDir, stageTaskPath, hotStagingPidFile))
            }

            doFirst {
                logger.lifecycle("Launching host: ${hostJar.get().absolutePath}")
            }
        }

    /**
     * Both run tasks share `stageDevPlugin`, `downloadJetWhaleHost` and `stopHotStaging`.
     */
    init {
        registerRunTask(
            name = "runJetWhale",
            taskDescription = "Downloads the released JetWhale host (jetwhalePlugin.hostVersion) and launches it with this plugin.",
            hot = false,
        )

        registerRunTask(
            name = "runJetWhaleHot",
            taskDescription =
                "Like runJetWhale, but runs the host on the JetBrains Runtime (structural changes hot-reload in " +
                    "place; requires a JBR toolchain) and auto re-stages the plugin in the background — the whole " +
                    "hot-reload loop in one command.",
            hot = true,
        )
    }

    // ── QA agent (headless debuggee) ─────────────────────────────────────────────────────────────
    // A headless debuggee for this plugin, driven over HTTP. The agent version defaults to the host
    // version unless the extension's `qaAgentVersion` pins it separately.
    val qaAgentClasspath =
        scriptReceiver.configurations.create("jetwhaleQaAgent") {
            // Resolvable but not consumable: this configuration only supplies the agent's runtime
            // classpath and is never exposed to other projects.
            isCanBeResolved = true
            isCanBeConsumed = false
            isTransitive = true
        }

    init {
        // A provider-backed dependency: the coordinates are computed only when the configuration
        // resolves, from `qaAgentVersion` or else `hostVersion`.
        scriptReceiver.dependencies.addProvider(
            qaAgentClasspath.name,
            pluginExtension.qaAgentVersion.orElse(pluginExtension.hostVersion)
                .map { "com.kitakkun.jetwhale:jetwhale-qa-agent:$it" },
        )

        scriptReceiver.tasks.register<JavaExec>("runJetWhaleQaAgent") {
            group = "jetwhale"
            description = "Runs the headless JetWhale QA agent — a debuggee for this plugin that you drive over HTTP."
            classpath = qaAgentClasspath
            mainClass.set("com.kitakkun.jetwhale.tools.qaagent.MainKt")
            // Extra agent arguments from the `jetwhaleQaAgentArgs` Gradle property.
            val extraAgentArgs = scriptReceiver.providers.gradleProperty("jetwhaleQaAgentArgs")
            argumentProviders +=
                object : CommandLineArgumentProvider {
                    override fun asArguments(): Iterable<String> =
                        extraAgentArgs.orNull?.split(" ")?.filter { it.isNotBlank() }.orEmpty()
                }
            // The same fallback as the dependency above, so the logged version matches the one
            // resolved.
            val agentVersion = pluginExtension.qaAgentVersion.orElse(pluginExtension.hostVersion)
            doFirst {
                logger.lifecycle("JetWhale QA agent: com.kitakkun.jetwhale:jetwhale-qa-agent:${agentVersion.get()}")
            }
        }

        // `named` requires an `assemble` task to exist already; with this wiring, a normal
        // assemble also builds the fat jar.
        scriptReceiver.tasks.named("assemble") {
            dependsOn(packagePlugin)
        }
    }

    // ── Library publication: the maven-translatable jar ──────────────────────────────────────────
    // This module's runtime classpath. Resolved artifacts are read through a provider, so they are only
    // resolved when a task needs them.
    val runtimeClasspathIncoming = scriptReceiver.configurations.getByName("runtimeClasspath").incoming

    /**
     * Only module components give coordinates, for example "g:a:1"; project components and file
     * dependencies map to null and are dropped, and project dependencies are handled through the
     * two sets below.
     */
    val externalDependencyCoordinates =
        runtimeClasspathIncoming.artifacts.resolvedArtifacts.map { artifacts ->
            artifacts.mapNotNull { artifact ->
                when (val componentId = artifact.variant.owner) {
                    is ModuleComponentIdentifier -> "${componentId.group}:${componentId.module}:${componentId.version}"
                    else -> null
                }
            }
        }

    // Maven coordinates of project dependencies that have their own Maven publication. Filled after
    // all projects are evaluated; read at execution by `generatePluginDependencyManifest`.
    val publishedProjectDependencyCoordinates = mutableSetOf<String>()

    // Paths of project dependencies without a Maven publication; their classes are bundled into the jar.
    val bundledProjectPaths = mutableSetOf<String>()
    /**
     * Configurations missing from a project are skipped, so both plain JVM and multiplatform
     * layouts are scanned.
     */
    val projectDependencyConfigurationNames =
        listOf(
            "api", "implementation", "runtimeOnly",
            "commonMainApi", "commonMainImplementation", "jvmMainApi", "jvmMainImplementation",
        )

    /** Recursively collects the paths of the project dependencies reachable from [from]. */
    fun collectProjectDependencies(from: Project, seenPaths: MutableSet<String>) {
        for (configName in projectDependencyConfigurationNames) {
            val configuration = from.configurations.findByName(configName) ?: continue
            configuration.dependencies.withType(ProjectDependency::class.java).forEach { dependency ->
                val dependencyProject = runCatching { from.project(dependency.path) }.getOrNull() ?: return@forEach
                if (seenPaths.add(dependencyProject.path)) collectProjectDependencies(dependencyProject, seenPaths)
            }
        }
    }

    // Once every project is configured, each project dependency is either recorded by its Maven
    // coordinates (it has a publication, preferring `jvm`) or marked for bundling.
    init {
        // Waiting until every project is evaluated lets dependency projects finish applying their
        // publishing setup before it is inspected here.
        scriptReceiver.gradle.projectsEvaluated {
            val seen = mutableSetOf<String>()
            collectProjectDependencies(scriptReceiver.project, seen)
            seen.forEach { path ->
                val dependencyProject = scriptReceiver.project.project(path)
                val dependencyPublishing = dependencyProject.extensions.findByType<PublishingExtension>()
                val publication =
                    dependencyPublishing?.publications
                        ?.withType(MavenPublication::class.java)
                        ?.run { findByName("jvm") ?: singleOrNull() }
                if (publication != null) {
                    publishedProjectDependencyCoordinates.add(
                        "${publication.groupId}:${publication.artifactId}:${publication.version}",
                    )
                } else {
                    logger.info(
                        "packageMavenPlugin: project dependency $path has no Maven publication; " +
                            "bundling its classes into the plugin jar.",
                    )
                    bundledProjectPaths.add(path)
                }
            }
        }
    }

    // Built files of the project dependencies that are bundled into the Maven plugin jar.
    val projectDependencyFiles =
        runtimeClasspathIncoming.artifactView {
            // The filter reads `bundledProjectPaths` when the view resolves, at execution, after
            // the callback above has filled it.
            componentFilter { componentId ->
                componentId is ProjectComponentIdentifier && componentId.projectPath in bundledProjectPaths
            }
        }.files

    // Writes the runtime dependencies as Maven coordinates, one `group:artifact:version` per line.
    val generatePluginDependencyManifest =
        scriptReceiver.tasks.register("generatePluginDependencyManifest") {
            group = "jetwhale"
            description = "Writes the plugin's external runtime dependencies as a Maven-coordinates manifest."
            // The set itself is captured, so entries added later by `projectsEvaluated` are still
            // seen when `coordinates` is evaluated.
            val published = publishedProjectDependencyCoordinates
            val coordinates =
                externalDependencyCoordinates.map { externals ->
                    (externals + published).distinct()
                }
            val manifestFile = scriptReceiver.layout.buildDirectory.file("jetwhale/dependencies.txt")
            // Registering the list as an input lets Gradle treat the task as up to date while the
            // coordinates are unchanged.
            inputs.property("coordinates", coordinates)
            outputs.file(manifestFile)
            doLast {
                val file = manifestFile.get().asFile
                file.parentFile.mkdirs()
                // Lines are joined without a trailing newline; an empty list yields an empty file.
                file.writeText(coordinates.get().joinToString(separator = "\n"))
            }
        }

    // The publishable jar: this module's classes, unpublished project dependencies' classes and the
    // dependency manifest; external dependencies are not bundled.
    val packageMavenPlugin =
        scriptReceiver.tasks.register<Jar>("packageMavenPlugin") {
            group = "jetwhale"
            description = "Builds the publishable plugin jar (own + project-dependency classes, external deps as a manifest)."
            archiveBaseName.set(pluginExtension.pluginArchiveName)
            archiveClassifier.set("jetwhale-maven-plugin")
            // With EXCLUDE the module's own classes, copied first, win over same-named classes
            // from bundled projects.
            duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            val thinJar = scriptReceiver.tasks.named<Jar>("jar")
            from(thinJar.map { jarTask -> zipTree(jarTask.archiveFile) })
            // Makes the bundled projects' jar tasks run before unpacking; the lambda alone drops
            // that dependency.
            dependsOn(projectDependencyFiles)
            // Unpack the project dependencies that have no Maven publication.
            from({ projectDependencyFiles.map { zipTree(it) } })
            // The manifest lands at `META-INF/dependencies.txt` in the jar.
            from(generatePluginDependencyManifest) { into("META-INF") }
        }

    // Publishes the Maven plugin jar once maven-publish is applied.
    init {
        // `withPlugin` runs the block right away if maven-publish is already applied, or later
        // when it is applied.
        pluginManager.withPlugin("maven-publish") {
            scriptReceiver.extensions.configure<PublishingExtension> {
                publications {
                    // The name "jvm" matches the preferred lookup above, so another project that
                    // depends on this one records it by these coordinates instead of bundling it.
                    create<MavenPublication>("jvm") {
                        artifact(packageMavenPlugin)
                        pom {
                            name.set(pluginExtension.pluginArchiveName)
                            description.set(pluginExtension.pluginArchiveName.map { "JetWhale plugin: $it" })
                        }
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Hands the script class and the command-line arguments to `runCompiledScript`.
            runCompiledScript(Com_kitakkun_jetwhale_host_gradle::class.java, *args)
        }
    }
}
