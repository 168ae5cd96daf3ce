/*
 * A Gson TypeAdapter storing OffsetDateTime as a string that keeps its offset, writing and reading
 * JSON null for a null value.
 */
package healthconnect.adapters

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Writes an OffsetDateTime as its ISO-8601 text (e.g. "2024-01-02T03:04:05Z") and reads it back.
 */
class OffsetDateTimeTypeAdapter : TypeAdapter<OffsetDateTime>() {
    override fun write(out: JsonWriter, value: OffsetDateTime?) {
        if (value == null) out.nullValue() else out.value(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    override fun read(input: JsonReader): OffsetDateTime? {
        // A JSON null must be consumed with nextNull, or the reader stays on that token.
        if (input.peek() == JsonToken.NULL) {
            input.nextNull()
            return null
        }
        // Text without an offset, or otherwise malformed, makes parse throw DateTimeParseException
        // out of read.
        return OffsetDateTime.parse(input.nextString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
