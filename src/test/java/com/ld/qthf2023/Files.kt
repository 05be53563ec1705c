package com.ld.qthf2023

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File

/** Writes an image with a colour gradient, so that its encoded size depends on the quality. */
fun image(file: File, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256))
  file.parentFile!!.mkdirs()
  file.outputStream().use { bitmap.compress(format, 100, it) }
  return file
}

/** A 64x48 video frame, decoded from an image written in the folder. */
fun frame(folder: File): Bitmap = BitmapFactory.decodeFile(image(File(folder, "frame.png"), 64, 48, Bitmap.CompressFormat.PNG).path)

/** Writes a file with the given text, making its folders. */
fun text(file: File, content: String = "x"): File {
  file.parentFile!!.mkdirs()
  file.writeText(content)
  return file
}

fun isJpeg(bytes: Any?) = bytes is ByteArray && bytes.size > 100 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

/** The display names of scan events, and the other events as they are. */
fun names(events: List<Any?>) = events.map { (it as? Map<*, *>)?.get("displayName") ?: it }
