/*
 * Handles a channel call by reading the documentId argument, asking the store to watch that
 * document, then replying true.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.channel.getString
import app.data.CacheStore

class AddDocumentListenerCall(
    private val dataService: CacheStore,
) : SimpleMethodHandler() {

    override fun handleCall() {
        val documentId = arguments.getString("documentId")
        dataService.watchDocument(documentId)
        // The reply does not depend on watchDocument; it is sent only after that call returns.
        replySuccess(true)
    }
}
