package app.health

/**
 * An aggregate of a data type's records: how they are combined, and the field combined, if any.
 */
class ClientRecord<T : Any>(
    val dataType: String,
    val aggregationType: Aggregation,
    val aggregationField: String? = null,
) {
    enum class Aggregation(private val proto: String) {
        DURATION("duration"), AVERAGE("avg"), MINIMUM("min"), MAXIMUM("max"), TOTAL("total"), COUNT("count");

        fun toProto(): String = proto
    }
}
