package com.ld.qthf2023

import android.graphics.BitmapFactory
import com.google.gson.Gson
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The example: starts MainActivity with the device's parts over the folder named by -Dexample.storage,
 * listens on shujuhuifu2023event, and sends the calls of the file named by -Dexample.calls in order, one a
 * line: a method and its arguments as a JSON object ("$storage" stands for the folder). A line
 * `decoder <path or URI> {"duration":…,"width":…,"height":…,"frame":"<image file>"}` gives a media file's
 * decoder readings instead. The system dialogs are answered as the user would, and each result and event
 * is printed. Native graphics, as MediaStore's thumbnails need. Run it as the README says; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  @Test fun run() {
    val storage = File(System.getProperty("example.storage")!!)
    val device = Device(storage)
    for (line in File(System.getProperty("example.calls")!!).readLines().map { it.trim().replace("\$storage", storage.path) }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      val words = line.split(" ", limit = 2)
      if (words[0] == "decoder") {
        val (source, json) = words[1].split(" ", limit = 2)
        val readings = Gson().fromJson(json, Map::class.java)
        fun reading(key: String) = (readings[key] as Double?)?.toInt()
        device.decoder(source, reading("duration")?.toLong(), reading("width"), reading("height"),
          (readings["frame"] as String?)?.let { BitmapFactory.decodeFile(it) })
        continue
      }
      val arguments = words.getOrNull(1)?.let { Gson().fromJson(it, Map::class.java) }.orEmpty()
      val result = device.call(words[0], *arguments.map { (k, v) -> k.toString() to v }.toTypedArray())
      device.answerDialogs()
      device.idle()
      println("${words[0]} -> ${if (result is ByteArray) "${result.size} bytes" else result}")
      device.events.forEach { println("  event: $it") }
      device.events.clear()
    }
  }
}
