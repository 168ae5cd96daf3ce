// Stand-in for Couchbase Lite's Database (Couchbase Lite is not served here): documents are kept in
// memory under the database's name for the life of the process, so opening the same name again
// finds them, and delete() drops them. Change listeners hear each save and delete on the main
// looper, as the library calls them on Android.
package com.couchbase.lite

import android.os.Handler
import android.os.Looper

class DatabaseConfiguration

class ListenerToken internal constructor()

fun interface DatabaseChangeListener {
    fun changed(change: DatabaseChange)
}

class DatabaseChange internal constructor(val database: Database, val documentIDs: List<String>)

class Database(val name: String, @Suppress("UNUSED_PARAMETER") config: DatabaseConfiguration) {

    private var documents: LinkedHashMap<String, Map<String, Any?>>? = synchronized(stores) { stores.getOrPut(name) { LinkedHashMap() } }
    private val listeners = LinkedHashMap<ListenerToken, DatabaseChangeListener>()

    private fun open() = documents ?: throw CouchbaseLiteException("Database $name is not open")

    internal fun allProperties(): List<Map<String, Any?>> = synchronized(stores) { open().values.toList() }

    fun getDocument(id: String): Document? = synchronized(stores) { open()[id]?.let { Document(id, it) } }

    fun save(document: MutableDocument) {
        synchronized(stores) { open()[document.id] = document.toMap() }
        notifyChange(document.id)
    }

    fun delete(document: Document) {
        synchronized(stores) { open().remove(document.id) }
        notifyChange(document.id)
    }

    fun close() {
        documents = null
        listeners.clear()
    }

    /** Closes the database and drops its documents. */
    fun delete() {
        close()
        synchronized(stores) { stores.remove(name) }
    }

    fun addChangeListener(listener: DatabaseChangeListener): ListenerToken =
        ListenerToken().also { listeners[it] = listener }

    fun removeChangeListener(token: ListenerToken) {
        listeners.remove(token)
    }

    private fun notifyChange(id: String) {
        val change = DatabaseChange(this, listOf(id))
        listeners.forEach { (token, listener) ->
            // A listener removed before the post runs is not called.
            Handler(Looper.getMainLooper()).post { if (listeners[token] === listener) listener.changed(change) }
        }
    }

    private companion object {
        val stores = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    }
}
