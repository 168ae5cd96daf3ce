/*
 * Declares a pluggable factory that builds the package-fragment provider for built-in
 * declarations, and finds its implementation through ServiceLoader. Callers get the loader from
 * getInstance, which looks it up on first access and reuses it after that. The loader then builds
 * a provider from the storage manager, module, class descriptor factories and filters it is given.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentProvider
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.AdditionalClassPartsProvider
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.ClassDescriptorFactory
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter
import java.util.ServiceLoader
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

interface BuiltInsLoader {
    fun createPackageFragmentProvider(
        storageManager: StorageManager,
        module: ModuleDescriptor,
        classDescriptorFactories: Iterable<ClassDescriptorFactory>,
        platformDependentDeclarationFilter: PlatformDependentDeclarationFilter,
        additionalClassPartsProvider: AdditionalClassPartsProvider,
        isFallback: Boolean
    ): PackageFragmentProvider

    companion object {
        // Resolved once through META-INF/services
        private val instance: Lazy<BuiltInsLoader> =
            lazy(LazyThreadSafetyMode.PUBLICATION) {
                // Searches with this interface's own class loader and takes the first registered
                // implementation; if none is registered, getInstance throws IllegalStateException.
                ServiceLoader.load(BuiltInsLoader::class.java, BuiltInsLoader::class.java.classLoader).firstOrNull()
                    ?: throw IllegalStateException(
                        "No BuiltInsLoader implementation was found. " +
                            "Please ensure that the META-INF/services/ is not stripped from your application " +
                            "and that the Java virtual machine is not running under a security manager"
                    )
            }

        /**
         * In PUBLICATION mode, concurrent first calls may each run the lookup, but all get the
         * first stored value; a failed lookup is not kept, so the next call tries again.
         */
        fun getInstance(): BuiltInsLoader = instance.value
    }
}
