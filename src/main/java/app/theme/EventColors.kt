/*
 * Maps training levels and activity types to resolved color ints from app resources. Level colors
 * are looked up on every call, while the per-type and share-summary colors are resolved once
 * through lazy holders and then reused. Every lookup goes through resolveColor, which needs
 * AppContextHolder to hold a context first.
 */
package app.theme

import app.core.AppContextHolder
import app.model.ActivityType
import com.runsmartproject.calendar.R

class EventColors {


    companion object {
        /**
         * Eleven entries indexed by level, so valid levels are 0 through 10.
         */
        private val levelColors = arrayListOf(
            R.color.vdot_level_0_color, R.color.vdot_level_1_color,
            R.color.vdot_level_2_color, R.color.vdot_level_3_color,
            R.color.vdot_level_4_color, R.color.vdot_level_5_color,
            R.color.vdot_level_6_color, R.color.vdot_level_7_color,
            R.color.vdot_level_8_color, R.color.vdot_level_9_color,
            R.color.vdot_level_10_color
        )

        fun levelColor(level: Int): Int {
            // Out-of-range levels such as -1 or 11 fall back to the level 0 color rather than
            // throwing.
            val resId = if (level in levelColors.indices) {
                levelColors[level]
            } else {
                R.color.vdot_level_0_color
            }
            // Unlike the lazy colors below, this resolves the resource on each call.
            return resolveColor(resId)
        }

        /**
         * Resolved on first read and kept for the life of the process.
         */
        private val easyPaceColor: Lazy<Int> = lazy {
            resolveColor(R.color.easy_pace_color)
        }
        private val qualitySessionColor: Lazy<Int> = lazy {
            resolveColor(R.color.quality_session_color)
        }
        private val raceColor: Lazy<Int> = lazy {
            resolveColor(R.color.athlete_race_color)
        }
        private val crossTrainingColor: Lazy<Int> = lazy {
            resolveColor(R.color.cross_training_color)
        }
        private val dayOffColor: Lazy<Int> = lazy {
            resolveColor(R.color.day_off_color)
        }
        private val noteColor: Lazy<Int> = lazy {
            resolveColor(R.color.note_color)
        }
        private val importedActivityColor: Lazy<Int> = lazy {
            resolveColor(R.color.imported_activity_color)
        }
        private val vdotShareSummaryTitle: Lazy<Int> = lazy {
            resolveColor(R.color.vdot_share_summary_title)
        }
        private val vdotShareSummaryValue: Lazy<Int> = lazy {
            resolveColor(R.color.vdot_share_summary_value)
        }
        private val vdotShareSummaryText: Lazy<Int> = lazy {
            resolveColor(R.color.vdot_share_summary_text)
        }
        private val vdotShareWorkoutRoute: Lazy<Int> = lazy {
            resolveColor(R.color.vdot_share_workout_route)
        }

        /**
         * Each listed type gets its own color, and any other ActivityType value falls to the
         * imported activity color.
         */
        fun colorFor(eventType: ActivityType): Int {
            return when (eventType) {
                ActivityType.EasyPace -> easyPaceColor.value
                ActivityType.QualitySession -> qualitySessionColor.value
                ActivityType.Race -> raceColor.value
                ActivityType.CrossTraining -> crossTrainingColor.value
                ActivityType.DayOff -> dayOffColor.value
                ActivityType.Note -> noteColor.value
                else -> importedActivityColor.value
            }
        }

        fun readVdotShareSummaryText(): Int {
            return vdotShareSummaryText.value
        }

        fun readVdotShareSummaryValue(): Int {
            return vdotShareSummaryValue.value
        }

        fun readVdotShareWorkoutRoute(): Int {
            return vdotShareWorkoutRoute.value
        }

        private fun resolveColor(resId: Int): Int {
            // Passing a null theme resolves the color without theme attributes, using only the
            // resource values.
            return AppContextHolder.getContext().resources.getColor(resId, null)
        }
    }
}
