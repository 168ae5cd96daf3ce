package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.data.CacheStore

class DeleteDocumentsCall(
    private val dataService: CacheStore
) : SimpleMethodHandler() {

    override fun handleCall() {
        // A missing "documentIds" becomes an empty list and is still passed to deleteDocuments.
        val documentIds: List<String> = arguments.getList<String>("documentIds") ?: ArrayList()
        dataService.deleteDocuments(documentIds).handle(
            onResult = { deleted -> replySuccess(deleted) },
            onError = {
                sendError(it.ordinal.toString(), "Failed to get delete documents")
            }
        )
    }
}
