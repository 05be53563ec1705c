// Stand-in for Flutter's EventChannel: the stream handler set here is told when the Dart side listens.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface EventSink {
    fun success(event: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun endOfStream()
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }

  /**
   * Takes no null, unlike Flutter's, which unregisters.
   */
  fun setStreamHandler(handler: StreamHandler) {
    messenger.streamHandlers[name] = handler
  }
}
