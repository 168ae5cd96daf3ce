/*
 * Checks the proto conversions: a ClientRecord keeps its name, aggregation as a lower-case string
 * and optional field name, and a record class maps to its data type name.
 */
package app.health

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import app.health.convert.toProto
import app.health.mapping.toDataTypeName
import app.health.mapping.toHealthDataTypeProto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class HealthProtoTest {

    @Test
    fun recordsAndDataTypesConvertToTheirProtos() {
        val steps = ClientRecord<Long>("Steps", ClientRecord.Aggregation.TOTAL, "count").toProto()
        assertEquals(listOf("Steps", "total", "count"), listOf(steps.dataTypeName, steps.aggregationType, steps.fieldName))
        val sleep = ClientRecord<Long>("SleepSession", ClientRecord.Aggregation.DURATION).toProto()
        assertEquals("duration", sleep.aggregationType)
        // Without a field name the proto leaves that field unset.
        assertFalse(sleep.hasFieldName())

        assertEquals("HeartRateSeries", HeartRateRecord::class.toHealthDataTypeProto().name)
        // The bare Record base class has no data type name, so the mapping throws.
        assertThrows(UnsupportedOperationException::class.java) { Record::class.toDataTypeName() }
    }
}
