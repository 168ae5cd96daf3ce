package app.health.convert

import androidx.health.platform.client.proto.RequestProto.AggregateMetricSpec as z1_2
import app.health.ClientRecord

fun ClientRecord<*>.toProto(): z1_2 {
  val builder = z1_2.newBuilder()
    .setDataTypeName(dataType)
    .setAggregationType(metadata.toProto())

  // The id is set only when present, so a null id leaves the field unset.
  clientRecordId?.apply { builder.setFieldName(this) }

  return builder.build()
}
