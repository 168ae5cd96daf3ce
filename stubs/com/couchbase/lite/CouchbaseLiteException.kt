// Stand-in for Couchbase Lite (not served here): the error its database calls throw.
package com.couchbase.lite

class CouchbaseLiteException(message: String, cause: Throwable? = null) : Exception(message, cause)
