// Stand-in for Gradle's Kotlin DSL function org.gradle.kotlin.dsl.dependencies, which Gradle 4.4.1 does not ship.
package org.gradle.kotlin.dsl

import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.DependencyHandler

fun Project.dependencies(configuration: DependencyHandler.() -> Unit) = dependencies.configuration()
