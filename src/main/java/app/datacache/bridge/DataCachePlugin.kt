/*
 * Routes Dart calls on the "flutter.native/dataCache" channel to handler objects, keyed by
 * ChannelMethod names, and sends document-change and query-result events back to Dart. The handler
 * map is built once, when the plugin is constructed. Most of its handlers share the CouchbaseCache
 * instance. The latest plugin is kept in a static field, so code without a reference can push
 * events through plugin until close clears it.
 */
package app.datacache.bridge

import vdot.cache.CouchbaseCache
import app.channel.ChannelRouter
import io.flutter.embedding.engine.FlutterEngine
import java.io.Closeable

internal class DataCachePlugin(
    flutterEngine: FlutterEngine
) : ChannelRouter(
    "flutter.native/dataCache", flutterEngine, mapOf(
        ChannelMethod.SETUP_WITH_SESSION.methodName to DataServiceSetupTask(CouchbaseCache.getInstance()),
        ChannelMethod.CLEAR_DATABASE.methodName to ClearDatabaseCall(),
        ChannelMethod.CLOSE_SESSION.methodName to CloseSessionCall(CouchbaseCache.getInstance()),
        ChannelMethod.ADD_DOCUMENT_LISTENER.methodName to AddDocumentListenerCall(CouchbaseCache.getInstance()),
        ChannelMethod.REMOVE_DOCUMENT_LISTENER.methodName to RemoveDocumentListenerCall(CouchbaseCache.getInstance()),
        ChannelMethod.GET_DOCUMENT.methodName to GetDocumentCall(CouchbaseCache.getInstance()),
        ChannelMethod.UPSERT_DOCUMENT.methodName to DocumentSyncTask(),
        ChannelMethod.DELETE_DOCUMENT.methodName to DeleteDocumentCall(CouchbaseCache.getInstance()),
        ChannelMethod.DELETE_DOCUMENTS.methodName to DeleteDocumentsCall(CouchbaseCache.getInstance()),
        ChannelMethod.REMOVE_QUERY_LISTENER.methodName to RemoveQueryListenerCall(CouchbaseCache.getInstance()),
        ChannelMethod.EXECUTE_ALL_DOCS_QUERY.methodName to ExecuteAllDocsQueryCall(),
        ChannelMethod.START_ALL_DOCS_QUERY.methodName to CreateQueryTask(),
    )
), Closeable {

    init {
        // Each new plugin overwrites the static reference, so plugin returns the most recently
        // constructed one.
        instance = this
    }

    override fun close() {
        // Clears the static reference whichever instance is closed; plugin then returns null until
        // another DataCachePlugin is constructed.
        instance = null
    }

    fun sendDocumentChanged(documentMap: Map<String, Any?>) {
        // The map is passed unchanged as the arguments of the Dart onDocumentChanged call.
        invokeDartMethod(ChannelMethod.ON_DOCUMENT_CHANGED.methodName, documentMap)
    }

    fun sendQueryResult(queryId: String, items: List<Map<String?, Any?>?>) {
        // Wraps the id and rows in one map. For example, queryId "q1" with two rows makes a single
        // onQueryResult call whose items list has two entries.
        invokeDartMethod(ChannelMethod.ON_QUERY_RESULT.methodName, mapOf("queryId" to queryId, "items" to items))
    }

    companion object {
        /**
         * Null before any plugin is built and after close, so callers of plugin must handle null.
         */
        private var instance: DataCachePlugin? = null

        val plugin: DataCachePlugin? get() = instance
    }

    /**
     * The first twelve names are incoming calls registered in the handler map; the last two are
     * outgoing calls used only by the two send methods.
     */
    private enum class ChannelMethod(val methodName: String) {
        SETUP_WITH_SESSION("setupWithSession"),
        CLEAR_DATABASE("clearDatabase"),
        CLOSE_SESSION("closeSession"),
        UPSERT_DOCUMENT("upsertDocument"),
        GET_DOCUMENT("getDocument"),
        DELETE_DOCUMENT("deleteDocument"),
        DELETE_DOCUMENTS("deleteDocuments"),
        ADD_DOCUMENT_LISTENER("addDocumentListener"),
        REMOVE_DOCUMENT_LISTENER("removeDocumentListener"),
        REMOVE_QUERY_LISTENER("removeQueryListener"),
        EXECUTE_ALL_DOCS_QUERY("executeAllDocsQuery"),
        START_ALL_DOCS_QUERY("startAllDocsQuery"),
        ON_DOCUMENT_CHANGED("onDocumentChanged"),
        ON_QUERY_RESULT("onQueryResult");
    }
}
