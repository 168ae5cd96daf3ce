package app.builtins

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor

// True when the descriptor is a companion object and its outer class id is one of the known ids
fun BuiltinClassIds.isBuiltinClass(classDescriptor: ClassDescriptor): Boolean =
    kotlin.reflect.jvm.internal.impl.resolve.DescriptorUtils.isCompanionObject(classDescriptor) && kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt.getClassId(classDescriptor)?.outerClassId in builtinClassIds()
