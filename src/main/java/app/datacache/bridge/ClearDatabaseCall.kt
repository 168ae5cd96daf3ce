/*
 * Deletes the whole database through the shared CouchbaseCache instance. It replies with the
 * success value, or logs the error and replies with it.
 */
package app.datacache.bridge

import vdot.cache.CouchbaseCache
import app.channel.SimpleMethodHandler
import common.AppLog
import app.sync.mapping.LogTag

class ClearDatabaseCall : SimpleMethodHandler() {
    /**
     * Taken from the shared instance when the handler is built, rather than passed in through the
     * constructor.
     */
    private val dataService = CouchbaseCache.getInstance()

    override fun handleCall() {
        dataService.deleteDatabase().fold(
            { success -> replySuccess(success) },
            {
                AppLog.error(LogTag.tagOf(this), "Clear database failed: \\ $it")
                // The error's ordinal becomes the code string, and its toString becomes the
                // message.
                replyError(it.ordinal.toString(), it.toString())
            }
        )
    }
}
