package com.ld.qthf2023

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
  @get:Rule val folder = TemporaryFolder()
  private val storage get() = folder.root
  private val device by lazy { Device(storage) }

  private fun list(method: String) = Gson().fromJson(device.call(method) as String, List::class.java).map { it as Map<*, *> }

  private fun video(path: String, durationMs: Long): File {
    val file = text(File(storage, path))
    device.decoder(file.path, durationMs, 64, 48, frame(storage))
    return file
  }

  @Test fun videoListGivesDurationsInSecondsWithTwoDecimals() {
    val a = video("Movies/a.mp4", 12345)
    video("DCIM/b.mp4", 2000)
    val videos = list("getVideoMediaList").associateBy { it["displayName"] }
    assertEquals(setOf("a.mp4", "b.mp4"), videos.keys)
    assertEquals(listOf("12.35", a.path), listOf(videos["a.mp4"]!!["duration"], videos["a.mp4"]!!["filepath"]))
    assertEquals("2.00", videos["b.mp4"]!!["duration"])
  }

  @Test fun audioListGivesTheAudioFiles() {
    val song = text(File(storage, "Music/song.mp3"))
    device.decoder(song.path, 3000)
    text(File(storage, "Music/notes.txt"))
    val audio = list("getAudioMediaList")
    assertEquals(listOf("song.mp3"), audio.map { it["displayName"] })
    assertEquals(listOf(song.path, "audio/mpeg", 3000.0, "song"), listOf(audio[0]["filepath"], audio[0]["type"], audio[0]["duration"], audio[0]["title"]))
  }

  @Test fun fileListGivesDocumentsButNotTheAppsOwnSavedFiles() {
    text(File(storage, "Documents/a.pdf"))
    text(File(storage, "Download/b.txt"))
    text(File(storage, "蜻蜓数据恢复/c.pdf"))
    image(File(storage, "Download/d.jpg"), 8, 8)
    assertEquals(setOf("a.pdf" to "a", "b.txt" to "b"), list("getFileMediaList").map { it["displayName"] to it["title"] }.toSet())
  }

  @Test fun imageStoreDataSendsImagesOldestFirstAndStops() {
    image(File(storage, "DCIM/new.jpg"), 8, 8).setLastModified(2_000_000_000_000)
    image(File(storage, "Pictures/old.jpg"), 8, 8).setLastModified(1_000_000_000_000)
    assertEquals("", device.call("getImageStoreData"))
    device.idle()
    assertEquals(listOf("old.jpg", "new.jpg", "扫描结束"), names(device.events))
    device.events.clear()
    device.call("getImageStoreData")
    device.call("_mainScopeclose")
    device.idle()
    assertEquals(listOf("扫描结束"), device.events)
    device.events.clear()
    device.call("getImageStoreData")
    Handler(Looper.getMainLooper()).post { device.call("_mainScopeclose") } // arrives while the images are being sent
    device.idle()
    assertEquals(listOf("old.jpg", "扫描结束"), names(device.events))
  }

  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test fun thumbnailsOfImagesAndVideos() {
    image(File(storage, "DCIM/a.jpg"), 64, 48)
    video("DCIM/b.mp4", 1000)
    assertTrue(isJpeg(device.call("getThumbVideo", "pid" to list("getVideoMediaList")[0]["mediaId"])))
    device.activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null)!!.use {
      it.moveToFirst()
      assertTrue(isJpeg(device.call("getThumbImage", "pid" to it.getString(0))))
    }
  }

  @Test fun savingToTheGalleryPutsTheFileUnderDcimAndInTheCollections() {
    val photo = image(File(storage, "Download/p.png"), 16, 12, Bitmap.CompressFormat.PNG)
    assertEquals("ok", device.call("savexiangce", "path" to photo.path, "name" to "saved.jpg"))
    val saved = File(storage, "DCIM/saved.jpg")
    assertEquals(16, BitmapFactory.decodeFile(saved.path).width)
    val clip = text(File(storage, "Download/clip.mp4"), "video bytes")
    assertEquals("ok", device.call("savexiangcevideo", "path" to clip.path))
    assertArrayEquals(clip.readBytes(), File(storage, "DCIM/clip.mp4").readBytes())
    val resolver = device.activity.contentResolver
    for ((uri, name) in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "saved.jpg", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "clip.mp4")) {
      resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
        val paths = generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        assertTrue(paths.toString(), File(storage, "DCIM/$name").path in paths)
      }
    }
  }
}
