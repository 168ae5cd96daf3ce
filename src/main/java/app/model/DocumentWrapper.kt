/*
 * Keeps a Couchbase Lite document private and exposes only its contents as a map.
 */
package app.model

import com.couchbase.lite.Document

open class DocumentWrapper(private val document: Document) {

    fun toMap(): Map<String, Any> {
        return document.toMap()
    }
}
