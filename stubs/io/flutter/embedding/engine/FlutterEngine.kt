// Stand-in for the Flutter engine: it runs no Dart code, it only carries the messenger through which
// the Dart side (the example, the tests) reaches the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
