package app.deserialized

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations as AnnotationSet
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor as CallableDeclaration
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor as Declaration
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor as FunctionDeclaration
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor as SimpleFunctionDeclaration
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement as Source
import kotlin.reflect.jvm.internal.impl.descriptors.impl.FunctionDescriptorImpl as FunctionBase
import kotlin.reflect.jvm.internal.impl.descriptors.impl.SimpleFunctionDescriptorImpl as SimpleFunctionBase
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.NameResolver
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.VersionRequirementTable
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Function as FunctionProto
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedContainerSource as ContainerSource
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedCallableMemberDescriptor as DeserializedMarker

/**
 * Function declaration backed by a FunctionProto. Every copy shares the same proto, name resolver,
 * type table and version requirements unchanged.
 */
internal class DeserializedClassDescriptor(
    containingDeclaration: Declaration,
    original: SimpleFunctionDeclaration?,
    annotations: AnnotationSet,
    name: Name,
    kind: CallableDeclaration.Kind,
    private val proto: FunctionProto,
    private val nameResolver: NameResolver,
    private val typeTable: TypeTable,
    val versionRequirementTable: VersionRequirementTable,
    private val containerSource: ContainerSource?,
    source: Source? = null
) : SimpleFunctionBase(containingDeclaration, original, annotations, name, kind, source ?: Source.NO_SOURCE), DeserializedMarker {
    override fun getProto() = proto
    override fun getNameResolver() = nameResolver
    override fun getTypeTable() = typeTable
    override fun getContainerSource() = containerSource

    /**
     * Copies keep the proto data and take only the new owner, kind, name, annotations and source.
     */
    override fun createSubstitutedCopy(
        newOwner: Declaration,
        original: FunctionDeclaration?,
        kind: CallableDeclaration.Kind,
        newName: Name?,
        annotations: AnnotationSet,
        source: Source
    ): FunctionBase {
        // A null name keeps this descriptor's name.
        val newName = newName ?: name
        // The cast throws ClassCastException for a non-null original that is not a
        // SimpleFunctionDeclaration. A null source in the constructor becomes Source.NO_SOURCE.
        return DeserializedClassDescriptor(
            newOwner,
            original as SimpleFunctionDeclaration?,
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
