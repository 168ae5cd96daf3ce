/*
 * Holds shared query expressions and date-string helpers for building filters on the "type" and
 * date properties of cached documents. The type expressions are built once in the companion object
 * and returned through getters. The date helpers format a day as UTC "yyyy-MM-dd" strings, so
 * dates can be compared as text.
 */
package vdot.cache

import com.couchbase.lite.Expression
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class QueryFilters {
    companion object {
        // Activity
        private val activityTypes: Expression = Expression.property("type").`in`(
            Expression.string("easyPace"), Expression.string("qualitySession"), Expression.string("athleteRace"),
            Expression.string("importedActivity"), Expression.string("crossTraining"),
            Expression.string("dayOff"), Expression.string("noteActivity")
        )
        val ActivityTypes: Expression; get() = activityTypes
        /**
         * This list contains the same types as activityTypes except "athleteRace".
         */
        private val trainingActivityTypes: Expression = Expression.property("type").`in`(
            Expression.string("easyPace"), Expression.string("qualitySession"),
            Expression.string("importedActivity"), Expression.string("crossTraining"),
            Expression.string("dayOff"), Expression.string("noteActivity")
        )
        val TrainingActivityTypes: Expression; get() = trainingActivityTypes

        // User
        private val userTypeFilter: Expression = Expression.property("type").equalTo(Expression.string("user"))

        // CoachAthlete
        private val coachAthleteTypeFilter: Expression = Expression.property("type").equalTo(Expression.string("coachAthlete"))

        // CustomPace
        private val customPaceTypeFilter: Expression = Expression.property("type").equalTo(Expression.string("customPace"))

        /**
         * Builds a new equality filter on the "type" property for any type name.
         */
        fun typeEquals(type: String): Expression {
            return Expression.property("type").equalTo(Expression.string(type))
        }

        // High private-use character appended to close a string range
        private fun upperBound(): String {
            return "\uefff"
        }
        /**
         * Appending the bound to a day gives an inclusive end for a string range. Any stored value
         * that starts with that day, including a time suffix, sorts below it. A null date returns
         * only the bound, which leaves the range open at the top.
         */
        fun formatDateRangeEnd(date: Date?): String {
            if (date == null) return upperBound()
            return formatDay(date) + upperBound()

        }
        private fun formatDay(date: Date): String {
            var result = ""
            try {
                // A new formatter is created on each call. UTC keeps the day the same on every
                // device time zone, and Locale.US keeps the digits ASCII.
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                result = formatter.format(date)
            } catch (e: ParseException) {
            } catch (e: NullPointerException) {
            }
            return result
        }
        /**
         * Unlike formatDateRangeEnd, a null date gives an empty string instead of an upper bound.
         */
        fun formatDateOrEmpty(date: Date?): String {
            if (date == null) return ""
            return formatDay(date)
        }
    }
}
