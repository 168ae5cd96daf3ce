package eventquery

import app.channel.DatabaseQueryHandler
import app.channel.getString
import com.couchbase.lite.CouchbaseLiteException

class StartQueryHandler : DatabaseQueryHandler() {
    @Throws(CouchbaseLiteException::class)
    override fun handleCall() {
        val queryId = arguments.getString("queryId")
        val expression = arguments.toEventFilter()
        // The reply is sent only after startLiveQuery returns, and a thrown exception skips it.
        database.startLiveQuery(queryId, expression)
        replySuccess(true)
    }
}
