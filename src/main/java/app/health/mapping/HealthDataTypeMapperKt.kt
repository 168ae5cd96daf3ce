package app.health.mapping

import androidx.health.connect.client.impl.converters.datatype.RECORDS_CLASS_NAME_MAP
import androidx.health.connect.client.records.Record as DataType
import androidx.health.platform.client.proto.DataProto.DataType as s_2
import kotlin.reflect.KClass

internal fun KClass<out DataType>.toHealthDataTypeProto(): s_2 = s_2.newBuilder()
    .setName(this.toDataTypeName()).build()

/**
 * Any class absent from RECORDS_CLASS_NAME_MAP throws instead of falling back to a name.
 */
internal fun KClass<out DataType>.toDataTypeName(): String =
    RECORDS_CLASS_NAME_MAP[this] ?: throw UnsupportedOperationException("Not supported yet: $this")
