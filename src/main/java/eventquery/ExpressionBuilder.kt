/*
 * Turns a channel call's arguments into one Couchbase Lite filter expression, which both query
 * handlers use, so a change here alters live and one-off queries alike.
 */
package eventquery

import app.channel.MethodArguments
import app.channel.getBoolean
import app.channel.getInt
import app.channel.getString
import com.couchbase.lite.Expression
import vdot.cache.QueryFilters
import android.text.TextUtils

internal fun MethodArguments.toEventFilter(): Expression {
    val userId = getInt("userId")
    val from = QueryFilters.formatDateOrEmpty(getDate("from"))
    val to = QueryFilters.formatDateRangeEnd(getDate("to"))
    val eventType = getString("eventType")
    val nonRaceEvents = getBoolean("nonRaceEvents")
    val eventId = getString("eventId")

    // The type clause comes first: nonRaceEvents wins over eventType, and an empty or missing
    // eventType falls back to the general activity types.
    var expression: Expression =
        when {
            nonRaceEvents -> QueryFilters.TrainingActivityTypes
            TextUtils.isEmpty(eventType) -> QueryFilters.ActivityTypes
            else -> QueryFilters.typeEquals(eventType)
        }

    // Each optional filter is ANDed on only when set, so a userId of 0 or less, or an empty
    // eventId or date, adds no clause.
    if (userId > 0) {
        expression =
            expression.and(
                Expression.property("userId").equalTo(Expression.intValue(userId)),
            )
    }

    if (!TextUtils.isEmpty(eventId)) {
        expression =
            expression.and(
                Expression.property("guid").equalTo(Expression.string(eventId)),
            )
    }

    // Dates compare as strings, so the bounds hold only when stored eventDate values share the
    // formatted, sortable layout.
    if (!TextUtils.isEmpty(from)) {
        expression =
            expression.and(
                Expression.property("eventDate").greaterThanOrEqualTo(Expression.string(from)),
            )
    }

    if (!TextUtils.isEmpty(to)) {
        expression =
            expression.and(
                Expression.property("eventDate").lessThanOrEqualTo(Expression.string(to)),
            )
    }

    return expression
}
