/*
 * Base for handlers answering from the shared CouchbaseCache store: success sends each document as
 * a map under "items", failure sends the CacheError ordinal as the code, so ordinal 1 gives "1".
 */
package app.channel

import common.DataResult
import com.couchbase.lite.Document
import app.data.CacheError
import app.data.CacheStore
import vdot.cache.CouchbaseCache

abstract class DatabaseQueryHandler : ArgumentMethodHandler<MethodArguments>(
    ::MethodArguments
) {

    protected val database: CacheStore = CouchbaseCache.getInstance()

    protected fun replyQueryResult(result: DataResult<List<Document>, CacheError>) {
        result.fold({ documents ->
            replySuccess(mapOf<String, Any>("items" to documents.map { it.toMap() }))
        }, { error ->
            replyError(error.ordinal.toString(), "Failed to execute query")
        })
    }

}
