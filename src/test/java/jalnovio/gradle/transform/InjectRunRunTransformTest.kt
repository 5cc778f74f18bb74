package jalnovio.gradle.transform

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.lang.reflect.Proxy

class InjectRunRunTransformTest {

    @get:Rule
    val temp = TemporaryFolder()

    private fun fake(vararg types: Class<*>, answer: (String, Array<Any?>?) -> Any?): Any =
        Proxy.newProxyInstance(javaClass.classLoader, types) { _, method, args -> answer(method.name, args) }

    // One fake serves as the invocation, its single input, that input's directory and the output provider.
    private fun transform(incremental: Boolean, dir: File, changed: Map<File, Status>, jar: File, out: File) {
        val jarInput = fake(JarInput::class.java) { name, _ ->
            mapOf("getName" to "lib", "getFile" to jar, "getStatus" to Status.CHANGED)[name]
        }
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
        InjectRunRunTransform(false, { incremental }, { emptyList() }).transform(invocation as TransformInvocation)
    }

    @Test
    fun fullRunCopiesAllAndIncrementalRunOnlyWhatChanged() {
        val dir = temp.newFolder("in")
        val jar = temp.newFile("lib.jar").apply { writeText("jar") }
        val a = File(dir, "a/A.class").apply { parentFile.mkdirs(); writeText("A") }
        val b = File(dir, "a/B.class").apply { writeText("B") }
        val out = temp.newFolder("out")
        val stale = File(out, "stale").apply { writeText("stale") }

        transform(false, dir, emptyMap(), jar, out)
        assertFalse(stale.exists())
        assertEquals(listOf("A", "B", "jar"), listOf("classes/a/A.class", "classes/a/B.class", "lib").map { File(out, it).readText() })

        listOf(a, b, jar).forEach { it.writeText(it.readText() + "2") }
        File(out, "classes/a/C.class").writeText("C")
        val removed = File(dir, "a/C.class")
        transform(true, dir, mapOf(a to Status.CHANGED, b to Status.NOTCHANGED, removed to Status.REMOVED), jar, out)
        assertEquals(listOf("A2", "B", "jar2"), listOf("classes/a/A.class", "classes/a/B.class", "lib").map { File(out, it).readText() })
        assertFalse(File(out, "classes/a/C.class").exists())
    }
}
