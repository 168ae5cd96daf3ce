package app.channel

import app.util.DataResult
import com.couchbase.lite.Document
import app.cache.CacheError
import app.cache.CacheStore
import vdot.cache.CouchbaseCache

abstract class DatabaseQueryHandler : ArgumentMethodHandler<MethodArguments>(
    ::MethodArguments
) {

    /**
     * One shared cache instance, obtained when the handler is built.
     */
    protected val database: CacheStore = CouchbaseCache.getInstance()

    protected fun replyQueryResult(result: DataResult<List<Document>, CacheError>) {
        // A success reply is {"items": [document maps]}. An error's code is its ordinal as text,
        // e.g. 2 gives "2", so reordering CacheError changes codes.
        result.match({ documents ->
            replySuccess(mapOf<String, Any>("items" to documents.map { it.toMap() }))
        }, { error ->
            replyError(error.ordinal.toString(), "Failed to execute query")
        })
    }

}
