/*
 * Handles a channel call by stopping the store's live query named by queryId, then replying true.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.channel.getString
import app.data.CacheStore

class RemoveQueryListenerCall(
    private val dataService: CacheStore,
) : SimpleMethodHandler() {

    override fun handleCall() {
        val queryId = arguments.getString("queryId")
        dataService.stopLiveQuery(queryId)
        // The reply is sent after stopLiveQuery returns and does not reflect its outcome.
        replySuccess(true)
    }
}
