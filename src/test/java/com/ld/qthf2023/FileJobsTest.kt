package com.ld.qthf2023

import android.graphics.Bitmap
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
  @get:Rule val folder = TemporaryFolder()
  private val storage get() = folder.root
  private val device by lazy { Device(storage) }

  @Test fun deepScanOfPhotosSendsReadableJpegsUnderDownloadAndCache() {
    image(File(storage, "Download/a.jpg"), 40, 30)
    image(File(storage, "cache/x/b.jpg"), 8, 8)
    image(File(storage, "Download/c.png"), 8, 8, Bitmap.CompressFormat.PNG)
    text(File(storage, "Download/d.txt"))
    image(File(storage, "Pictures/e.jpg"), 8, 8)
    assertEquals("", device.call("setRootdir", "dir" to storage.path))
    device.call("deepScans", "type" to "1")
    device.idle()
    assertEquals(listOf("a.jpg", "b.jpg", "扫描结束"), names(device.events))
    val a = device.events[0] as Map<*, *>
    assertEquals(listOf(40, 30, File(storage, "Download/a.jpg").path), listOf(a["width"], a["height"], a["filepath"]))
  }

  @Test fun deepScanOfDocumentsTellsTheFolderEachCameFrom() {
    text(File(storage, "Download/a.pdf"))
    text(File(storage, "cache/b.txt"))
    image(File(storage, "Download/c.jpg"), 8, 8)
    device.call("setRootdir", "dir" to storage.path)
    device.call("deepScans", "type" to "4")
    device.idle()
    assertEquals(listOf("a.pdf", "b.txt", "扫描结束"), names(device.events))
    assertEquals(listOf("Download", "pdf"), (device.events[0] as Map<*, *>).let { listOf(it["nowst"], it["type"]) })
    assertEquals("cache", (device.events[1] as Map<*, *>)["nowst"])
  }

  @Test fun closingTheScopeStopsARunningScan() {
    for (i in 1..5) text(File(storage, "Download/$i.txt"))
    device.call("setRootdir", "dir" to storage.path)
    device.call("deepScans", "type" to "4")
    shadowOf(Looper.getMainLooper()).idle() // the first file, up to the scan's first 10 ms pause
    device.call("_mainScopeclose")
    device.idle()
    assertEquals(2, device.events.size)
    assertEquals("扫描结束", device.events[1])
    device.call("deepScans", "type" to "4")
    device.idle()
    assertEquals(2 + 6, device.events.size)
  }

  @Test fun folderListsGiveImagesWithTheirSizeAndDocuments() {
    val dir = File(storage, "saved")
    image(File(dir, "a.jpg"), 40, 30)
    text(File(dir, "b.txt"))
    text(File(dir, "c.pdf"))
    text(File(dir, "d.mp4"))
    val images = device.call("getMyImages", "folderPath" to dir.path) as List<*>
    assertEquals(1, images.size)
    assertEquals(listOf("a.jpg", 40, 30), (images[0] as Map<*, *>).let { listOf(it["displayName"], it["width"], it["height"]) })
    val documents = device.call("getMyWrod", "folderPath" to dir.path) as List<*>
    assertEquals(setOf("b.txt", "c.pdf"), documents.map { (it as Map<*, *>)["displayName"] }.toSet())
  }

  @Test fun imageBytesStepDownInQualityForLargeFiles() {
    val small = image(File(storage, "small.jpg"), 120, 90)
    val large = image(File(storage, "large.jpg"), 120, 90)
    large.appendBytes(ByteArray(1_100_000))
    val full = device.call("getFileImagebyte100", "path" to large.path) as ByteArray
    val stepped = device.call("getFileImagebyte", "path" to large.path) as ByteArray
    assertTrue(isJpeg(full) && isJpeg(stepped))
    assertTrue(stepped.size < full.size)
    assertEquals(full.size, (device.call("getFileImagebyte", "path" to small.path) as ByteArray).size)
  }

  @Test fun copyDeleteAndFolders() {
    val source = text(File(storage, "a.txt"), "hello")
    val copy = File(storage, "new/b.txt")
    assertEquals("ok", device.call("copyFile", "sourceFilePath" to source.path, "destinationFilePath" to copy.path))
    assertEquals("hello", copy.readText())
    assertEquals(true, device.call("deleteFiles", "sourceFilePath" to copy.path))
    assertFalse(copy.exists())
    assertEquals(false, device.call("hasDirectory", "folderpath" to storage.path, "foldername" to "made"))
    val made = File(storage, "made").absolutePath
    assertEquals(made, device.call("createDirectory", "createfolderpath" to storage.path, "foldername" to "made"))
    assertEquals(made, device.call("createDirectory", "createfolderpath" to storage.path, "foldername" to "made"))
    assertEquals(true, device.call("hasDirectory", "folderpath" to storage.path, "foldername" to "made"))
    val dirs = device.call("getExternalStorageDirectories") as List<*>
    assertTrue(dirs.toString(), dirs.any { it.toString().contains("com.ld.qthf2023") })
  }

  @Test fun anUnknownMethodIsNotImplemented() {
    assertEquals(Device.NOT_IMPLEMENTED, device.call("noSuchMethod"))
  }
}
