package healthconnect.metadata

/**
 * Represents the origin of a health record, wrapping a package name.
 *
 * Example usage:
 * ```
 * val dataOrigin = DataOrigin("com.example.app")
 * ```
 */
public class DataOrigin(
    val packageName: String
) {
    /**
     * Equality and hash depend only on packageName, so origins with the same package are
     * interchangeable as map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataOrigin) return false

        if (packageName != other.packageName) return false

        return true
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }
}
