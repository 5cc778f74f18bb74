/*
 * Runs InjectTransform against dynamic proxies of the transform API, using temporary directories
 * for the inputs and outputs. A full run is followed by an incremental run over the same output
 * directory.
 */
package jalnovio.gradle.transform

import com.android.build.api.transform.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File
import java.lang.reflect.Proxy

class InjectTransformTest {

    private val dir = createTempDir()
    private val jar = createTempFile().apply { writeText("jar") }
    private val out = createTempDir()

    /**
     * Each proxy answers by method name only, and returns null for any method it does not handle.
     */
    private fun fake(vararg types: Class<*>, answer: (String, Array<Any?>?) -> Any?): Any =
        Proxy.newProxyInstance(javaClass.classLoader, types) { _, method, args -> answer(method.name, args) }

    /**
     * One proxy serves as the invocation, the input, the directory input and the output provider.
     * Its getContentLocation puts the jar at out/lib and the classes at out/classes.
     */
    private fun transform(incremental: Boolean, changed: Map<File, Status>) {
        // The jar always reports CHANGED, so it is copied on both runs.
        val jarInput = fake(JarInput::class.java) { name, _ ->
            mapOf("getName" to "lib", "getFile" to jar, "getStatus" to Status.CHANGED)[name]
        }
        // Declared lateinit so the handler can return the proxy that is still being created.
        lateinit var invocation: Any
        invocation = fake(
            TransformInvocation::class.java, TransformInput::class.java,
            DirectoryInput::class.java, TransformOutputProvider::class.java
        ) { name, args ->
            when (name) {
                "isIncremental" -> incremental
                "getInputs", "getDirectoryInputs" -> listOf(invocation)
                "getJarInputs" -> listOf(jarInput)
                "getOutputProvider" -> invocation
                "getName" -> "classes"
                "getFile" -> dir
                "getChangedFiles" -> changed
                "deleteAll" -> out.deleteRecursively()
                "getContentLocation" -> File(out, args!![0] as String)
                else -> null
            }
        }
        // The incremental flag drives both isIncremental and the invocation, and the boot
        // classpath is left empty.
        InjectTransform(false, { incremental }, { emptyList() }).transform(invocation as TransformInvocation)
    }

    /**
     * Reads the outputs in a fixed order to match the expected lists.
     */
    private fun outputs() = listOf("classes/A.class", "classes/B.class", "lib").map { File(out, it).readText() }

    @Test
    fun fullRunCopiesAllAndIncrementalRunOnlyWhatChanged() {
        val a = File(dir, "A.class").apply { writeText("A") }
        val b = File(dir, "B.class").apply { writeText("B") }
        // Checks that deleteAll runs before a full copy.
        val stale = File(out, "stale").apply { writeText("stale") }
        transform(false, emptyMap())
        assertFalse(stale.exists())
        assertEquals(listOf("A", "B", "jar"), outputs())

        // All three sources change, but B is reported NOTCHANGED, so its output stays "B" while A
        // and the jar become "A2" and "jar2".
        listOf(a, b, jar).forEach { it.appendText("2") }
        // The REMOVED status of dir/C.class maps to out/classes/C.class, which must be deleted.
        val removed = File(out, "classes/C.class").apply { writeText("C") }
        transform(true, mapOf(a to Status.CHANGED, b to Status.NOTCHANGED, File(dir, "C.class") to Status.REMOVED))
        assertEquals(listOf("A2", "B", "jar2"), outputs())
        assertFalse(removed.exists())
    }
}
