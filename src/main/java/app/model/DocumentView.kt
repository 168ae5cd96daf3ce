/*
 * Open subclass that adds nothing to DocumentWrapper and inherits its map conversion.
 */
package app.model

import com.couchbase.lite.Document

open class DocumentView constructor(document: Document) : DocumentWrapper(document)
