package app.datacache.bridge

import app.channel.DatabaseQueryHandler
import app.channel.getString
import vdot.cache.QueryFilters

/**
 * Starts a query for the given documentType under the given queryId
 * and replies with true.
 */
class CreateQueryTask : DatabaseQueryHandler() {

  override fun handleCall() {
    val documentType = arguments.getString("documentType")
    val queryId: String = arguments.getString("queryId")
    val filter = QueryFilters.typeEquals(documentType)
    database.startLiveQuery(queryId, filter)
    // This reply only confirms that the query was started. It carries no query results.
    this.replySuccess(true)
  }

}
