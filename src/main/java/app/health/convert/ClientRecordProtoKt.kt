package app.health.convert

import androidx.health.platform.client.proto.RequestProto.AggregateMetricSpec
import app.health.ClientRecord

fun ClientRecord<*>.toProto(): AggregateMetricSpec {
  val builder = AggregateMetricSpec.newBuilder()
    .setDataTypeName(dataType)
    .setAggregationType(metadata.toProto())

  // The id is set only when present, so a null id leaves the field unset.
  clientRecordId?.apply { builder.setFieldName(this) }

  return builder.build()
}
