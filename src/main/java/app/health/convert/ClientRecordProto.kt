package app.health.convert

import androidx.health.platform.client.proto.RequestProto.AggregateMetricSpec
import app.health.ClientRecord

fun ClientRecord<*>.toProto(): AggregateMetricSpec {
  val builder = AggregateMetricSpec.newBuilder()
    .setDataTypeName(dataType)
    .setAggregationType(aggregationType.toProto())

  // The field is set only when present, so a null field leaves it unset.
  aggregationField?.apply { builder.setFieldName(this) }

  return builder.build()
}
