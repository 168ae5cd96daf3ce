package healthconnect.bridge

import com.zenledor.SpikeDataTypes
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Turns the Dart side's values into the SDK's and back.
 */
object HealthMappers {
    /**
     * A data type's name as the Dart side sends it: the lower-case name of its SpikeDataTypes
     * constant, e.g. "steps" or "heart_rate". An unknown name throws a SpikeException.
     */
    @Suppress("UNCHECKED_CAST")
    fun toSpikeDataType(name: String): SpikeDataType<SpikeData> = when (name) {
        "activities_stream" -> SpikeDataTypes.ACTIVITIES_STREAM
        "activities_summary" -> SpikeDataTypes.ACTIVITIES_SUMMARY
        "body" -> SpikeDataTypes.BODY
        "breathing" -> SpikeDataTypes.BREATHING
        "calories" -> SpikeDataTypes.CALORIES
        "distance" -> SpikeDataTypes.DISTANCE
        "glucose" -> SpikeDataTypes.GLUCOSE
        "heart_rate" -> SpikeDataTypes.HEART_RATE
        "oxygen_saturation" -> SpikeDataTypes.OXYGEN_SATURATION
        "sleep" -> SpikeDataTypes.SLEEP
        "steps" -> SpikeDataTypes.STEPS
        else -> throw SpikeExceptions.SpikeException("Unknown data type: $name")
    } as SpikeDataType<SpikeData>

    /** Milliseconds since the epoch, in the device's time zone. */
    fun toOffsetDateTime(millis: Long): OffsetDateTime =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

    /** The exception's own name, e.g. "SpikeInvalidCredentialsException". */
    fun exceptionName(e: SpikeExceptions): String = e.javaClass.simpleName

    /** "installed", "not_installed" or "not_supported". */
    fun availabilityValue(availability: HealthConnectAvailability): String = availability.name.lowercase()
}
