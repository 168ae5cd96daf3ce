package app.datacache.bridge

import vdot.cache.QueryFilters
import app.channel.DatabaseQueryHandler
import com.couchbase.lite.Expression

class ExecuteAllDocsQueryCall : DatabaseQueryHandler() {
    override fun handleCall() {
        val documentType = arguments.getString("documentType")
        val expression: Expression = QueryFilters.typeFilter(documentType)
        // Filters by documentType only and replies with whatever queryDocuments returns in this
        // one call.
        replyQueryResult(database.queryDocuments<Any?>(expression, 0))
    }
}
