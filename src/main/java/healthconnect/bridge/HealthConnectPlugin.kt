/*
 * Binds a Flutter MethodChannel to a HealthConnectHandler: onMethodCall unpacks each call's
 * arguments and passes them, together with the channel Result, to the handler method of the same
 * name, replying notImplemented for any unknown name. The permission flow is split in time:
 * requestPermissions stores its Result, the user's answer arrives later through the launcher or
 * through onActivityResult, and both paths meet in answerPermissionRequest, which hands the
 * granted set to the handler and clears the stored Result.
 */
package healthconnect.bridge

import android.content.Intent
import app.activity.ActivityResultListener
import app.activity.ActivityResultSubject
import androidx.health.connect.client.PermissionController
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope

/**
 * Serves the "flutter_health_connect" channel: each call goes to the HealthConnectHandler function
 * of the same name, with the arguments read under that function's parameter names. Permission
 * results come back through the activity: from API 34 on through the launcher registered here,
 * below it through onActivityResult with [REQUEST_PERMISSION].
 */
class HealthConnectPlugin(
    flutterEngine: FlutterEngine,
    private val activity: FlutterFragmentActivity,
) : MethodChannel.MethodCallHandler, ActivityResultListener {

    /**
     * The name must match the channel the Dart side opens, or its calls never arrive here.
     */
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
    /**
     * The handler runs its work in a MainScope, so its coroutines start on the main dispatcher.
     */
    private val handler = HealthConnectHandler(MainScope(), channel, activity)
    /**
     * The same contract starts the request and, in onActivityResult, decodes the returned intent
     * into the granted permission strings.
     */
    private val contract = PermissionController.createRequestPermissionResultContract()
    /**
     * registerForActivityResult has to run before the activity is started, so this plugin must be
     * constructed early in the activity's life.
     */
    private val launcher = activity.registerForActivityResult(contract) { answerPermissionRequest(it) }

    /** The requestPermissions call that waits for the user's answer. */
    private var permissionResult: MethodChannel.Result? = null

    /**
     * The listener is added only when the activity implements ActivityResultSubject; otherwise
     * onActivityResult is never called here.
     */
    init {
        channel.setMethodCallHandler(this)
        (activity as? ActivityResultSubject)?.addActivityResultListener(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Lazy delegates read an argument only when a branch uses it, so the !! on connectionId or
        // dataType throws only for methods that need them; isPackageInstalled, for example, works
        // without a connectionId.
        val connectionId by lazy { call.argument<String>("connectionId")!! }
        val dataType by lazy { call.argument<String>("dataType")!! }
        // Dart ints may arrive as Integer or Long, hence Number then toLong; an absent date stays
        // null.
        val fromDateMillis by lazy { call.argument<Number>("fromDateMillis")?.toLong() }
        val toDateMillis by lazy { call.argument<Number>("toDateMillis")?.toLong() }
        // Each branch expects its required arguments to be present; !! throws NullPointerException
        // when one is absent.
        when (call.method) {
            "setEnvironment" -> handler.setEnvironment(call.argument("env")!!, result)
            "createConnection" -> handler.createConnection(
                connectionId, call.argument("appId")!!, call.argument("authToken")!!,
                call.argument("customerEndUserId")!!, call.argument("hasConnectionLogging")!!,
                call.argument("customerName"), result
            )
            "close" -> handler.close(connectionId, result)
            "getAppId" -> handler.getAppId(connectionId, result)
            "getCustomerUserId" -> handler.getCustomerUserId(connectionId, result)
            "getSpikeUserId" -> handler.getSpikeUserId(connectionId, result)
            "getPostbackUrl" -> handler.getPostbackUrl(connectionId, result)
            "getHealthConnectAvailability" -> handler.getHealthConnectAvailability(connectionId, result)
            "isPackageInstalled" -> handler.isPackageInstalled(result)
            "manageHealthConnect" -> handler.manageHealthConnect(connectionId, result)
            "checkPermissionsGranted" -> handler.checkPermissionsGranted(connectionId, call.argument("permissions")!!, result)
            "requestPermissions" -> {
                // Stored before the request starts so the answer, whichever path brings it, can
                // reach this call; a second request made before the answer replaces the stored
                // Result.
                permissionResult = result
                // Both the launcher and the request code are passed, so the handler can start the
                // request along either path.
                handler.requestPermissions(connectionId, call.argument("permissions")!!, result, activity, launcher, REQUEST_PERMISSION)
            }
            "revokeAllPermissions" -> handler.revokeAllPermissions(connectionId, result)
            "extractData" -> handler.extractData(connectionId, dataType, fromDateMillis, toDateMillis, result)
            "extractAndPostData" -> handler.extractAndPostData(connectionId, dataType, fromDateMillis, toDateMillis, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Other request codes belong to other listeners and are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PERMISSION) answerPermissionRequest(contract.parseResult(resultCode, data))
    }

    /**
     * Clearing the Result afterwards means a late or repeated answer reaches the handler with null
     * instead of replying twice to the same call.
     */
    private fun answerPermissionRequest(granted: Set<String>) {
        handler.handlePermissionResult(granted, permissionResult)
        permissionResult = null
    }

    companion object {
        // The name of the Dart side's plugin package (dev.spike.flutter_health_connect).
        const val CHANNEL_NAME = "flutter_health_connect"
        /**
         * Must not collide with any other request code that the activity's listeners check.
         */
        const val REQUEST_PERMISSION = 20005
    }
}
