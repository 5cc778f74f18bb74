/*
 * Builds real Gradle projects with the Android, Kotlin and kapt plugins and this plugin, and
 * evaluates them. The tests check the annotation processor chosen for each configuration, the
 * scopes of the registered InjectTransform, and the kapt package argument for application and
 * library modules.
 */
package jalnovio.gradle.transform.plugin

import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import jalnovio.gradle.transform.InjectTransform
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.plugin.KaptExtension
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class InjectPluginTest {

    /**
     * The plugin is applied last, since InjectPlugin looks up the android and kapt extensions when
     * it is applied and skips any that are absent.
     */
    private fun evaluate(androidPlugin: String): Project = ProjectBuilder.builder().build().run {
        extensions.extraProperties.set("android.builder.sdkDownload", "false")
        File(projectDir, "src/main").mkdirs()
        File(projectDir, "src/main/AndroidManifest.xml").writeText("<manifest package='org.example'/>")
        listOf(androidPlugin, "kotlin-android", "kotlin-kapt", "jalnovio.inject").forEach { pluginManager.apply(it) }
        // Set before evaluation, which reads them. Only applications get an applicationId, and the
        // cast skips libraries.
        android.compileSdkVersion(16)
        android.buildToolsVersion("29.0.3")
        (android as? AppExtension)?.defaultConfig?.applicationId = "org.example.app"
        (this as ProjectInternal).evaluate()
    }

    /**
     * BaseExtension matches both application and library extensions.
     */
    private val Project.android get() = extensions.getByType(BaseExtension::class.java)

    // "app" or "lib", from the processor that each configuration holds
    private fun Project.processors(vararg names: String) =
        names.map { configurations.getByName(it).dependencies.single().name.split("-")[1] }

    /**
     * Fails unless exactly one InjectTransform is registered.
     */
    private fun Project.transformScopes() = android.transforms.single { it is InjectTransform }.scopes

    @Test
    fun applicationGetsAppProcessorAndFullTransform() {
        val project = evaluate("com.android.application")
        assertEquals(listOf("app", "app"), project.processors("debugAnnotationProcessorClasspath", "kaptDebug"))
        assertEquals(setOf(Scope.PROJECT, Scope.SUB_PROJECTS, Scope.EXTERNAL_LIBRARIES), project.transformScopes())
    }

    @Test
    fun libraryGetsLibProcessorAndItsTestsAppProcessor() {
        val project = evaluate("com.android.library")
        // A library's own variant gets the lib processor, while its unit and instrumented test
        // variants get the app processor.
        assertEquals(listOf("lib", "lib", "app", "app"), project.processors(
            "debugAnnotationProcessorClasspath", "kaptDebug", "kaptTestDebug", "kaptAndroidTestDebug"))
        assertEquals(setOf(Scope.PROJECT), project.transformScopes())
    }

    @Test
    fun kaptPackageIsApplicationIdUntilMergedManifestGivesIt() {
        val project = evaluate("com.android.application")
        val debug = (project.android as AppExtension).applicationVariants.single { it.name == "debug" }
        fun argument(variant: Any) = project.extensions.getByType(KaptExtension::class.java)
            .getAdditionalArguments(project, variant, project.android)["jalnovio.processor.package"]
        // No merged manifest exists yet, so the argument falls back to the applicationId, for the
        // unit test variant too.
        assertEquals("org.example.app", argument(debug))
        assertEquals("org.example.app", argument(debug.unitTestVariant))
        // Writing the manifest where the processManifest task would put it makes getManifestFile
        // return it.
        File(debug.outputs.single().processManifest.manifestOutputDirectory, "AndroidManifest.xml")
            .apply { parentFile.mkdirs() }
            .writeText("<manifest package='org.example.merged'/>")
        // The argument changes without re-evaluating the project, so it is computed each time it
        // is requested.
        assertEquals("org.example.merged", argument(debug))
    }
}
