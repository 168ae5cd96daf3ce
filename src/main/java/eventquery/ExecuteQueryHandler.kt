/*
 * Answers an "executeQuery" call by building a filter from the call arguments, running a one-off
 * document query capped by "limit", and replying with the matching documents as maps.
 */
package eventquery

import app.channel.DatabaseQueryHandler
import app.channel.getInt

class ExecuteQueryHandler : DatabaseQueryHandler() {
    override fun handleCall() {
        val expression = arguments.toEventFilter()
        val limit = arguments.getInt("limit")

        // On failure, the error's ordinal, as text, becomes the reply's error code.
        database.queryDocuments(expression, limit).fold(
            { results ->
                val items = results.map { document -> document.toMap() }
                replySuccess(
                    mapOf("items" to items),
                )
            },
            { error ->
                replyError(
                    error.ordinal.toString(),
                    "Failed",
                )
            },
        )
    }
}
