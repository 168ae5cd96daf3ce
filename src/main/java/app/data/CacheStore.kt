/*
 * Declares the cache contract: open a database for a session, then read, write, delete and query
 * documents and run live queries by id. Results come back as DataResult values carrying a
 * CacheError.
 */
package app.data

import app.model.AuthSession
import app.model.DocumentView
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.MutableDocument
import common.DataResult
import java.security.NoSuchAlgorithmException

/**
 * The user's document cache that the data cache and event repository handlers call.
 */
interface CacheStore {
    /**
     * Reports its outcome through the callback rather than a return value, and may also throw
     * NoSuchAlgorithmException.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun open(authSession: AuthSession, callback: (DataResult<DocumentView, CacheError>) -> Unit)
    fun close()
    /**
     * Returns its outcome directly, as a Boolean or a CacheError.
     */
    fun deleteDatabase(): DataResult<Boolean, CacheError>
    fun forgetDocument(documentId: String)
    fun watchDocument(documentId: String)
    fun getDocument(documentId: String): DataResult<Document, CacheError>
    fun saveDocument(document: MutableDocument): DataResult<Boolean, CacheError>
    fun deleteDocument(documentId: String): DataResult<Boolean, CacheError>
    fun deleteDocuments(documentIds: List<String>): DataResult<Boolean, CacheError>
    fun queryDocuments(where: Expression, limit: Int): DataResult<List<Document>, CacheError>
    /**
     * Unlike the other calls, failures here are thrown as CouchbaseLiteException rather than
     * wrapped in a DataResult.
     */
    @Throws(CouchbaseLiteException::class)
    fun startLiveQuery(queryId: String, where: Expression)
    /**
     * Takes the same id that startLiveQuery was given.
     */
    fun stopLiveQuery(queryId: String)
}
