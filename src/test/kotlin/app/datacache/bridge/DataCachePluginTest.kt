/*
 * Robolectric tests that drive the data-cache channel through a simulated Dart side: each helper
 * sends a method call with an argument map and returns the Reply, while the calls the plugin makes
 * back to Dart are collected in dartCalls. The tests cover opening a per-user database, upserting
 * every document type, deleting, document and query listeners, and the error codes each method
 * replies when no session is open. settle is called before dartCalls is inspected.
 */
package app.datacache.bridge

import dartside.DartSide
import dartside.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataCachePluginTest {

    private val dart = DartSide()
    // The cache outlives a test, so each test opens its own user's database.
    private val user = "user::${System.nanoTime()}"

    /**
     * Sends one call on CHANNEL with the pairs as its argument map and returns the Reply.
     */
    private fun cache(method: String, vararg args: Pair<String, Any?>) = dart.call(CHANNEL, method, hashMapOf(*args))
    /**
     * The email is built from the id, so each id opens a database of its own.
     */
    private fun open(id: String = user) =
        cache("setupWithSession", "userDocId" to id, "userEmail" to "$id@example.com", "expires" to "2030-01-01T00:00:00Z")
    private fun upsert(id: String, type: String, vararg fields: Pair<String, Any?>) =
        cache("upsertDocument", "documentId" to id, "type" to type, *fields)
    private fun read(id: String) = cache("getDocument", "documentId" to id)
    /**
     * The casts throw ClassCastException when the read replied an error, so use this only for
     * documents expected to exist.
     */
    private fun doc(id: String) = (read(id) as Reply.Success).value as Map<*, *>
    /**
     * Argument maps of each call the plugin made to Dart under that method name, in call order.
     */
    private fun changes(method: String) = dart.dartCalls.filter { it.method == method }.map { it.arguments as Map<*, *> }
    /**
     * Document ids of a reply's item list.
     */
    private fun ids(items: Any?) = (items as List<*>).map { (it as Map<*, *>)["documentId"] }

    @Test
    fun setupWithSessionOpensTheDatabaseOfTheUsersEmail() {
        // A successful open replies an empty map.
        assertEquals(Reply.Success(emptyMap<String, Any>()), open())
        upsert("pace", "customPace", "name" to "Tempo")
        // Another user's database hides the first document, answering with code 0; reopening the
        // first user's database shows it again, so the data persisted.
        open("other-$user")
        assertEquals(Reply.Error("0", "Failed to get document with id pace"), read("pace"))
        open()
        assertEquals("Tempo", doc("pace")["name"])
    }

    @Test
    fun upsertDocumentWritesTheFieldsOfEachTypeAndKeepsAnExistingDocumentsKeys() {
        open()
        // Each case gives a document type, the fields to write and one key/value expected back;
        // qualitySession comes back with an empty items list although none was sent.
        val cases = listOf(
            Triple("user", arrayOf<Pair<String, Any?>>("firstName" to "Ada"), "firstName" to "Ada"),
            Triple("customPace", arrayOf("percentage" to 80.0), "percentage" to 80.0),
            Triple("easyPace", arrayOf("eventType" to 0, "distance" to 8000.0), "distance" to 8000.0),
            Triple("qualitySession", arrayOf("eventType" to 1, "warmup" to 2.0), "items" to emptyList<Any>()),
            Triple("athleteRace", arrayOf("eventType" to 2, "raceName" to "10K"), "raceName" to "10K"),
            Triple("dayOff", arrayOf("eventType" to 3, "notes" to "rest"), "notes" to "rest"),
            Triple("crossTraining", arrayOf("eventType" to 4, "crossTrainingType" to 3), "crossTrainingType" to 3),
            Triple("importedActivity", arrayOf("eventType" to 5, "distanceUnit" to 1), "distanceUnit" to 1),
            Triple("noteActivity", arrayOf("eventType" to 6, "createdBy" to 7), "createdBy" to 7),
            Triple("customCrossTraining", arrayOf("name" to "Rowing"), "name" to "Rowing"),
            Triple("customStrengthExercise", arrayOf("name" to "Squat"), "name" to "Squat"),
            Triple("atPrefs", arrayOf("trainingDays" to arrayListOf(1, 3)), "trainingDays" to listOf(1, 3)),
            Triple("coachAthlete", arrayOf("coachId" to 9), "coachId" to 9),
        )
        for ((type, fields, expected) in cases) {
            // Every type's upsert replies true.
            assertEquals(Reply.Success(true), upsert("doc-$type", type, *fields))
            val stored = doc("doc-$type")
            // documentId and type are stored alongside the written fields.
            assertEquals(listOf("doc-$type", type, expected.second), listOf(stored["documentId"], stored["type"], stored[expected.first]))
        }
        // Upserting an existing id under another type keeps the stored type, easyPace, but takes
        // the new fields, so raceName reads 5K.
        upsert("doc-easyPace", "athleteRace", "eventType" to 2, "raceName" to "5K")
        val updated = doc("doc-easyPace")
        assertEquals(listOf("doc-easyPace", "easyPace", "5K"), listOf(updated["documentId"], updated["type"], updated["raceName"]))
    }

    @Test
    fun deleteDocumentAndDeleteDocumentsRemoveThem() {
        open()
        listOf("a", "b", "c").forEach { upsert(it, "dayOff") }
        assertEquals(Reply.Success(true), cache("deleteDocument", "documentId" to "a"))
        // deleteDocuments succeeds even though one of its ids, missing, does not exist.
        assertEquals(Reply.Success(true), cache("deleteDocuments", "documentIds" to arrayListOf("b", "missing")))
        // Deleted documents read back with error code 0, the not-found code while a session is
        // open.
        assertEquals(listOf("0", "0"), listOf(read("a"), read("b")).map { (it as Reply.Error).code })
        assertEquals("c", doc("c")["documentId"])
    }

    @Test
    fun documentListenersHearChangesUntilRemoved() {
        open()
        upsert("run", "easyPace", "eventType" to 0)
        // Adding the listener sends nothing for the current document; only later changes to run
        // reach Dart.
        assertEquals(Reply.Success(true), cache("addDocumentListener", "documentId" to "run"))
        upsert("run", "easyPace", "eventType" to 0, "distance" to 5000.0)
        // A change to another document sends nothing to run's listener.
        upsert("other", "easyPace", "eventType" to 0)
        dart.settle()
        assertEquals(listOf("run" to 5000.0), changes("onDocumentChanged").map { it["documentId"] to it["distance"] })
        assertEquals(Reply.Success(true), cache("removeDocumentListener", "documentId" to "run"))
        upsert("run", "easyPace", "eventType" to 0, "distance" to 6000.0)
        dart.settle()
        // After removal the 6000 write sends nothing, so the count stays at 1.
        assertEquals(1, changes("onDocumentChanged").size)
    }

    @Test
    fun executeAllDocsQueryRepliesTheDocumentsOfTheType() {
        open()
        upsert("r1", "athleteRace", "eventType" to 2)
        upsert("e1", "easyPace", "eventType" to 0)
        upsert("r2", "athleteRace", "eventType" to 2)
        val reply = cache("executeAllDocsQuery", "documentType" to "athleteRace") as Reply.Success
        // Only the athleteRace documents come back, in the order r1, r2.
        assertEquals(listOf("r1", "r2"), ids((reply.value as Map<*, *>)["items"]))
    }

    @Test
    fun startAllDocsQuerySendsResultsUntilTheListenerIsRemoved() {
        open()
        upsert("r1", "athleteRace", "eventType" to 2)
        // Replies true at once; results arrive later as onQueryResult calls tagged with the
        // queryId.
        assertEquals(Reply.Success(true), cache("startAllDocsQuery", "documentType" to "athleteRace", "queryId" to "races"))
        upsert("r2", "athleteRace", "eventType" to 2)
        upsert("e1", "easyPace", "eventType" to 0)
        dart.settle()
        assertEquals(Reply.Success(true), cache("removeQueryListener", "queryId" to "races"))
        upsert("r3", "athleteRace", "eventType" to 2)
        dart.settle()
        val results = changes("onQueryResult")
        // Exactly two results, first [r1] and then [r1, r2]; neither e1's write nor r3's write
        // after removal adds a third.
        assertEquals(listOf("races", "races"), results.map { it["queryId"] })
        assertEquals(listOf(listOf("r1"), listOf("r1", "r2")), results.map { ids(it["items"]) })
    }

    @Test
    fun clearDatabaseDropsTheDocumentsAndCallsWithoutAnOpenSessionReplyErrors() {
        // Closing first guarantees no session is open, whatever an earlier test left behind.
        cache("closeSession")
        // With no session a read replies code 1 with the same message as a not-found read.
        assertEquals(Reply.Error("1", "Failed to get document with id x"), read("x"))
        open()
        upsert("x", "dayOff")
        assertEquals(Reply.Success(true), cache("clearDatabase"))
        open()
        // clearDatabase removed x, so after reopening, the read replies the not-found code 0.
        assertEquals("0", (read("x") as Reply.Error).code)
        upsert("x", "dayOff")
        assertEquals(Reply.Success(true), cache("closeSession"))
        // With the session closed, each method replies its own code: getDocument 1, upsertDocument
        // 2, deleteDocument 3, executeAllDocsQuery 1.
        assertEquals(
            listOf("1", "2", "3", "1"),
            listOf(read("x"), upsert("y", "dayOff"), cache("deleteDocument", "documentId" to "x"),
                cache("executeAllDocsQuery", "documentType" to "dayOff")).map { (it as Reply.Error).code }
        )
        // An unknown method replies NotImplemented even while no session is open.
        assertEquals(Reply.NotImplemented, cache("noSuchMethod"))
    }

    private companion object {
        /**
         * The test's calls reach the plugin only through this channel name.
         */
        const val CHANNEL = "flutter.native/dataCache"
    }
}
