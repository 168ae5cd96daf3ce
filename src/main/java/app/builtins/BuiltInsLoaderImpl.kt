/*
 * Implements BuiltInsLoader by passing every call on to kotlin-reflect's internal loader, which is
 * imported under the alias ReflectBuiltInsLoader to keep the two same-named classes apart. No
 * state of its own is kept beyond that one delegate.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.AdditionalClassPartsProvider
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.ClassDescriptorFactory
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.builtins.BuiltInsLoaderImpl as ReflectBuiltInsLoader

/**
 * The loader registered in META-INF/services; hands each call on to kotlin-reflect's own loader.
 */
class BuiltInsLoaderImpl : BuiltInsLoader {
    /**
     * One delegate per instance, created together with it and reused for every call.
     */
    private val loader = ReflectBuiltInsLoader()

    /**
     * Passes all six arguments to the delegate unchanged and in the same order, and returns its
     * provider as is.
     */
    override fun createPackageFragmentProvider(
        storageManager: StorageManager,
        module: ModuleDescriptor,
        classDescriptorFactories: Iterable<ClassDescriptorFactory>,
        platformDependentDeclarationFilter: PlatformDependentDeclarationFilter,
        additionalClassPartsProvider: AdditionalClassPartsProvider,
        isFallback: Boolean
    ) = loader.createPackageFragmentProvider(
        storageManager, module, classDescriptorFactories, platformDependentDeclarationFilter, additionalClassPartsProvider, isFallback
    )
}
