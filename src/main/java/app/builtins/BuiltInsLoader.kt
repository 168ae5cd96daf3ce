package app.builtins

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor as h0_2
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentProvider as m0_2
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.AdditionalClassPartsProvider as a_2
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.ClassDescriptorFactory as b_2
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter as c_2
import java.util.ServiceLoader
import kotlin.reflect.jvm.internal.impl.storage.StorageManager as n_2

interface BuiltInsLoader {
    fun createPackageFragmentProvider(
        storageManager: n_2,
        module: h0_2,
        classDescriptorFactories: Iterable<b_2>,
        platformDependentDeclarationFilter: c_2,
        additionalClassPartsProvider: a_2,
        isFallback: Boolean
    ): m0_2

    companion object {
        // Resolved once through META-INF/services
        private val instance: Lazy<BuiltInsLoader> =
            lazy(LazyThreadSafetyMode.PUBLICATION) {
                // If several implementations are registered, the first found wins. Finding none
                // throws.
                ServiceLoader.load(BuiltInsLoader::class.java, BuiltInsLoader::class.java.classLoader).firstOrNull()
                    ?: throw IllegalStateException(
                        "No BuiltInsLoader implementation was found. " +
                            "Please ensure that the META-INF/services/ is not stripped from your application " +
                            "and that the Java virtual machine is not running under a security manager"
                    )
            }

        fun getInstance(): BuiltInsLoader = instance.value
    }
}
