package app.deserialized

import annotations.AnnotationSet
import descriptors.CallableDeclaration
import descriptors.Declaration
import descriptors.FunctionDeclaration
import descriptors.SimpleFunctionDeclaration
import descriptors.Source
import functionimpl.FunctionBase
import functionimpl.SimpleFunctionBase
import metadata.NameResolver
import metadata.TypeTable
import metadata.VersionRequirementTable
import naming.Name
import proto.FunctionProto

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
    override val proto: FunctionProto,
    override val nameResolver: NameResolver,
    override val typeTable: TypeTable,
    val versionRequirementTable: VersionRequirementTable,
    override val containerSource: ContainerSource?,
    source: Source? = null
) : SimpleFunctionBase(containingDeclaration, original, annotations, name, kind, source ?: Source.NONE), DeserializedMarker {

    /**
     * Copies keep the proto data and take only the new owner, kind, name, annotations and source.
     */
    override fun createCopy(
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
        // SimpleFunctionDeclaration. A null source in the constructor becomes Source.NONE.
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
            applyCopiedState(this@DeserializedClassDescriptor.copiedState())
        }
    }
}
