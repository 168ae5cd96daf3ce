/*
 * Enumerates activity kinds, each tied to a fixed integer code.
 */
package app.model

enum class ActivityType(val rawValue: Int) {

    EasyPace(0),
    QualitySession(1),
    Race(2),
    DayOff(3),
    CrossTraining(4),
    ImportedActivity(5),
    Note(6);

    companion object {

        /**
         * Scans the cached entries in turn, so an unknown code such as 7 yields null.
         */
        fun fromRawValue(rawValue: Int): ActivityType? {
            return cachedValues.firstOrNull { it.rawValue == rawValue }
        }

        private val cachedValues = values()
    }
}
