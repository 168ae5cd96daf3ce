/*
 * Closes the store's session and then replies true, whatever close did.
 */
package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.data.CacheStore

class CloseSessionCall(
    private val dataService: CacheStore,
) : SimpleMethodHandler() {

    override fun handleCall() {
        dataService.close()
        replySuccess(true)
    }
}
