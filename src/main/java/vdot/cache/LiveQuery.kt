/*
 * Wraps a Couchbase Lite query with a change listener and sends each new result set to a callback,
 * either as a list of Documents loaded from the database or as a LOAD_FAILED failure. start() and
 * stop() may be called in any order and any number of times, because start() first removes any
 * earlier listener.
 */
package vdot.cache

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.Document
import com.couchbase.lite.ListenerToken
import com.couchbase.lite.Query
import com.couchbase.lite.QueryChange
import common.AppLog
import common.DataResult
import app.sync.mapping.tagOf
import app.data.CacheError

class LiveQuery(
    private val database: Database,
    private val query: Query,
    private val callback: (DataResult<List<Document>, CacheError>) -> Unit
) {
    private var listenerToken: ListenerToken? = null
    private fun onQueryChange(change: QueryChange) {
        // A query error is logged and reported as LOAD_FAILED. A change with no results returns
        // early and does not call the callback.
        val liveResult: DataResult<List<Document>, CacheError> = if (change.error != null) {
            AppLog.error(tagOf(), "loadDocumentError", change.error)
            DataResult.failure(CacheError.LOAD_FAILED)
        } else {
            val rows = change.results?.allResults() ?: return
            val documents = mutableListOf<Document>()
            rows.forEach { row ->
                run {
                    val documentId = row.getDictionary(0)?.getString("documentId") ?: ""
                    // Like queryDocuments in the cache, the full Document is loaded by the row's
                    // documentId, and rows that cannot be loaded are skipped.
                    val document = database.getDocument(documentId)
                    if (document != null) documents.add(document)
                }
            }
            if (documents.size != rows.size) {
                AppLog.debug(tagOf(), "Live query data integrity error ${documents.size} vs expected ${rows.size}")
            }
            DataResult.success(documents)
        }
        callback.invoke(liveResult)
    }
    @Throws(CouchbaseLiteException::class)
    fun start() {
        stop()
        // The listener is registered before execute(), so results are delivered through
        // onQueryChange, and the value returned by execute() is not used.
        listenerToken = query.addChangeListener { change ->
            onQueryChange(change)
        }
        query.execute()
    }
    fun stop() {
        if (listenerToken != null) {
            query.removeChangeListener(listenerToken!!)
        }
        listenerToken = null
    }
}
