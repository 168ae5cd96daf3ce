package reflect

import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1

import kotlin.reflect.jvm.internal.KCallableImpl
import kotlin.reflect.jvm.internal.KClassImpl
import kotlin.reflect.jvm.internal.KFunctionImpl

/**
 * Returns a [Collection] of [KProperty1]s for a [KClass],
 * excluding extension members.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.memberProperties(): Collection<KProperty1<T, *>> =
    (this as KClassImpl<T>).data.value.allNonStaticMembers
        .filter { it.isNotExtension() && it is KProperty1<*, *> } as Collection<KProperty1<T, *>>

/** Returns `true` if this member is **not** an extension member. */
private fun KCallableImpl<*>.isNotExtension(): Boolean =
    this.isExtension().not()

/** Returns `true` if this member is an extension member. */
private fun KCallableImpl<*>.isExtension(): Boolean =
    this.descriptor.extensionReceiverParameter != null

/**
 * Returns a [KFunction] that represents the "primary constructor" of this [kotlin.reflect.KClass],
 * or `null` if no constructor is marked primary.
 */
fun <T : Any> KClass<T>.primaryConstructor(): KFunction<T>? =
    (this as KClassImpl<T>).constructors.find { ((it as KFunctionImpl).descriptor as ConstructorDescriptor).isPrimary }
