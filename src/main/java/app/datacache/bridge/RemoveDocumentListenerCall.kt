/*
 * Handles a channel call by telling the store to stop watching the document given as documentId,
 * then replying true.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.channel.getString
import app.data.CacheStore

class RemoveDocumentListenerCall(
    private val dataService: CacheStore,
) : SimpleMethodHandler() {

    override fun handleCall() {
        val documentId = arguments.getString("documentId")
        dataService.forgetDocument(documentId)
        // The reply is sent after forgetDocument returns and does not reflect its outcome.
        replySuccess(true)
    }
}
