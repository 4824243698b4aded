/*
 * Applies the plugin by loading a class by name and constructing it reflectively with the target
 * project, so that class's constructor does the actual work.
 */
import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class Com_kitakkun_jetwhale_hostPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        try {
            val c = Class.forName("Com_kitakkun_jetwhale_host_gradle")
            // Needs a constructor taking two Project parameters; the same project fills both.
            c.getDeclaredConstructor(Project::class.java, Project::class.java).newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // Surface the script's own failure instead of the reflection wrapper
            throw e.targetException
        }
    }
}
