package util

import org.gradle.api.provider.Property

/**
 * Values are lazy Property instances; calling get() on an unset one fails.
 */
interface JetWhalePluginExtension {

    /**
     * The archive name to use for JetWhale plugins.
     */
    val pluginArchiveName: Property<String>

    /**
     * Version of JetWhale host.
     */
    val hostVersion: Property<String>

    /**
     * Version of qa-agent.
     */
    val qaAgentVersion: Property<String>
}
