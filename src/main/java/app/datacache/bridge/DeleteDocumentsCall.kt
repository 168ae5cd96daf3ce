/*
 * Deletes a batch of documents named in the documentIds argument and replies with the store's
 * result, or with an error code.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.data.CacheStore

class DeleteDocumentsCall(
    private val dataService: CacheStore
) : SimpleMethodHandler() {

    override fun handleCall() {
        // A missing list becomes an empty one, so the store is still called and its result is
        // still replied.
        val documentIds: List<String> = arguments.getList<String>("documentIds") ?: ArrayList()
        // Only the error's ordinal reaches Dart; the message is fixed and names no ids.
        dataService.deleteDocuments(documentIds).fold(
            onResult = { deleted -> replySuccess(deleted) },
            onError = {
                replyError(it.ordinal.toString(), "Failed to get delete documents")
            }
        )
    }
}
