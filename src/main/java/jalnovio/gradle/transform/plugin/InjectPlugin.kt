package jalnovio.gradle.transform.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

/** Applied after the Android plugin, and after kotlin-kapt where that is used. */
class InjectPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("inject", InjectExtension::class.java, project.objects)
        val wrapper = ProjectWrapper(project, extension)
        // Either extension may be absent; only those present are set up, android before kapt.
        project.extensions.findByName("android")?.let { wrapper.setupAndroid(it) }
        project.extensions.findByName("kapt")?.let { wrapper.setupKapt(it) }
    }
}
