/*
 * Stores one Couchbase Lite database per signed-in user and serves single-document reads, writes
 * and deletes, filtered queries, and live queries through the CacheStore interface. open() creates
 * or reuses the database and registers a database change listener. Changes to document ids in
 * watchedDocumentIds are forwarded to DataCachePlugin. Live queries are kept by id in liveQueries
 * and push their results to the same plugin. closeDatabase() is the single teardown path, so
 * close, delete and a failed open all leave the same empty state.
 */
package vdot.cache

import app.datacache.bridge.DataCachePlugin
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseChange
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import common.AppLog
import common.DataResult
import app.sync.mapping.hash
import app.sync.mapping.tagOf
import app.model.AuthSession
import app.model.DocumentView
import app.data.CacheError
import app.data.CacheStore
import java.security.NoSuchAlgorithmException

class CouchbaseCache private constructor() : CacheStore {

    companion object CacheHolder {
        /**
         * Built once, on first call to getInstance(), and shared by every caller afterwards.
         */
        private val instance by lazy { CouchbaseCache() }
        fun getInstance(): CacheStore { return instance }
    }

    private var database: Database? = null
    private var authSession: AuthSession? = null
    private var listenerToken: com.couchbase.lite.ListenerToken? = null
    /**
     * Ids whose changes onDatabaseChange forwards to the plugin. The user's own document id is
     * added on each open().
     */
    private val watchedDocumentIds = HashSet<String>()
    /**
     * Keyed by the caller's queryId. At most one LiveQuery exists per id because startLiveQuery
     * stops any previous one first.
     */
    private val liveQueries = HashMap<String, LiveQuery>()

    // --- internal ---
    private fun closeLiveQueries() {
        // Stops each query's listener before the map is emptied, so no LiveQuery keeps delivering
        // after its database is closed.
        liveQueries.forEach { it.value.stop() }
        liveQueries.clear()
    }
    /**
     * Returns true when close or delete succeeds and false when it throws. The finally block
     * resets the database, token, session and watched ids in both cases, so the instance can
     * always be reopened.
     */
    private fun closeDatabase(deleteDatabase: Boolean) : Boolean {
        return try  {
            val database = this.database
            val listenerToken = this.listenerToken
            // The listener is removed while the database is still open, before it is closed or
            // deleted.
            if (listenerToken != null && database != null) {
                database.removeChangeListener(listenerToken)
            }
            closeLiveQueries()
            if (deleteDatabase) {
                database?.delete()
            } else {
                database?.close()
            }
            true
        } catch (e: Exception) {
            if (deleteDatabase) {
                AppLog.error(tagOf(), "Delete database error", e)
            } else {
                AppLog.error(tagOf(), "Close database error", e)
            }
            false
        } finally {
            database = null
            listenerToken = null
            authSession = null
            watchedDocumentIds.clear()
        }
    }
    private fun isSameSession(authSession: AuthSession): Boolean {
        val currentAuth = this.authSession ?: return false
        // Sessions match on userDocId alone; other AuthSession fields are not compared.
        return currentAuth.userDocId == authSession.userDocId
    }
    @Throws(CouchbaseLiteException::class)
    private fun restartLiveQueries() {
        // Each query is stopped and started again so its listener is re-registered. After close()
        // the map is empty, so this only affects queries started while the same database stayed
        // open.
        liveQueries.forEach { it.value.stop(); it.value.start() }
    }
    private fun attachChangeListener(database: Database) {
        // Clears any earlier registration so only one listener is ever active on the current
        // database.
        if (listenerToken != null) {
            database.removeChangeListener(listenerToken!!)
            listenerToken = null
        }
        listenerToken = database.addChangeListener { change ->
            this@CouchbaseCache.onDatabaseChange(change)
        }
    }
    private fun onDatabaseChange(change: DatabaseChange) {
        change.documentIDs.forEach { documentId ->
            if (watchedDocumentIds.contains(documentId)) {
                // The document is read again from the database rather than taken from the change.
                // A deleted document returns null here and is not sent.
                val document = change.database.getDocument(documentId)
                if (document != null) DataCachePlugin.plugin?.sendDocumentChanged(document.toMap())
            }
        }
    }

    // --- public ---
    @Throws(NoSuchAlgorithmException::class)
    override fun open(authSession: AuthSession, callback: (DataResult<DocumentView, CacheError>) -> Unit) {
        try {
            val isOpen = database != null
            // A new database is opened when the user changes or none is open. A repeat call for
            // the same user keeps the open database.
            if (!isSameSession(authSession) || !isOpen) {
                // close() also clears the watched ids and live queries left by the previous user.
                close()
                // The file name is derived from a hash of the email, so each user has a separate
                // database.
                val databaseName = "app_cache_${authSession.userEmail.hash()}"
                this.database = Database(databaseName, DatabaseConfiguration())
                attachChangeListener(this.database!!)
            }
            this.authSession = authSession
            watchedDocumentIds.add(authSession.userDocId)
            restartLiveQueries()

            // The callback receives a new, empty MutableDocument that carries the user's id, not
            // the stored user document.
            val result = DocumentView(MutableDocument(authSession.userDocId))
            callback(DataResult.success(result))
        } catch (e: CouchbaseLiteException) {
            // A failed open is torn down completely, so no half-opened database stays assigned.
            close()
            AppLog.error(tagOf(), "Open database error", e)
            callback(DataResult.failure(CacheError.OPEN_DATABASE_FAILED))
        }
    }
    override fun close() {
        closeDatabase(false)
    }
    override fun deleteDatabase(): DataResult<Boolean, CacheError> {
        return if (closeDatabase(true)) DataResult.success(true)
        else DataResult.failure(CacheError.DELETE_FAILED)
    }
    override fun forgetDocument(documentId: String) {
        watchedDocumentIds.remove(documentId)
    }
    override fun watchDocument(documentId: String) {
        watchedDocumentIds.add(documentId)
    }

