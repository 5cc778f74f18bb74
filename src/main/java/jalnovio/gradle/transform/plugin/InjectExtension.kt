package jalnovio.gradle.transform.plugin

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * InjectPlugin creates this as the "inject" extension.
 */
open class InjectExtension(objects: ObjectFactory) {
    // Whether the inject transform runs incrementally; true unless the build script sets it.
    val transform: Property<Boolean> = objects.property(Boolean::class.javaObjectType).apply { set(true) }
}
