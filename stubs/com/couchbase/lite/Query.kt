// Stand-in for Couchbase Lite's query builder and queries (Couchbase Lite is not served here):
// SELECT * FROM database WHERE expression LIMIT n, run over the stored documents; each row holds
// the document's properties at index 0. A change listener makes it a live query: it hears the
// results once after it is added and again whenever a database change alters them.
package com.couchbase.lite

import android.os.Handler
import android.os.Looper

class SelectResult private constructor() {
    companion object {
        fun all() = SelectResult()
    }
}

class DataSource private constructor(internal val database: Database) {
    companion object {
        fun database(database: Database) = DataSource(database)
    }
}

object QueryBuilder {
    /**
     * The results passed in are ignored, so every query gives whole documents, unlike Couchbase
     * Lite, which returns only the columns they name.
     */
    fun select(@Suppress("UNUSED_PARAMETER") vararg results: SelectResult) = Select()
}

class Select internal constructor() {
    fun from(source: DataSource) = From(source.database)
}

open class Query internal constructor(
    private val database: Database,
    internal val where: Expression? = null,
    internal val limit: Expression? = null
) {
    private val liveTokens = HashMap<ListenerToken, ListenerToken>()

    private fun rows(): List<Map<String, Any?>> {
        val max = (limit?.evaluate(emptyMap()) as? Number)?.toInt() ?: Int.MAX_VALUE
        // Rows come in the order documents were first saved, an order that Couchbase Lite does not
        // promise without ORDER BY.
        return database.allProperties().filter { where == null || where.evaluate(it) == true }.take(max)
    }

    fun execute(): ResultSet = resultSet(rows())

    private fun resultSet(rows: List<Map<String, Any?>>) = ResultSet(rows.map { Result(listOf(MutableDictionary(it))) })

    fun addChangeListener(listener: QueryChangeListener): ListenerToken {
        val token = ListenerToken()
        var last: List<Map<String, Any?>>? = null
        val rerun = {
            val change = try {
                rows().takeIf { it != last }?.also { last = it }?.let { QueryChange(this, resultSet(it), null) }
            } catch (e: CouchbaseLiteException) {
                QueryChange(this, null, e)
            }
            if (change != null) listener.changed(change)
        }
        liveTokens[token] = database.addChangeListener { rerun() }
        Handler(Looper.getMainLooper()).post { if (token in liveTokens) rerun() }
        return token
    }

    fun removeChangeListener(token: ListenerToken) {
        liveTokens.remove(token)?.let { database.removeChangeListener(it) }
    }
}

class From internal constructor(private val database: Database) : Query(database) {
    fun where(expression: Expression) = Where(database, expression)
}

class Where internal constructor(private val database: Database, where: Expression) : Query(database, where) {
    fun limit(limit: Expression) = Limit(database, where, limit)
}

class Limit internal constructor(database: Database, where: Expression?, limit: Expression) : Query(database, where, limit)

class Result internal constructor(private val values: List<Any?>) {
    fun getDictionary(index: Int): Dictionary? = values.getOrNull(index) as? Dictionary
}

class ResultSet internal constructor(private val results: List<Result>) {
    fun allResults(): List<Result> = results
}

fun interface QueryChangeListener {
    fun changed(change: QueryChange)
}

class QueryChange internal constructor(val query: Query, val results: ResultSet?, val error: Throwable?)
