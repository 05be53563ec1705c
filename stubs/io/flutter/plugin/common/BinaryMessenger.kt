// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler, so that the Dart side
// can send a method call and listen to a channel's events.
package io.flutter.plugin.common

class BinaryMessenger {
  val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    methodHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }

  fun listen(channel: String, events: EventChannel.EventSink) {
    streamHandlers.getValue(channel).onListen(null, events)
  }
}
