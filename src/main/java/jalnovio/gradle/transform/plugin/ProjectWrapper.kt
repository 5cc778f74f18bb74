/*
 * Wires a code-generation setup into an Android Gradle project, acting as that Project through
 * delegation. setupAndroid registers an InjectTransform. It then adds a processor dependency to
 * the annotationProcessor and kapt configurations of each variant, including the test variants of
 * libraries. setupKapt fills each variant's kapt options with a package argument and the first
 * manifest file found, and unit tests fall back to their tested variant. Variants or
 * configurations created after setup are still handled.
 */
package jalnovio.gradle.transform.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.FeatureExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.ApkVariant
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.api.LibraryVariant
import com.android.build.gradle.api.TestVariant
import com.android.build.gradle.api.UnitTestVariant
import jalnovio.gradle.transform.InjectTransform
import org.gradle.api.DomainObjectSet
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.kotlin.dsl.dependencies
import org.jetbrains.kotlin.gradle.plugin.KaptAnnotationProcessorOptions
import org.jetbrains.kotlin.gradle.plugin.KaptExtension

class ProjectWrapper(
    project: Project,
    private val extension: InjectExtension
) : Project by project {

    fun setupKapt(obj: Any) {
        if (obj is KaptExtension) {
            obj.arguments {
                // The variant comes from the kapt options receiver. UnitTestVariant is checked
                // first so it takes the fallback path, and anything that is not a BaseVariant gets
                // no arguments.
                when (val variant = variant) {
                    is UnitTestVariant -> initUnitTestVariantTask(variant, this)
                    is BaseVariant -> initBaseVariantTask(variant, this)
                }
            }
        }
    }

    fun setupAndroid(obj: Any) {
        if (obj is BaseExtension) {
            project.dependencies { }
            addTransform(obj)
            addDependencies(obj)
        }
    }

    private fun addTransform(android: BaseExtension) {
        val isLibrary = android is LibraryExtension
        // The lambdas defer reading the transform setting and the boot classpath until the
        // transform invokes them, so values set after this call are seen.
        val transform = InjectTransform(
            isLibrary,
            { extension.transform.get() },
            { android.bootClasspath }
        )
        android.registerTransform(transform)
    }

    private fun addDependencies(android: BaseExtension) {
        when (android) {
            is AppExtension -> setup(android)
            is FeatureExtension -> setup(android)
            is LibraryExtension -> setup(android)
        }
    }

    private fun add(
        configuration: Configuration,
        depName: String
    ) {
        // Adds codegen-app-processor or codegen-lib-processor, at a fixed version, to the named
        // configuration.
        project.dependencies.add(configuration.name, "jalnovio.codegraft:codegen-$depName-processor:0.8.6")
    }

    private fun setup(
        appExtension: AppExtension
    ) {
        apkSetup(appExtension.applicationVariants)
        appExtension.packagingOptions { }
    }

    private fun setup(
        libraryExtension: LibraryExtension
    ) {
        libSetup(libraryExtension.libraryVariants)
    }

    private fun setup(
        featureExtension: FeatureExtension
    ) {
        libSetup(featureExtension.libraryVariants)
        apkSetup(featureExtension.featureVariants)
        featureExtension.packagingOptions { }
    }

    private fun apkSetup(variants: DomainObjectSet<out ApkVariant>) {
        // The cast drops the out-projection so that all can take a receiver lambda, and all also
        // runs for variants added later.
        @Suppress("UNCHECKED_CAST")
        (variants as DomainObjectSet<ApkVariant>).all { setup(this) }
    }

    private fun libSetup(variants: DomainObjectSet<out LibraryVariant>) {
        @Suppress("UNCHECKED_CAST")
        (variants as DomainObjectSet<LibraryVariant>).all {
            setup(this)
            // A library's or feature's test variants get the app processor in setup, not the lib
            // one.
            testVariant?.let { setup(it) }
            unitTestVariant?.let { setup(it) }
        }
    }

    private fun setup(variant: BaseVariant) {
        // The javac annotationProcessor configuration and the matching kapt configuration get the
        // same artifact: app for test and APK variants, lib for library variants, nothing
        // otherwise.
        variant.annotationProcessorConfiguration.let {
            when (variant) {
                is TestVariant, is UnitTestVariant -> add(it, "app")
                is ApkVariant -> add(it, "app")
                is LibraryVariant -> add(it, "lib")
                else -> Unit
            }
        }
        kapt(variant) {
            when (variant) {
                is TestVariant, is UnitTestVariant -> add(it, "app")
                is ApkVariant -> add(it, "app")
                is LibraryVariant -> add(it, "lib")
                else -> Unit
            }
        }
    }

    private fun <T : BaseVariant> kapt(variant: T, config: (Configuration) -> Unit) {
        // e.g. "debugUnitTest" -> "kaptTestDebug", "debugAndroidTest" -> "kaptAndroidTestDebug"
        val kaptName = variant.name.run {
            // Names without a test suffix are only capitalized, so freeDebug gives kaptFreeDebug.
            val suffix = when {
                contains("UnitTest") -> indexOf("UnitTest").let {
                    "test" + substring(0, it).capitalize()
                }
                contains("AndroidTest") -> indexOf("AndroidTest").let {
                    "androidTest" + substring(0, it).capitalize()
                }
                else -> variant.name
            }.capitalize()
            "kapt$suffix"
        }

        // matching followed by all applies config to the configuration whether it exists now or is
        // created later, and if no configuration ever has that name, nothing is added.
        project.configurations
            .matching { it.name == kaptName }
            .all(config)
    }

    private fun <T : BaseVariant> initBaseVariantTask(
        variant: T,
        options: KaptAnnotationProcessorOptions
    ): ManifestFile? {
        // Only variants that have a BuildConfig task pass their app package as the processor
        // package argument.
        variant.generateBuildConfig?.let {
            mapOf(
                "jalnovio.processor.package" to it.appPackageName
            ).forEach { (k, v) ->
                options.arg(k, v)
            }
        }
        // Takes the manifest from the first output whose processManifest task yields one, hands it
        // to initialize with the same options and returns it, or null when no output has one.
        return variant.outputs
            .mapNotNull {
                it.processManifest
                    ?.getManifestFile()
            }
            .firstOrNull()
            ?.also {
                initialize(it, options)
            }
    }

    private fun initUnitTestVariantTask(
        variant: UnitTestVariant,
        options: KaptAnnotationProcessorOptions
    ): ManifestFile? {
        // When the unit test variant yields no manifest, the tested variant is tried, so both may
        // add the package argument. The result is null if the tested variant is not a BaseVariant.
        return initBaseVariantTask(variant, options) ?: when (val tested = variant.testedVariant) {
            is BaseVariant -> {
                initBaseVariantTask(tested, options)
            }
            else -> null
        }
    }
}
