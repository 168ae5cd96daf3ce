package eventquery

import app.channel.DatabaseQueryHandler
import com.couchbase.lite.CouchbaseLiteException

class StartQueryHandler : DatabaseQueryHandler() {
    @Throws(CouchbaseLiteException::class)
    override fun handleCall() {
        val queryId = arguments.getString("queryId")
        val expression = arguments.fromArgs()
        // The reply is sent only after startQuery returns, and a thrown exception skips it.
        database.startQuery(queryId, expression)
        replySuccess(true)
    }
}
