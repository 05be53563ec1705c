package com.ld.qthf2023

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DocumentJobsTest {
  @get:Rule val folder = TemporaryFolder()
  private val storage get() = folder.root
  private val device by lazy { Device(storage) }

  private fun uriOf(relativePath: String) = device.activity.pathToUri("/storage/emulated/0/$relativePath").toString()

  @Test fun deletingADocumentUriRemovesTheFile() {
    val file = text(File(storage, "Android/data/y/a.txt"))
    assertEquals(true, device.call("deleteFiles", "sourceFilePath" to uriOf("Android/data/y/a.txt")))
    assertFalse(file.exists())
  }

  @Test fun documentAndVideoBytesAreJpegs() {
    image(File(storage, "Android/data/x/a.jpg"), 32, 24)
    assertTrue(isJpeg(device.call("getDocumentFilebyte", "path" to uriOf("Android/data/x/a.jpg"))))
    val clip = text(File(storage, "Android/data/x/b.mp4"))
    device.decoder(uriOf("Android/data/x/b.mp4"), 1000, frame = frame(storage))
    assertTrue(isJpeg(device.call("getDocmentThumbVideo", "path" to uriOf("Android/data/x/b.mp4"))))
    device.decoder(clip.path, 1000, frame = frame(storage))
    assertTrue(isJpeg(device.call("getFileThumbVideo", "path" to clip.path)))
  }

  @Test fun folderListsGiveAudioAndVideosWithDurations() {
    val dir = File(storage, "saved")
    device.decoder(text(File(dir, "a.mp3")).path, 3000)
    device.decoder(text(File(dir, "b.mp4")).path, 95400)
    text(File(dir, "c.txt"))
    text(File(dir, "d.mp4")) // no duration in its metadata
    val audio = device.call("getMyAudio", "folderPath" to dir.path) as List<*>
    assertEquals(listOf("a.mp3" to "3000"), audio.map { (it as Map<*, *>).let { m -> m["displayName"] to m["duration"] } })
    val videos = device.call("getMyVideos", "folderPath" to dir.path) as List<*>
    assertEquals(listOf("b.mp4" to 95L, "d.mp4" to 0L), videos.map { (it as Map<*, *>).let { m -> m["displayName"] to m["duration"] } }.sortedBy { it.first.toString() })
  }

  @Test fun deepScanOfVideosSendsOnlyReadableOnes() {
    device.decoder(text(File(storage, "Download/a.mp4")).path, 95400)
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(text(File(storage, "cache/b.mp4")).path), IllegalArgumentException())
    text(File(storage, "cache/c.mp4")) // no duration in its metadata
    device.call("setRootdir", "dir" to storage.path)
    device.call("deepScans", "type" to "2")
    device.idle()
    assertEquals(listOf("a.mp4", "c.mp4", "扫描结束"), names(device.events))
    assertEquals(listOf(95L, 0L), device.events.take(2).map { (it as Map<*, *>)["duration"] })
  }

  @Test fun deepScanOfAudioAlsoWalksSoundsAndNetease() {
    for (path in listOf("Download/a.mp3", "Sounds/b.wav", "netease/c.flac", "Music/d.mp3")) device.decoder(text(File(storage, path)).path, 1000)
    device.call("setRootdir", "dir" to storage.path)
    device.call("deepScans", "type" to "3")
    device.idle()
    assertEquals(listOf("a.mp3", "b.wav", "c.flac", "扫描结束"), names(device.events))
  }

  @Test fun publicDocumentCallsMapStoragePathsToDocuments() {
    image(File(storage, "Android/data/x/a.jpg"), 32, 24)
    assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fx%2Fa.jpg",
      device.activity.pathToUri("/storage/emulated/0/Android/data/x/a.jpg").toString())
    val dir = device.activity.getDocumentFile("/storage/emulated/0/Android/data/x/")!!
    assertTrue(dir.isDirectory)
    device.activity.sendDocumentInfo(device.activity.getDocumentFile("/storage/emulated/0/Android/data/x/a.jpg")!!)
    assertEquals(listOf("a.jpg", 32, 24), (device.events.single() as Map<*, *>).let { listOf(it["displayName"], it["width"], it["height"]) })
  }
}
