/*
 * Checks that DataOrigin, Device and Metadata compare by value. They are equal when every argument
 * matches and unequal when one differs, and Metadata() equals Metadata.DEFAULT.
 */
package healthconnect.metadata

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class MetadataTest {

    @Test
    fun valuesAreEqualWhenEveryFieldIs() {
        assertEquals(DataOrigin("a"), DataOrigin("a"))
        assertNotEquals(DataOrigin("a"), DataOrigin("b"))
        assertEquals(Device("m", "x", 1), Device("m", "x", 1))
        assertNotEquals(Device("m", "x", 1), Device("m", "x", 2))
        assertEquals(Metadata.DEFAULT, Metadata())

        fun metadata(device: Device) = Metadata("id", DataOrigin("a"), Instant.ofEpochSecond(5), "c", 2, device, 1)
        assertEquals(metadata(Device("m")), metadata(Device("m")))
        assertEquals(metadata(Device("m")).hashCode(), metadata(Device("m")).hashCode())
        assertNotEquals(metadata(Device("m")), metadata(Device("n")))
    }
}
