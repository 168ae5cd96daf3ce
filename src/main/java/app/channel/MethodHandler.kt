/*
 * Entry point ChannelRouter calls for each method call routed to it.
 */
package app.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface MethodHandler {
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
}
