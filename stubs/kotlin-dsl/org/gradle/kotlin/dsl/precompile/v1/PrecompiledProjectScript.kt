// Stand-in for Gradle's Kotlin DSL module (not served by any registry): the base class of a
// precompiled project script, a Project that hands every call to the project it is applied to.
package org.gradle.kotlin.dsl.precompile.v1

import org.gradle.api.Project

open class PrecompiledProjectScript(target: Project) : Project by target
