/*
 * Holds a device's manufacturer, model and type as a value whose equals and hashCode compare all
 * three fields, so two instances built from the same values match in sets and maps.
 */
package healthconnect.metadata

/**
 * Represents a device, wrapping a manufacturer, model, and type.
 *
 * Example usage:
 * ```
 * val device = Device("Manufacturer", "Model", 0)
 * ```
 */
public class Device(
    private val manufacturer: String? = null,
    private val model: String? = null,
    private val type: Int = 0,
) {
    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass !== other?.javaClass) return false

        other as Device

        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the fields with multiplier 31, counting a null manufacturer or model as 0; all
        // defaults give 0, then 31*0+0, then 31*0+0, so 0.
        var result = manufacturer?.hashCode() ?: 0
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + type
        return result
    }
}
