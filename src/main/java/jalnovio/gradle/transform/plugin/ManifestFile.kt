/*
 * Reads the package attribute of a variant's merged manifest and hands it to kapt as an annotation
 * processor argument.
 */
package jalnovio.gradle.transform.plugin

import com.android.build.gradle.tasks.ManifestProcessorTask
import org.jetbrains.kotlin.gradle.plugin.KaptAnnotationProcessorOptions
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** A variant output's merged manifest. */
class ManifestFile(file: File) {
    /**
     * The file is parsed at construction, so a missing or malformed manifest makes the constructor
     * throw.
     */
    val packageName: String =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement.getAttribute("package")
}

// Null until the task has written the merged manifest.
fun ManifestProcessorTask.getManifestFile(): ManifestFile? =
    File(manifestOutputDirectory, "AndroidManifest.xml").takeIf { it.exists() }?.let { ManifestFile(it) }

/**
 * Sets the package name under the processor argument key jalnovio.processor.package.
 */
internal fun initialize(manifest: ManifestFile, options: KaptAnnotationProcessorOptions) {
    options.arg("jalnovio.processor.package", manifest.packageName)
}
