/*
 * Deletes one document by the documentId argument and replies with the store's result, or with an
 * error code and message.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.channel.getString
import app.data.CacheStore

class DeleteDocumentCall(
    private val dataService: CacheStore
) : SimpleMethodHandler() {

    override fun handleCall() {
        val documentId = arguments.getString("documentId")
        // On success the store's value is forwarded as is. On error the code is the error's
        // ordinal as a string, and the message names the requested id.
        dataService.deleteDocument(documentId).fold(
            onResult = { deleted -> replySuccess(deleted) },
            onError = {
                replyError(it.ordinal.toString(), "Failed to get delete with id $documentId")
            }
        )
    }
}
