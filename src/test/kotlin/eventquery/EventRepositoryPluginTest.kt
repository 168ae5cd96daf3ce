/*
 * Tests the event repository channel end to end through DartSide. Each test first opens a session
 * on the data cache channel under a new user and upserts event documents there. It then queries
 * them on the event channel, either once with executeQuery or as a live query whose results come
 * back to Dart as onQueryResult calls. The helpers reduce each reply to the ordered list of item
 * documentIds.
 */
package eventquery

import dartside.DartSide
import dartside.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventRepositoryPluginTest {

    private val dart = DartSide()

    /**
     * Each item must be a map; a reply whose items are not a list of maps fails here with a
     * ClassCastException.
     */
    private fun ids(items: Any?) = (items as List<*>).map { (it as Map<*, *>)["documentId"] }

    /**
     * With no pairs the argument map is empty, so executeQuery runs with no filter at all.
     */
    private fun query(vararg args: Pair<String, Any?>) =
        ids(((dart.call(CHANNEL, "executeQuery", hashMapOf(*args)) as Reply.Success).value as Map<*, *>)["items"])

    private fun openWith(vararg events: List<Any>) {
        // The nano clock gives a different userDocId on each call, so no two sessions in a run
        // share a user.
        val user = "user::${System.nanoTime()}"
        dart.call(CACHE, "setupWithSession", hashMapOf("userDocId" to user, "userEmail" to "$user@example.com"))
        // Destructuring takes the first five list elements in the order id, type, eventType,
        // userId, date. The guid is always "g-" plus the id, which the eventId query below depends
        // on.
        for ((id, type, eventType, userId, date) in events) {
            dart.call(CACHE, "upsertDocument", hashMapOf("documentId" to id, "type" to type, "eventType" to eventType,
                "userId" to userId, "guid" to "g-$id", "eventDate" to date))
        }
    }

    @Test
    fun executeQueryFiltersEventsByUserIdDateTypeAndLimit() {
        openWith(
            listOf("run", "easyPace", 0, 1, "2024-05-01T06:00:00Z"),
            listOf("race", "athleteRace", 2, 1, "2024-05-10T09:00:00Z"),
            listOf("rest", "dayOff", 3, 2, "2024-06-01T00:00:00Z"),
            listOf("me", "user", 0, 1, "2024-05-01T00:00:00Z"),
        )
        // The "me" document has type "user" and is expected in no result.
        assertEquals(listOf("run", "race", "rest"), query())
        // "rest" belongs to user 2, so it drops out.
        assertEquals(listOf("run", "race"), query("userId" to 1))
        assertEquals(listOf("race"), query("eventId" to "g-race"))
        // "race" at 09:00 on 10 May is expected even though "to" is midnight of that day; "run" on
        // 1 May falls before "from".
        assertEquals(listOf("race"), query("from" to "2024-05-05T00:00:00Z", "to" to "2024-05-10T00:00:00Z"))
        assertEquals(listOf("race"), query("eventType" to "athleteRace"))
        // With nonRaceEvents the same eventType yields the documents not of that type.
        assertEquals(listOf("run", "rest"), query("eventType" to "athleteRace", "nonRaceEvents" to true))
        // Only the count is checked, not which two items come back.
        assertEquals(2, query("limit" to 2).size)
    }

    @Test
    fun startQuerySendsTheMatchingEventsOnEachChange() {
        openWith(listOf("run", "easyPace", 0, 1, "2024-05-01T06:00:00Z"))
        assertEquals(Reply.Success(true), dart.call(CHANNEL, "startQuery", hashMapOf("queryId" to "q", "userId" to 1)))
        // This document matches the query's userId 1; the next one has userId 2.
        dart.call(CACHE, "upsertDocument", hashMapOf("documentId" to "race", "type" to "athleteRace", "eventType" to 2, "userId" to 1, "eventDate" to "2024-05-10T09:00:00Z"))
        dart.call(CACHE, "upsertDocument", hashMapOf("documentId" to "other", "type" to "easyPace", "eventType" to 0, "userId" to 2, "eventDate" to "2024-05-10T09:00:00Z"))
        dart.settle()
        val results = dart.dartCalls.filter { it.method == "onQueryResult" }.map { it.arguments as Map<*, *> }
        // Exactly two results are expected, the initial [run] and then [run, race], so a third
        // onQueryResult caused by the userId 2 upsert would fail this.
        assertEquals(listOf(listOf("run"), listOf("run", "race")), results.map { ids(it["items"]) })
        assertEquals(Reply.NotImplemented, dart.call(CHANNEL, "noSuchMethod"))
    }

    private companion object {
        const val CHANNEL = "flutter.native/eventRepository"
        const val CACHE = "flutter.native/dataCache"
    }
}
