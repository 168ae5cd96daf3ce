/*
 * Builds a simple function descriptor that also carries the protobuf function record, name
 * resolver, type table, version requirements and container source it was read from, so code
 * handling deserialized members can reach that metadata. It adds no behaviour to
 * SimpleFunctionDescriptorImpl beyond storing these values and exposing them. Copies are made
 * through createSubstitutedCopy, which rebuilds this same class around the new owner, name, kind,
 * annotations and source.
 */
package app.deserialized

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.descriptors.impl.FunctionDescriptorImpl
import kotlin.reflect.jvm.internal.impl.descriptors.impl.SimpleFunctionDescriptorImpl
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.NameResolver
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.VersionRequirementTable
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedContainerSource
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedCallableMemberDescriptor

/**
 * Function declaration backed by a ProtoBuf.Function. Every copy shares the same proto, name resolver,
 * type table and version requirements unchanged.
 */
internal class DeserializedClassDescriptor(
    containingDeclaration: DeclarationDescriptor,
    original: SimpleFunctionDescriptor?,
    annotations: Annotations,
    name: Name,
    kind: CallableMemberDescriptor.Kind,
    private val proto: ProtoBuf.Function,
    private val nameResolver: NameResolver,
    private val typeTable: TypeTable,
    val versionRequirementTable: VersionRequirementTable,
    private val containerSource: DeserializedContainerSource?,
    source: SourceElement? = null
) : SimpleFunctionDescriptorImpl(containingDeclaration, original, annotations, name, kind, source ?: SourceElement.NO_SOURCE), DeserializedCallableMemberDescriptor {
    /**
     * These getters return the constructor values unchanged to satisfy
     * DeserializedCallableMemberDescriptor; versionRequirementTable is exposed as a public
     * property instead.
     */
    override fun getProto() = proto
    override fun getNameResolver() = nameResolver
    override fun getTypeTable() = typeTable
    override fun getContainerSource() = containerSource

    /**
     * The base class's copy logic calls this; returning this class rather than a plain
     * FunctionDescriptorImpl keeps the metadata reachable on every substituted copy.
     */
    override fun createSubstitutedCopy(
        newOwner: DeclarationDescriptor,
        original: FunctionDescriptor?,
        kind: CallableMemberDescriptor.Kind,
        newName: Name?,
        annotations: Annotations,
        source: SourceElement
    ): FunctionDescriptorImpl {
        // A null newName keeps the current name, so copying a function named foo with no new name
        // yields another foo.
        val newName = newName ?: name
        // The cast throws ClassCastException for a non-null original that is not a
        // SimpleFunctionDescriptor. A null source in the constructor becomes SourceElement.NO_SOURCE.
        return DeserializedClassDescriptor(
            newOwner,
            original as SimpleFunctionDescriptor?,
            annotations,
            newName,
            kind,
            proto,
            nameResolver,
            typeTable,
            versionRequirementTable,
            containerSource,
            source
        ).apply {
            // carry this descriptor's state over to the copy
            setHasStableParameterNames(this@DeserializedClassDescriptor.hasStableParameterNames())
        }
    }
}
