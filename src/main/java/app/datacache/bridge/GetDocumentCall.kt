/*
 * Fetches one document by the documentId argument and replies with it as a map, or with an error
 * code and message.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.channel.getString
import app.data.CacheStore

class GetDocumentCall(
    private val dataService: CacheStore
) : SimpleMethodHandler() {

    override fun handleCall() {
        val documentId = arguments.getString("documentId")
        // On success the document is sent in its toMap form. On error the code is the error's
        // ordinal, and the message names the requested id.
        dataService.getDocument(documentId).fold(
            onResult = { doc -> replySuccess(doc.toMap()) },
            onError = {
                replyError(it.ordinal.toString(), "Failed to get document with id $documentId")
            }
        )
    }
}
