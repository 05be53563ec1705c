// Stand-in for Flutter's MethodChannel: the handler set here answers the Dart side's calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Non-null here; Flutter's accepts null to unregister.
   */
  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.methodHandlers[name] = handler
  }
}
