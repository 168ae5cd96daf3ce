package app.health.mapping

import androidx.health.connect.client.impl.converters.datatype.RECORDS_CLASS_NAME_MAP
import androidx.health.connect.client.records.Record
import androidx.health.platform.client.proto.DataProto.DataType
import kotlin.reflect.KClass

internal fun KClass<out Record>.toHealthDataTypeProto(): DataType = DataType.newBuilder()
    .setName(this.toDataTypeName()).build()

/**
 * Any class absent from RECORDS_CLASS_NAME_MAP throws instead of falling back to a name.
 */
internal fun KClass<out Record>.toDataTypeName(): String =
    RECORDS_CLASS_NAME_MAP[this] ?: throw UnsupportedOperationException("Not supported yet: $this")
