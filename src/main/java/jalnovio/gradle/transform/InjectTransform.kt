/*
 * A transform over compiled class files that writes every jar and directory input to the output
 * location the build assigns it. A full run clears all outputs and copies everything. An
 * incremental run applies each input's status per jar and per changed file. Which modules it
 * consumes depends on whether it is built for a library.
 */
package jalnovio.gradle.transform

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import java.io.File

/** Carries the module's classes through the build unchanged. */
class InjectTransform(
    private val isLibrary: Boolean,
    private val incremental: () -> Boolean,
    private val bootClasspath: () -> List<File>
) : Transform() {

    override fun getName() = "inject"

    override fun getInputTypes() = setOf(QualifiedContent.DefaultContentType.CLASSES)

    /**
     * Library modules take only their own classes, while applications also take subprojects and
     * external libraries.
     */
    override fun getScopes(): MutableSet<in Scope> =
        if (isLibrary) mutableSetOf(Scope.PROJECT)
        else mutableSetOf(Scope.PROJECT, Scope.SUB_PROJECTS, Scope.EXTERNAL_LIBRARIES)

    /**
     * The lambda is invoked on every call, so its value is read when the build asks, not when the
     * transform is constructed.
     */
    override fun isIncremental() = incremental()

    override fun transform(invocation: TransformInvocation) {
        val outputs = invocation.outputProvider
        val incremental = invocation.isIncremental
        // Without this, a full run would leave outputs from earlier runs, such as classes since
        // deleted.
        if (!incremental) outputs.deleteAll()
        invocation.inputs.forEach { input ->
            input.jarInputs.forEach {
                val out = outputs.getContentLocation(it.name, it.contentTypes, it.scopes, Format.JAR)
                // On a full run a jar's own status is ignored and it is treated as ADDED, so it is
                // always copied.
                copy(it.file, out, if (incremental) it.status else Status.ADDED)
            }
            input.directoryInputs.forEach {
                val out = outputs.getContentLocation(it.name, it.contentTypes, it.scopes, Format.DIRECTORY)
                // Changed files keep their path relative to the input root: dir/A.class goes to
                // out/A.class.
                if (!incremental) it.file.copyRecursively(out, true)
                else it.changedFiles.forEach { (file, status) -> copy(file, File(out, file.relativeTo(it.file).path), status) }
            }
        }
    }

    /**
     * ADDED or CHANGED overwrites the target. REMOVED deletes it, and a failed or missing delete
     * is ignored. NOTCHANGED does nothing.
     */
    private fun copy(from: File, to: File, status: Status) {
        when (status) {
            Status.ADDED, Status.CHANGED -> from.copyTo(to, true)
            Status.REMOVED -> to.delete()
            Status.NOTCHANGED -> Unit
        }
    }
}