    override fun getDocument(documentId: String): DataResult<Document, CacheError> {
        val database = this.database
        if (database != null) {
            try {
                val result = database.getDocument(documentId)
                // A missing document gives NOT_FOUND. LOAD_FAILED is used only when no database is
                // open or the read throws.
                return if (result != null) DataResult.success(result)
                else DataResult.failure(CacheError.NOT_FOUND)
            } catch (e: CouchbaseLiteException) {
                AppLog.error(tagOf(), "Get document error", e)
            }
        }
        return DataResult.failure(CacheError.LOAD_FAILED)
    }
    override fun saveDocument(document: MutableDocument): DataResult<Boolean, CacheError> {
        val database = this.database ?: return DataResult.failure(CacheError.SAVE_FAILED)
        return try {
            database.save(document)
            DataResult.success(true)
        } catch (e: CouchbaseLiteException) {
            AppLog.error(tagOf(), "Save document error", e)
            DataResult.failure(CacheError.SAVE_FAILED)
        }
    }

    override fun deleteDocument(documentId: String): DataResult<Boolean, CacheError> {
        val database = this.database ?: return DataResult.failure(CacheError.DELETE_FAILED)
        return try {
            val document = database.getDocument(documentId)
            // Deleting an id that is not stored still counts as success.
            if (document != null) {
                database.delete(document)
            }
            DataResult.success(true)
        } catch (e: CouchbaseLiteException) {
            AppLog.error(tagOf(), "Delete document error", e)
            DataResult.failure(CacheError.DELETE_FAILED)
        }
    }
    /**
     * Each id is tried even after a failure. For example, three ids with one failure log "1/3" and
     * return DELETE_FAILED.
     */
    override fun deleteDocuments(documentIds: List<String>): DataResult<Boolean, CacheError> {
        var failedCount: Int = 0
        documentIds.forEach { id ->
            val result = deleteDocument(id)
            if (!result.isSuccess) {
                failedCount++
            }
        }
        return if (failedCount == 0) DataResult.success(true) else {
            AppLog.error(tagOf(), "Delete Documents failed ${failedCount}/${documentIds.size}")
            DataResult.failure(CacheError.DELETE_FAILED)
        }
    }

    override fun queryDocuments(where: Expression, limit: Int): DataResult<List<Document>, CacheError> {
        try {
            val database = this.database ?: return DataResult.failure(CacheError.LOAD_FAILED)
            // A limit of zero or less means no limit clause. For example, limit 5 returns at most
            // five rows, while limit 0 returns every match.
            val query: Query = if (limit > 0) QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(database))
                .where(where)
                .limit(com.couchbase.lite.Expression.intValue(limit))
            else QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(database))
                .where(where)
            val rows = query.execute().allResults() ?: return DataResult.success(ArrayList())
            val documents = mutableListOf<Document>()
            rows.forEach { row ->
                run {
                    // Each row holds the selected document's properties under index 0
                    val documentId = row.getDictionary(0)?.getString("documentId") ?: ""
                    // Each row's stored documentId is used to load the full Document object.
                    val document = database.getDocument(documentId)
                    if (document != null) documents.add(document)
                }
            }
            // Rows whose document cannot be loaded are dropped. The mismatch is only logged, and
            // the result is still a success.
            if (documents.size != rows.size) {
                AppLog.debug(tagOf(), "Query data integrity error ${documents.size} vs expected ${rows.size}")
            }
            return DataResult.success(documents)
        } catch (e: CouchbaseLiteException) {
            AppLog.error(tagOf(), "Get document error", e)
        }
        return DataResult.failure(CacheError.LOAD_FAILED)
    }
    @Throws(CouchbaseLiteException::class)
    override fun startLiveQuery(queryId: String, where: Expression) {
        stopLiveQuery(queryId)
        // Without an open database, nothing is registered and the call returns quietly.
        val database = this.database ?: return
        val query = QueryBuilder.select(SelectResult.all())
            .from(DataSource.database(database))
            .where(where)
        val liveQuery = LiveQuery(database, query) { result ->
            result.fold({ documents ->
                val items = documents.map { doc -> doc.toMap() }
                DataCachePlugin.plugin?.sendQueryResult(queryId, items)
            }, { failure ->
                AppLog.error(tagOf(), "Live Query Error: $failure")
            })
        }
        liveQueries[queryId] = liveQuery
        liveQuery.start()
    }
    override fun stopLiveQuery(queryId: String) {
        val liveQuery = liveQueries.remove(queryId) ?: run {
            AppLog.warn(tagOf(), "Missing live query for id: $queryId")
            return
        }
        liveQuery.stop()
    }
}
