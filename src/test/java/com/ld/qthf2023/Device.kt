package com.ld.qthf2023

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import device.ExternalStorageProvider
import device.MediaProvider
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The device's part and the Dart side's, under Robolectric, for the example and the tests: the folder
 * that stands for the device's shared storage, the media database and documents provider over it,
 * MainActivity started as the launcher starts it, and the Dart side's end of its two channels.
 */
class Device(storage: File) {
  val events = ArrayList<Any?>()
  val activity: MainActivity
  private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

  init {
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    Robolectric.setupContentProvider(ExternalStorageProvider::class.java, "com.android.externalstorage.documents")
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    messenger.listen("shujuhuifu2023event", object : EventChannel.EventSink {
      override fun success(event: Any?) { events.add(event) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode") }
      override fun endOfStream() {}
    })
  }

  /** Calls a method on shujuhuifu2023 and gives its answer (NOT_IMPLEMENTED for notImplemented). */
  fun call(method: String, vararg arguments: Pair<String, Any?>): Any? {
    var answer: Any? = null
    messenger.send("shujuhuifu2023", MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
      override fun notImplemented() { answer = NOT_IMPLEMENTED }
    })
    return answer
  }

  /** Runs the main looper for ten seconds of its clock: long enough for a whole scan. */
  fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

  /** Gives the decoder's readings of a media file, by path or content URI (Robolectric decodes no media). */
  fun decoder(source: String, durationMs: Long?, width: Int? = null, height: Int? = null, frame: Bitmap? = null) {
    val key = if (source.startsWith("content:")) DataSource.toDataSource(activity, Uri.parse(source)) else DataSource.toDataSource(source)
    mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to durationMs, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to width,
      MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to height).forEach { (k, v) ->
      if (v != null) ShadowMediaMetadataRetriever.addMetadata(key, k, v.toString())
    }
    // MainActivity takes the first key frame (time 0); a frame at the default time is asked for at 1.
    if (frame != null) for (time in 0L..1L) ShadowMediaMetadataRetriever.addFrame(key, time, frame)
  }

  /** Answers the system dialogs as the user would: allows storage access, and picks the offered tree. */
  fun answerDialogs() {
    val shadow = shadowOf(activity)
    shadow.lastRequestedPermission?.let { shadowOf(activity.application).grantPermissions(*it.requestedPermissions) }
    val picker = shadow.nextStartedActivityForResult ?: return
    if (picker.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
    val offered = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)!!
    val tree = DocumentsContract.buildTreeDocumentUri(offered.authority, DocumentsContract.getTreeDocumentId(offered))
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
  }

  companion object {
    const val NOT_IMPLEMENTED = "not implemented"
  }
}
