package app.datacache.bridge

import app.channel.SimpleMethodHandler
import app.data.CacheStore

/**
 * Opens the data service with the session parsed from the call arguments
 * and replies with the resulting user.
 */
class DataServiceSetupTask (private val dataService: CacheStore ) : SimpleMethodHandler() {

  override fun handleCall() {
    val session = arguments.parseSession()
    // The error code in the reply is the error's ordinal, so reordering the error enum changes the
    // codes callers receive.
    dataService.open(session){ result ->
      result.fold({
        user ->  replySuccess(user.toMap())
      }, {error ->
        this.replyError("${error.ordinal}", "Data service setup error")
      })
    }
  }
}
