// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is not served here):
// it creates the engine in onCreate and hands it to configureFlutterEngine, as the real one does.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
  val activity: Activity get() = this
  val context: Context get() = this

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
  }

  /**
   * Empty here; Flutter's registers generated plugins.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
