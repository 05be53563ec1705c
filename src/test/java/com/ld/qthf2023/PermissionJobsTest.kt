package com.ld.qthf2023

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionJobsTest {
  @get:Rule val folder = TemporaryFolder()
  private val device by lazy { Device(folder.root) }

  @Test fun storagePermissionIsReadAccess() {
    assertEquals(false, device.call("hasRequestStoragePermission"))
    shadowOf(device.activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    assertEquals(true, device.call("hasRequestStoragePermission"))
  }

  @Test fun requestingStoragePermissionAsksForReadAndWrite() {
    assertEquals(false, device.call("getRequestStoragePermission"))
    val request = shadowOf(device.activity).lastRequestedPermission
    assertEquals(100, request.requestCode)
    assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
    device.answerDialogs()
    assertEquals(true, device.call("getRequestStoragePermission"))
  }

  @Test fun thePickedAndroidDataTreeStaysGranted() {
    assertEquals(false, device.call("checkdataPermission"))
    assertEquals("", device.call("getckdataPermission"))
    assertEquals(1, shadowOf(device.activity).peekNextStartedActivityForResult().requestCode)
    device.answerDialogs()
    assertEquals(true, device.call("checkdataPermission"))
    assertEquals(true, device.call("checkdataPermission111"))
  }
}
