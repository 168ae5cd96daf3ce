/*
 * Describes a health record's identity and source: id, origin app, last-modified time, client
 * record id and version, device and recording method. Every field has a default, so Metadata() and
 * DEFAULT need no arguments. Equality and hashing cover all seven fields, delegating to DataOrigin
 * and Device, so two instances match only when every field does.
 */
package healthconnect.metadata

import java.time.Instant

/**
 * Metadata to identify health records.
 *
 * This class represents the metadata for health records, including information about the record's
 * origin, modification time, and other identifiers.
 */
public class Metadata(
    private val id: String = "",
    public val dataOrigin: DataOrigin = DataOrigin(""),
    private val lastModifiedTime: Instant = Instant.EPOCH,
    private val clientRecordId: String? = null,
    private val clientRecordVersion: Long = 0,
    private val device: Device? = null,
    public val recordingMethod: Int = 0
) {
    companion object {
        /**
         * Metadata with all default values.
         */
        val DEFAULT = Metadata()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Metadata) return false

        if (id != other.id) return false
        if (dataOrigin != other.dataOrigin) return false
        if (lastModifiedTime != other.lastModifiedTime) return false
        if (clientRecordId != other.clientRecordId) return false
        if (clientRecordVersion != other.clientRecordVersion) return false
        if (device != other.device) return false
        if (recordingMethod != other.recordingMethod) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + dataOrigin.hashCode()
        result = 31 * result + lastModifiedTime.hashCode()
        // A null clientRecordId or device adds 0, matching the null-safe comparisons in equals.
        result = 31 * result + (clientRecordId?.hashCode() ?: 0)
        result = 31 * result + clientRecordVersion.hashCode()
        result = 31 * result + (device?.hashCode() ?: 0)
        result = 31 * result + recordingMethod.hashCode()
        return result
    }
}
