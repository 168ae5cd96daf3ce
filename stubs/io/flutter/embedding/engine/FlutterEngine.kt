// Stand-in for Flutter's FlutterEngine (the Flutter embedding is not served here): renders
// nothing, only holds the Dart executor whose messenger carries the method channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
