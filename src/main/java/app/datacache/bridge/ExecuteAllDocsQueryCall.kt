/*
 * Runs a query on the handler's database for documents whose type equals the documentType
 * argument, and replies with the rows through replyQueryResult.
 */
package app.datacache.bridge

import vdot.cache.QueryFilters
import app.channel.DatabaseQueryHandler
import app.channel.getString
import com.couchbase.lite.Expression

class ExecuteAllDocsQueryCall : DatabaseQueryHandler() {
    override fun handleCall() {
        val documentType = arguments.getString("documentType")
        // QueryFilters builds the Couchbase Lite Expression that limits the query to this type.
        val expression: Expression = QueryFilters.typeEquals(documentType)
        replyQueryResult(database.queryDocuments(expression, 0))
    }
}
