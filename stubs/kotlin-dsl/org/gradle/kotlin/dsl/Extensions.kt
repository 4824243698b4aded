// Stand-in for Gradle's Kotlin DSL module (not served by any registry): the reified helpers the
// plugin imports, each handing on to the Gradle API call that takes the type as a Class.
package org.gradle.kotlin.dsl

import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Task
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.tasks.TaskCollection
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

/**
 * Gradle's version also takes vararg construction arguments for the type's constructor; this one
 * takes none.
 */
inline fun <reified T : Any> ExtensionContainer.create(name: String): T = create(name, T::class.java)

inline fun <reified T : Any> PolymorphicDomainObjectContainer<in T>.create(name: String, noinline configuration: T.() -> Unit): T =
    create(name, T::class.java) { configuration() }

inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    register(name, T::class.java) { configuration() }

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Task> TaskCollection<out Task>.named(name: String): TaskProvider<T> =
    (this as TaskCollection<T>).named(name, T::class.java)

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)

inline fun <reified T : Any> ExtensionContainer.findByType(): T? = findByType(T::class.java)

inline fun <reified T : Any> ExtensionContainer.configure(noinline action: T.() -> Unit) = configure(T::class.java) { action() }
