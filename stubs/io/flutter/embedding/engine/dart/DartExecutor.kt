// Stand-in for Flutter's DartExecutor (the Flutter embedding is not served here): runs no Dart,
// only offers the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
