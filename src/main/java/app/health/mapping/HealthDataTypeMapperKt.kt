package app.health.mapping

import androidx.health.platform.client.proto.s_2
import app.health.records.DataType
import kotlin.reflect.KClass

internal fun KClass<out DataType>.toHealthDataTypeProto(): s_2 = s_2.b0()
    .P(this.toDataTypeName()).build()

/**
 * Any class absent from DataTypeNames.map throws instead of falling back to a name.
 */
internal fun KClass<out DataType>.toDataTypeName(): String =
    DataTypeNames.map[this] ?: throw UnsupportedOperationException("Not supported yet: $this")
