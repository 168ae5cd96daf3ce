/*
 * Handles the share-workout call from Dart. It decodes the pre-rendered image bytes and reads the
 * workout fields. It converts the optional track point and total column maps through their
 * mappers. It packs all of this into a ShareImageRenderer and launches ShareWorkoutActivity with
 * it. It replies with an error when the image bytes are missing or undecodable or when the event
 * type is unknown, and replies true once the activity is started. It registers itself as an
 * activity-result listener before launching, and close removes it.
 */
package share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.activity.ActivityResultListener
import app.activity.ActivityResultSubject
import app.data.CacheError
import app.calendar.render.ShareImageRenderer
import app.channel.SimpleMethodHandler
import app.channel.getDouble
import app.channel.getInt
import app.channel.getString
import app.model.ActivityType
import app.model.GeoPointMapper
import app.model.NameValue
import app.model.NameValueMapper
import app.model.TrackPoint
import com.cydalia.cydalia_workouts.activities.share_workout.ShareWorkoutActivity
import io.flutter.embedding.android.FlutterFragmentActivity
import java.io.Closeable

class ShareWorkoutHandler(private val activity: FlutterFragmentActivity) :
    SimpleMethodHandler(), ActivityResultListener, Closeable {

    /**
     * This is the hosting activity itself, so the constructor throws ClassCastException for any
     * activity that does not implement ActivityResultSubject.
     */
    private val subject: ActivityResultSubject

    init {
        subject = if (activity is ActivityResultSubject) {
            activity
        } else {
            throw ClassCastException("$activity must implement ActivityResultSubject")
        }
    }

    override fun close() {
        subject.removeActivityResultListener(this)
    }

    /**
     * The body is empty, so results coming back from the share page are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun handleCall() {
        // 获取预渲染的图片数据
        val imageData = arguments.getBytes("imageData")
        if (imageData == null) {
            // All three validation failures reply with the same code, which is
            // CacheError.UNKNOWN's ordinal as a string, and the same message, so Dart cannot tell
            // them apart.
            replyError(CacheError.UNKNOWN.ordinal.toString(), "Invalid Args")
            return
        }

        // 解码图片
        val baseBitmap: Bitmap? = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // decodeByteArray returns null when the bytes are not in a decodable image format.
        if (baseBitmap == null) {
            replyError(CacheError.UNKNOWN.ordinal.toString(), "Invalid Args")
            return
        }

        // 获取分享所需的数据
        val eventType = ActivityType.fromRawValue(arguments.getInt("eventType"))
        // A null here means the raw value matched no ActivityType.
        if (eventType == null) {
            replyError(CacheError.UNKNOWN.ordinal.toString(), "Invalid Args")
            return
        }

        // Nothing checks the fields from here on, so a missing key yields whatever the getString,
        // getDouble and getInt helpers return.
        val eventTitle = arguments.getString("eventTitle")
        val vdotScore = arguments.getDouble("vdotScore")
        val vdotLevel = arguments.getInt("vdotLevel")
        val vdotOptionTitle = arguments.getString("vdotOptionTitle")
        val raceName = arguments.getString("raceName")
        val moreSetsCount = arguments.getInt("moreSetsCount")
        // A missing summaryRows list becomes an empty list.
        val summaryRows = arguments.getTypedList("summaryRows") ?: ArrayList()

        // 获取地图数据（可选）
        val trackPointsList = arguments.getList<Any>("trackPoints")
        // If trackPoints is absent, this list stays empty instead of being null.
        val trackPoints = kotlin.collections.ArrayList<TrackPoint>()
        if (trackPointsList != null) {
            for (item in trackPointsList) {
                // Every element must be a map with String keys, or this cast throws.
                val map = item as Map<String, Any>
                trackPoints.add(GeoPointMapper.fromMap(map))
            }
        }

        // 获取统计字段（可选）
        val totalColumnsList = arguments.getList<Any>("totalColumns")
        val totalColumns = kotlin.collections.ArrayList<NameValue>()
        if (totalColumnsList != null) {
            for (item in totalColumnsList) {
                val map = item as Map<String, Any>
                totalColumns.add(NameValueMapper.fromMap(map))
            }
        }

        // 创建 ShareImageRenderer 对象
        val renderer = ShareImageRenderer(
            activity = activity,
            image = baseBitmap,
            eventType = eventType,
            eventTitle = eventTitle,
            vdotScore = vdotScore,
            vdotLevel = vdotLevel,
            summaryRows = summaryRows,
            trackPoints = trackPoints,
            raceName = raceName,
            moreSetsCount = moreSetsCount,
            totalColumns = totalColumns
        )

        // 跳转到分享页面
        val intent = ShareWorkoutActivity.newIntent(
            activity,
            eventType,
            vdotOptionTitle,
            renderer
        )

        // The listener is added before the activity starts, so it is already in place when the
        // result for this request arrives.
        subject.addActivityResultListener(this)
        // onActivityResult receives 20006 as the request code for this launch.
        activity.startActivityForResult(intent, 20006)
        // Success is reported as soon as the share page is launched, not when sharing completes.
        replySuccess(true)
    }
}
