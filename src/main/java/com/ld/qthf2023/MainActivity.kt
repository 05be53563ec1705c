/*
 * Connects a Flutter front end to Android storage and media through one method channel and one
 * event channel. handleMethodCall sends each named call to a handler that queries MediaStore,
 * lists a folder, builds JPEG bytes or thumbnails, copies, deletes or saves files, or checks and
 * requests storage and Android/data tree access. Scans started by deepScans and getImageStoreData
 * run as coroutines in mainScope on the main thread, then push one map per matching file to
 * eventSink and finish with a completion string. The scan entry points set scanType and rootDir is
 * set by setRootdir before a deep scan, and eventSink exists only after Dart starts listening.
 * _mainScopeclose cancels and replaces mainScope and sets scanStopped.
 */
package com.ld.qthf2023

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class MainActivity : FlutterActivity() {
  /**
   * Tag used in every Log call in this class.
   */
  private var logTag = "shujuhuifu2023:"
  /**
   * The Dart side must open its MethodChannel and EventChannel with these exact names, or no calls
   * or events reach this activity.
   */
  private val methodChannelName = "shujuhuifu2023"
  private val eventChannelName = "shujuhuifu2023event"

  /**
   * Assigned in onListen, so it stays null until Dart subscribes to the event channel. Every
   * `eventSink!!` throws before then, and the catch blocks in sendFileInfo and sendDocumentInfo
   * swallow that throw.
   */
  private var eventSink: EventChannel.EventSink? = null
  /**
   * Set by the setRootdir call. scanAllSources appends "/Download", "/cache" and the other folder
   * names to it, so an empty value walks those folders from the filesystem root.
   */
  var rootDir = ""

  /**
   * Scan coroutines run here on the main thread. _mainScopeclose replaces the whole scope because
   * a cancelled CoroutineScope cannot launch new coroutines.
   */
  private var mainScope = CoroutineScope(Dispatchers.Main)
  /**
   * Only startImageMediaScan reads this flag, once before each cursor row. That method resets it
   * to false and _mainScopeclose sets it to true.
   */
  var scanStopped=false
  /**
   * Set from the deepScans argument and forced to 1 by startImageMediaScan. sendFileInfo and
   * sendDocumentInfo use it to pick which one file kind to emit, and in scanAllSources the value 3
   * adds the two extra audio folders.
   */
  var scanType = 1//扫描类型 1照片 2视频 3音频 4文字
  var currentFileMap: MutableMap<String, Any> = mutableMapOf()
  /**
   * Root of the folder that scanAllSources is walking right now. It is reassigned before each
   * stage.
   */
  var scanRoot: File? = null
  /**
   * Copied into emitted items under the key "nowst", so the Dart side can tell which scan stage
   * found a file.
   */
  var currentStage:String=""

  /**
   * Walks the subtrees under rootDir one after another and hands every regular file to
   * sendFileInfo, which decides from scanType whether to emit it. Dart therefore gets Download
   * results first, then cache results, and for scanType 3 then the Sounds and netease results,
   * followed by the completion string.
   */
  private suspend fun scanAllSources() {
    Log.e(logTag, "扫描下载")
    currentStage = "Download"
    scanRoot = File(rootDir + "/Download")
    // File.walk goes through the tree depth-first from the top. A folder that does not exist
    // yields no entries here, because the isFile filter drops the root.
    for (f in (scanRoot!!.walk().filter { it.isFile })) {
      sendFileInfo(f)
      // delay suspends the coroutine, so the main thread can handle channel calls and UI work
      // between files. It is also a cancellation point, so mainScope.cancel() stops the walk here.
      // It adds at least 10 ms per file, which is at least 10 seconds for 1,000 files.
      delay(10)
    }

    Log.e(logTag, "扫描缓存")
    currentStage = "cache"
    scanRoot = File(rootDir + "/cache")
    for (f in (scanRoot!!.walk().filter { it.isFile })) {
      sendFileInfo(f)
      delay(10)
    }

    if(scanType==3){
      Log.e(logTag, "扫描音频")
      currentStage = "cache"
      scanRoot = File(rootDir + "/Sounds")
      for (f in (scanRoot!!.walk().filter { it.isFile })) {
        sendFileInfo(f)
        delay(10)
      }
      Log.e(logTag, "扫描音频")
      currentStage = "cache"
      scanRoot = File(rootDir + "/netease")
      for (f in (scanRoot!!.walk().filter { it.isFile })) {
        sendFileInfo(f)
        delay(10)
      }
    }

    // This line is reached only when every stage completes. On cancellation the delay throws
    // CancellationException first, and _mainScopeclose sends the completion string itself.
    eventSink!!.success("扫描结束")
  }

  //启动深度扫描
  private fun startDeepScan() {
    // Returns at once. Results arrive only as events, and the caller's reply has already been sent
    // by the deepScans branch.
    mainScope.launch {
      withContext(Dispatchers.Main) {
        scanAllSources()
      }
    }
  }

  //扫描所有的视频文件
  @SuppressLint("Range")
  private fun queryVideoMediaJson(): String {
    // Reads every row of the external video collection into a list of maps and returns it as a
    // JSON array string, so Dart must decode it. The folder-listing methods below instead reply
    // with the list itself.
    val cr = activity.contentResolver
    val list = ArrayList<Map<String, Any?>>()
    val projection = arrayOf(MediaStore.Video.Media._ID,MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.TITLE)
    // A null cursor makes the `!!` throw here, before any row is read.
    val cursor: Cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,null,null,null)!!
    while (cursor.moveToNext()) {
      val mediaId=cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))
      val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
      val filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
      val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
      val title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
      // DATE_ADDED is a MediaStore column in seconds since the epoch. It is read as a string and
      // sent that way.
      val date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
      // Milliseconds become seconds rounded to two decimals, as a string: 83456 ms gives "83.46".
      // String.format uses the device's default locale.
      val time=String.format("%.2f", duration/1000.0)
      // "title" holds the display name and "songName" holds the TITLE column. "choise" starts
      // false for every item.
      val item = mapOf<String, Any>(
        "mediaId" to mediaId,
        "displayName" to displayName,
        "filepath" to filePath,
        "duration" to time,
        "title" to displayName,
        "songName" to title,
        "addTime" to date_added,
        "choise" to false
      )
      list.add(item)
    }
    cursor.close()
    return Gson().toJson(list)
  }

  @SuppressLint("Range")
  private fun queryAudioMediaJson(): String {
    val cr = activity.contentResolver
    val list = ArrayList<Map<String, Any?>>()
    val projection = arrayOf(
      MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DISPLAY_NAME,
      MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED,MediaStore.Audio.Media.MIME_TYPE
    )
    val cursor: Cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,null,null,null)!!
    while (cursor.moveToNext()) {
      val mediaId=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
      val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
      val filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
      val type = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE))
      val date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED))
      val duration= cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
      val title= cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
      val item = mapOf<String, Any?>(
        "mediaId" to mediaId,
        "displayName" to displayName,
        "filepath" to filePath,
        "addTime" to date_added,
        "type" to type,
        "title" to title,
        "duration" to duration,
        "choise" to false
      )
      list.add(item)
    }
    cursor.close()
    return Gson().toJson(list)
  }

  //扫描所有的文件文档
  @SuppressLint("Range")
  private fun queryFileMediaJson(): String {
    val cr = activity.contentResolver
    val list = ArrayList<Map<String, Any?>>()
    val cursor=cr.query( MediaStore.Files.getContentUri("external"),null,null,null,null)
    while (cursor != null && cursor.moveToNext()) {
      val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))
      // The suffix test runs before any other column is read, so rejected rows cost only the name
      // lookup. endsWith is case-sensitive, so "REPORT.PDF" is skipped.
      if(!(displayName.endsWith("txt")||displayName.endsWith("pdf")||displayName.endsWith("doc")||displayName.endsWith("docx")||displayName.endsWith("xls")||displayName.endsWith("xlsx")||displayName.endsWith("zip")||displayName.endsWith("ppt")||displayName.endsWith("pptx"))){
        continue
      }
      val filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
      //跳过本应用保存的文件
      if(filePath.contains("蜻蜓数据恢复")){
        continue
      }

      val type = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
      val mediaId=cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
      val date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED))
      val title= cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE))
      // File size in bytes, read as a Long.
      val size= cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE))
      val item = mapOf<String, Any?>(
        "mediaId" to mediaId,
        "displayName" to displayName,
        "filepath" to filePath,
        "addTime" to date_added,
        "type" to type,
        "title" to title,
        "size" to size,
        "choise" to false
      )
      list.add(item)
    }
    cursor!!.close()
    return Gson().toJson(list)
  }

  //获取视频的缩略图
  private fun sendVideoThumbnail(id: String, result: MethodChannel.Result) {
    val cr = activity.contentResolver
    var thumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id.toLong(), MediaStore.Video.Thumbnails.MINI_KIND, null)
    //bitmap转化为字节数组
    val baos = ByteArrayOutputStream()
    thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos)
    result.success(baos.toByteArray())
  }

  //获取图片的缩略图
  private fun sendImageThumbnail(id: String, result: MethodChannel.Result) {
    val cr = activity.contentResolver
    var thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, null)
    //bitmap转化为字节数组
    val baos = ByteArrayOutputStream()
    thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos)
    result.success(baos.toByteArray())
  }

  //获取视频文档的缩略图
  private fun sendDocumentThumbnail(path: String, result: MethodChannel.Result) {
    val media= MediaMetadataRetriever()
    media.setDataSource(context,Uri.parse(path))
    val currentframe=media.getFrameAtTime()
    // The retriever is released before compressing. The frame Bitmap is a separate object and
    // remains usable.
    media.release()
    //bitmap转化为字节数组
    val baos = ByteArrayOutputStream()
    currentframe.compress(Bitmap.CompressFormat.JPEG, 10, baos)
    result.success(baos.toByteArray())
  }

  //获取视频文件的缩略图
  private fun sendFileVideoThumbnail(path: String, result: MethodChannel.Result) {
    val media=MediaMetadataRetriever();
    media.setDataSource(path)

    val currentframe: Bitmap = media.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    media.release()
    //bitmap转化为字节数组
    val baos = ByteArrayOutputStream()
    currentframe.compress(Bitmap.CompressFormat.JPEG, 10, baos)
    result.success(baos.toByteArray())
  }

  //获取图片文件的byte
  private fun sendImageBytes(path: String, result: MethodChannel.Result) {
    val bitmap=BitmapFactory.decodeFile(path,BitmapFactory.Options())
    //bitmap转化为字节数组
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
    result.success(baos.toByteArray())
  }

  //获取图片文档的byte
  fun getDocumentFilebyte(path: String, result: MethodChannel.Result) {
    val docFile = DocumentFile.fromSingleUri(context, Uri.parse(path))
    val resolver = context.contentResolver
    val bitmap = resolver.openInputStream(docFile!!.uri).use { BitmapFactory.decodeStream(it) }
    val baos = ByteArrayOutputStream()
    //bitmap转化为字节数组
    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos)
    result.success(baos.toByteArray())
  }

  //获取设备的存储目录
  private fun getExternalStorageDirs(): ArrayList<String> {
    val files = context.getExternalFilesDirs(null)
    var list = ArrayList<String>()
    for (i in files.indices) {
      list.add(files[i].absolutePath)
    }
    return list
  }

  //获取图片的byte，按文件大小选择压缩质量
  private fun getFileImagebyte(path: String, result: MethodChannel.Result) {
    //图片文件的 大小
    val filesize = File(path).length()
    val quality=if(filesize>4000000) 10 else if(filesize>3000000)  20 else if(filesize>2000000)  30 else if(filesize>1000000)  70 else  100

    val options = BitmapFactory.Options()

    // Options are left at their defaults, so the bitmap is decoded at full pixel size whatever
    // quality is then chosen.
    val bitmap = BitmapFactory.decodeFile(path, options)

    //bitmap转化为字节数组，注意不是大小的压缩
    val baos = ByteArrayOutputStream()

    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    result.success(baos.toByteArray())
  }

  //复制文件
  @SuppressLint("Recycle")
  private fun copyFile(sourceFilePath: String?, destinationFilePath: String?, result: MethodChannel.Result) {
    File(sourceFilePath).copyTo(File(destinationFilePath), true)
    result.success("ok")
  }

  //删除文件
  private fun deleteFile(sourceFilePath: String?, result: MethodChannel.Result) {
    if(sourceFilePath!!.contains("externalstorage"))  {
      val documentFile=DocumentFile.fromSingleUri(context, Uri.parse(sourceFilePath))
      documentFile!!.delete()
    } else {
      val file=File(sourceFilePath)
      if(file.exists()){
        file.delete()
      }
    }
    result.success(true)
  }

  /**
   * Chooses the handler by method name. Each branch must answer `result` exactly once, either
   * directly or through the handler it calls, and unknown names get notImplemented. It runs on the
   * main thread, so the synchronous MediaStore queries and folder listings block it until they
   * finish.
   */
  private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "getThumbVideo" || call.method == "getThumbImage") {
      // "pid" may arrive from Dart as an Int or a Long, so it is turned into a string here and
      // parsed back with toLong by the thumbnail helpers.
      val id = call.argument<Any>("pid").toString()
      if(call.method == "getThumbVideo" ){
        sendVideoThumbnail(id, result)
      } else  {
        sendImageThumbnail(id, result)
      }
    } else if(call.method=="_mainScopeclose"){
      // Cancelling first stops the running scan at its next delay or yield. The new scope lets
      // later scans launch, and scanStopped also stops the image loop at its next row check.
      mainScope.cancel()
      mainScope=CoroutineScope(Dispatchers.Main)
      scanStopped=true
      // The cancelled coroutine never reaches its own completion event, so this branch sends it
      // for both kinds of scan.
      eventSink!!.success("扫描结束")
      result.success("")
    }
    else if(call.method == "savexiangcevideo"){
      val path = call.argument<Any>("path").toString()
      saveVideoToGallery(path, result)
    } else if(call.method == "savexiangce"){
      val path = call.argument<Any>("path").toString()
      val name = call.argument<Any>("name").toString()
      saveImageToGallery(path, name, result)
    } else if(call.method == "getExternalStorageDirectories" ){
      result.success(getExternalStorageDirs())
    } else if(call.method == "copyFile"){
      val sourceFilePath = call.argument<String>("sourceFilePath")
      val destinationFilePath = call.argument<String>("destinationFilePath")
      copyFile(sourceFilePath, destinationFilePath,result)
    } else if(call.method == "deleteFiles"){
      val sourceFilePath = call.argument<String>("sourceFilePath")
      deleteFile(sourceFilePath,result)
    }
    else if(call.method== "deepScans"){
      // The type arrives as a string, "1" to "4". It must be stored before startDeepScan, because
      // sendFileInfo reads scanType for every file it is given.
      scanType=call.argument<String>("type")!!.toInt()
      startDeepScan()
      result.success("")
    }else if(call.method == "getVideoMediaList"  ){
      result.success( queryVideoMediaJson())
    }else if(call.method == "getAudioMediaList"  ){
      result.success( queryAudioMediaJson())
    }else if(call.method == "getFileMediaList"  ){
      result.success( queryFileMediaJson())
    }
    else if(call.method == "getImageStoreData"  ){
      // startImageMediaScan returns "" at once, so this reply means only that the scan started.
      // Images follow as events.
      result.success( startImageMediaScan())
    }
    else if(call.method == "getMyImages"  ){
      val path = call.argument<String>("folderPath")
      sendImageList(path,result)
    }else if(call.method == "getMyAudio"  ){
      val path = call.argument<String>("folderPath")
      sendAudioList(path,result)
    }else if(call.method == "getMyVideos"  ){
      val path = call.argument<String>("folderPath")
      sendVideoList(path,result)
    }else if(call.method == "getMyWrod"  ){
      val path = call.argument<String>("folderPath")
      sendDocumentList(path,result)
    }
    else if(call.method == "getFileThumbVideo"  ){
      val path = call.argument<Any>("path").toString()
      sendFileVideoThumbnail(path,result)
    }else if(call.method == "getFileImagebyte"  ){
    val path = call.argument<Any>("path").toString()
      getFileImagebyte(path,result)
    }else if(call.method == "getFileImagebyte100"  ){
      val path = call.argument<Any>("path").toString()
      sendImageBytes(path, result)
    }else if(call.method == "getDocmentThumbVideo"  ){
      val path = call.argument<Any>("path").toString()
      sendDocumentThumbnail(path,result)
    }else if(call.method == "getDocumentFilebyte"  ){
      val path = call.argument<Any>("path").toString()
      getDocumentFilebyte(path,result)
    }else if(call.method == "hasDirectory"  ){
      val folderpath = call.argument<String>("folderpath")
      val foldername = call.argument<String>("foldername")
      checkDirectoryExists(folderpath,foldername,result)
    }else if(call.method == "createDirectory"  ){
      val createfolderpath = call.argument<String>("createfolderpath")
      val foldername = call.argument<String>("foldername")
      createDirectory(createfolderpath,foldername,result)
    }else if(call.method == "setRootdir"  ){
      val dir = call.argument<Any>("dir").toString()
      // Only scanAllSources reads rootDir, so it must be set before a deepScans call.
      rootDir = dir
      result.success("")
    }else if(call.method == "hasRequestStoragePermission"  ){
      result.success(hasStoragePermission())
    }else if(call.method == "getRequestStoragePermission"  ){
      if(!hasStoragePermission()){
        var permissionArr = arrayOf(
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          )
        // requestPermissions only shows the system dialog and returns at once. The reply below
        // shows the state before the user answers, so Dart has to check again later with
        // hasRequestStoragePermission.
        ActivityCompat.requestPermissions(activity, permissionArr, 100);
      }
      result.success(hasStoragePermission());
    }else if(call.method == "getckdataPermission"  ){
      // Replies "" as soon as the picker opens. The grant is stored later in onActivityResult.
      requestTreeAccess(result)
    }else if(call.method== "checkdataPermission"  ){
      checkdataPermission(result)
    }else if(call.method== "checkdataPermission111"  ){
      // Does the same as checkdataPermission above.
      checkdataPermission(result)
    } else {
      result.notImplemented()
    }
  }

  /**
   * Sets scanType to 1 so sendFileInfo emits only images, then walks the MediaStore image table by
   * DATE_ADDED ascending, oldest first. Each row's DATA path is passed to sendFileInfo. `use`
   * closes the cursor on every exit, including the early return.
   */
  private fun startImageMediaScan(): String {
    scanStopped=false
    scanType=1
    mainScope.launch {
      withContext(Dispatchers.Main) {
        //按添加时间遍历媒体库中的图片并逐个发送
        val projection = arrayOf(MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_ADDED)
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} ASC"
        val imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          projection, null, null, sortOrder)

        imageCursor?.use { cursor ->
          val dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)

          while (cursor.moveToNext()) {
            // Stopping returns before the completion event, because _mainScopeclose sends that
            // event itself.
            if(scanStopped) return@withContext
            val imagePath = cursor.getString(dataColumn)
            val imageFile = File(imagePath)
            sendFileInfo(imageFile)
            // yield gives up the main thread between rows without a fixed pause, unlike the 10 ms
            // delay in scanAllSources, and it is a cancellation point.
            yield()
          }
        }
        eventSink!!.success("扫描结束")
      }
    }
    return ""
  }

  //列出文件夹中的图片
  fun sendImageList(path: String?,result: MethodChannel.Result) {
    val folder=File(path)
    val retlist = ArrayList<Map<String, Any?>>()
    if (folder.isDirectory) {
      folder.listFiles().forEach { file ->
        val filename = file.name
        if (file.isFile && (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg") || filename.endsWith(".gif"))) {
          // Emits one empty-string event for each matching image, before its EXIF data is read.
          eventSink!!.success("")
          val exifInterface = ExifInterface(file.absolutePath)
          val imageWidth= exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
          val imageHeight= exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
          val map= mapOf(
            "displayName" to file.name,
            "filepath" to file.path,
            "extension" to file.extension,
            "height" to imageHeight,
            "width" to imageWidth,
            "addTime" to file.lastModified(),
            "size" to file.length(),
            "choise" to false
          )
          retlist.add(map)
        }
      }
    }
    // Replies with the list itself, which the standard codec sends as a list of maps and not as
    // JSON.
    result.success(retlist)
  }

  //列出文件夹中的音频
  fun sendAudioList(path: String?,result: MethodChannel.Result) {
    val folder=File(path)
    val retlist = ArrayList<Map<String, Any?>>()
    if (folder.isDirectory) {
      folder.listFiles().forEach { file ->
        if (file.isFile && (file.extension == "mp3" || file.extension == "wav" || file.extension == "flac" || file.extension == "m4a")) {
          var media= MediaMetadataRetriever()
          media.setDataSource(file.path)
          val duration=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
          media.release()
          val map= mapOf(
            "displayName" to file.name,
            "filepath" to file.path,
            "extension" to file.extension,
            "addTime" to file.lastModified(),
            "size" to file.length(),
            "choise" to false,
            "duration" to duration
          )
          retlist.add(map)
        }
      }
    }
    result.success(retlist)
  }

  /**
   * Keeps .mp4, .avi and .mkv children. Duration becomes whole seconds by integer division:
   * "83456" gives 83, and a missing tag gives 0.
   */
  fun sendVideoList(path: String?,result: MethodChannel.Result) {
    val folder=File(path)
    val retlist = ArrayList<Map<String, Any?>>()
    if (folder.isDirectory) {
      folder.listFiles().forEach { file ->
        val filename = file.name
        if (file.isFile && (filename.endsWith(".mp4") || filename.endsWith(".avi") || filename.endsWith(".mkv"))) {
          var media= MediaMetadataRetriever()
          media.setDataSource(file.path)
          val duration=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
          media.release()
          val map= mapOf(
            "displayName" to file.name,
            "filepath" to file.path,
            "extension" to file.extension,
            "addTime" to file.lastModified(),
            "size" to file.length(),
            "choise" to false,
            "duration" to (duration?.toLong() ?: 0)/1000
          )
          retlist.add(map)
        }
      }
    }
    result.success(retlist)
    //视频后缀名单.mp4 .avi .mkv
  }

  /**
   * Uses the same nine extensions as queryFileMediaJson, but compares whole extensions and reads
   * the folder directly instead of MediaStore.
   */
  fun sendDocumentList(path: String?,result: MethodChannel.Result) {
    val folder=File(path)
    val retlist = ArrayList<Map<String, Any?>>()
    if (folder.isDirectory) {
      folder.listFiles().forEach { file ->
        val extension = file.extension
        if (file.isFile && (extension =="txt"||
                extension=="pdf"||
                extension=="doc"||
                extension=="docx"||
                extension=="xls"||
                extension=="xlsx"||
                extension=="ppt"||
                extension=="pptx"||
                extension=="zip")) {
          val map= mapOf(
            "displayName" to file.name,
            "filepath" to file.path,
            "extension" to file.extension,
            "addTime" to file.lastModified(),
            "size" to file.length(),
            "choise" to false
          )
          retlist.add(map)
        }
      }
    }
    result.success(retlist)
    //文档 txt pdf doc docx xls xlsx ppt pptx zip
  }

  //检查文件夹是否存在
  fun checkDirectoryExists(folderpath: String?, foldername: String?, result: MethodChannel.Result) {
  // A null foldername makes dirs null, so the `!!` below throws. A null folderpath makes
  // java.io.File treat foldername as the whole path.
  val dirs= if(foldername==null ) null else File(folderpath, foldername )
    result.success(dirs!!.exists())
  }

  //创建文件夹
  fun createDirectory(createfolderpath: String?, foldername: String?, result: MethodChannel.Result) {
    val dirs= if(foldername==null ) null else File(createfolderpath, foldername )
    // mkdirs also creates missing parents. The absolute path is sent back whether the folder was
    // just created or already existed.
    if(!dirs!!.exists()) dirs.mkdirs()
    result.success(dirs.absolutePath)
  }

  /**
   * Turns a "/storage/emulated/0/…" path into a document Uri inside the Android/data tree by
   * removing that prefix and writing each "/" as %2F. For example,
   * "/storage/emulated/0/Android/data/x/a.jpg" becomes
   * "…/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fx%2Fa.jpg".
   */
  public fun pathToUri(path: String): Uri? {
    val uri = Uri.parse(
      "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"
        + "/document/primary%3A"
        + path.replace("/storage/emulated/0/","").replace(
          "/",
          "%2F"
        )
    )

    Log.e(logTag,"SAF路径:$uri")

    return uri
  }

  //保存照片到系统相册
  public fun saveImageToGallery(path: String, name: String, result: MethodChannel.Result) {
    val mbitmap=BitmapFactory.decodeFile(path,BitmapFactory.Options())
    val contentValues = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, name)
      put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      // RELATIVE_PATH is a MediaStore column from Android 10 (API 29) on.
      put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
    uri?.let {
      resolver.openOutputStream(uri)?.use { outputStream ->
        mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
      }
    }

    MediaScannerConnection.scanFile(context, arrayOf(uri?.path),null,null)
    result.success("ok");
  }


  //保存视频到系统相册
  public fun saveVideoToGallery(path: String, result: MethodChannel.Result) {
    val videoFile = File(path)
    val contentValues = ContentValues().apply {
      put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.name)
      put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
      put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
    //将文件内容复制到 MediaStore 中的 URI
    uri?.let {
      resolver.openOutputStream(it)?.use { outputStream ->
        val inputStream = videoFile.inputStream()
        inputStream.use {
          input -> input.copyTo(outputStream)
        }
      }
    }
    MediaScannerConnection.scanFile(context, arrayOf(uri?.path), null, null)
    result.success("ok");
  }

  //检查是否已获得 Android/data 目录的读取授权
  private fun checkdataPermission( result: MethodChannel.Result) {
    // `return` inside the inline forEach lambda leaves checkdataPermission itself, so only one
    // reply is sent when a match is found. The Uri must equal the Android/data tree string
    // exactly, so a grant on any other folder gives false.
    context.contentResolver.persistedUriPermissions.forEach{
      permissionUri ->
      if (permissionUri.isReadPermission && permissionUri.uri.toString() == "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata") {
        result.success(true)
        return
      }
    }
    result.success(false)
  }

  /**
   * Opens the system folder picker at the Android/data tree, with request code 1, which
   * onActivityResult matches. The reply goes out before the user chooses anything, so Dart learns
   * the outcome by calling checkdataPermission afterwards.
   */
  private fun requestTreeAccess(result: MethodChannel.Result) {
    // 请求访问树形虚拟目录以获取权限
    val initialUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")
    val treeFile = DocumentFile.fromTreeUri(context, initialUri)
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    // The persistable flag lets onActivityResult keep the grant for the chosen tree with
    // takePersistableUriPermission.
    intent.flags =Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
    // fromTreeUri returns null below API 21, which would make the `!!` throw.
    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeFile!!.uri)
    startActivityForResult(intent, 1)
    result.success("")
  }

  //保存所选目录树的读写授权
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    val treeUri = data?.data
    if (requestCode == 1 && resultCode == RESULT_OK && treeUri != null) {
      contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
  }

  //获取是否有读取存储权限
  private fun hasStoragePermission(): Boolean {
    // Only READ_EXTERNAL_STORAGE is checked, although getRequestStoragePermission also asks for
    // WRITE_EXTERNAL_STORAGE.
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Registers the generated plugins, keeps the event sink supplied when Dart listens, and sends
   * every method call to handleMethodCall.
   */
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
    EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
      .setStreamHandler(
        object : EventChannel.StreamHandler {
          override fun onListen(args: Any?, events: EventChannel.EventSink?) {
            eventSink = events
          }
          override fun onCancel(args: Any?) {
              // onCancel only logs and leaves eventSink unchanged.
              Log.d(logTag, "cancelling listener")
          }
        }
      )
    channel.setMethodCallHandler {
      call, result -> handleMethodCall(call, result)
    }
  }

  /**
   * Builds the same Android/data document Uri as pathToUri after removing one trailing slash.
   * fromSingleUri does not check that the document exists.
   */
  fun getDocumentFile(documentPath: String): DocumentFile? {
    var path = documentPath
    if (path.endsWith("/")) {
      path = path.substring(0, path.length -1)
    }
    val documentUri =  Uri.parse(
      "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"
        + "/document/primary%3A"
        + path.replace("/storage/emulated/0/","").replace(
        "/",
        "%2F"
      ))
    Log.e(logTag,"SAF路径:$documentUri")
    return DocumentFile.fromSingleUri(context, documentUri)
  }

  /**
   * Works like sendFileInfo for SAF documents. It matches on the MIME type from DocumentFile.type
   * instead of the path, and "filepath" holds the content Uri. A null type becomes the string
   * "null" and matches no branch. The outer catch swallows every exception, so one bad document
   * does not stop the caller.
   */
  fun sendDocumentInfo(docfile: DocumentFile){
    try {
      val mimeType = docfile.type.toString()
      //如果是图片类型
      if (scanType == 1 && (mimeType.endsWith("jpg") || mimeType.endsWith("png") || mimeType.endsWith("jpeg") || mimeType.endsWith("gif"))) {
        println("最后匹配 : ${docfile.type}:${docfile.uri}")
        // Width and height come from decoding the whole bitmap through the ContentResolver,
        // because EXIF is read only from file paths in this class.
        val mbitmap =
          context.contentResolver.openInputStream(docfile.uri).use { BitmapFactory.decodeStream(it) }
        val width = mbitmap.width
        val height = mbitmap.height

        val item = mapOf(
          "displayName" to docfile.name.toString(),
          "filepath" to docfile.uri.toString(),
          "width" to width,
          "height" to height,
          "addTime" to docfile.lastModified(),
          "size" to docfile.length(),
          "nowst" to currentStage,
          "choise" to false
        )
        eventSink!!.success(item)
      }
      if (scanType == 2  &&(mimeType.endsWith(".mp4") || mimeType.endsWith(".avi") || mimeType.endsWith(".mkv"))) {
        // 使用MediaMetadataRetriever读取视频时长
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
          // If the retriever cannot open the Uri, it is released and the method returns without
          // emitting anything.
          mediaMetadataRetriever.setDataSource(context,docfile.uri)
        } catch (e: RuntimeException) {
          e.printStackTrace()
          mediaMetadataRetriever.release()
          return
        }
        val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mediaMetadataRetriever.release()
        val item = mapOf(
          "displayName" to docfile.name.toString(),
          "filepath" to docfile.uri,
          "nowst" to currentStage,
          "addTime" to docfile.lastModified(),
          "size" to docfile.length(),
          "choise" to false,
          "duration" to (duration?.toLong() ?: 0)/1000
        )
        eventSink!!.success(item)
      }
      if (scanType == 3  && (docfile.isFile && mimeType.endsWith("mp3") || mimeType.endsWith("wav") || mimeType.endsWith("flac") || mimeType.endsWith("m4a"))) {
        // 使用MediaMetadataRetriever读取音频时长
        var media= MediaMetadataRetriever()
        media.setDataSource(context,docfile.uri)
        val duration=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        media.release()
        val item = mapOf(
          "displayName" to docfile.name.toString(),
          "filepath" to docfile.uri,
          "extension" to mimeType,
          "addTime" to docfile.lastModified(),
          "size" to docfile.length(),
          "choise" to false,
          "nowst" to currentStage,
          "duration" to duration
        )
        eventSink!!.success(item)
      }
      if (scanType == 4  && (mimeType.endsWith("txt") ||mimeType.endsWith("pdf")|| mimeType.endsWith("doc")||mimeType.endsWith("docx")||mimeType.endsWith("xls") || mimeType.endsWith("xlsx")|| mimeType.endsWith("zip")|| mimeType.endsWith("ppt") || mimeType.endsWith("pptx"))) {
        val item= mapOf(
          "displayName" to docfile.name.toString(),
          "filepath" to docfile.uri,
          "addTime" to docfile.lastModified(),
          "type" to mimeType,
          "title" to docfile.name.toString().substringBeforeLast("."),
          "nowst" to currentStage,
          "choise" to false,
          "size" to docfile.length()
        )
        eventSink!!.success(item)
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Classifies one file for the deep scan and the image scan. scanType permits at most one branch
   * per call, and that branch matches by path suffix, builds a map and emits it on eventSink. Any
   * exception, including a missing sink, is caught and ignored, so the caller's loop moves on to
   * the next file.
   */
  fun sendFileInfo(docfile: File){
    try {
      val filepath = docfile.path
      //如果是图片类型
      if (scanType == 1 && (filepath.endsWith("jpg") || filepath.endsWith("png") || filepath.endsWith("jpeg") )) {
        //本机exif图片信息获取
      val exifInterface = ExifInterface(docfile.absolutePath) ;
      val width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
      val height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
      // Images whose EXIF width tag is absent or 0 are dropped, so a JPEG without EXIF dimensions
      // is never emitted.
      if(width<=0) return

        val item = mapOf(
          "displayName" to docfile.name,
          "filepath" to docfile.path,
          "width" to width,
          "height" to height,
          "addTime" to docfile.lastModified(),
          "size" to docfile.length(),
          "choise" to false
        )
        eventSink!!.success(item)
      }
      if (scanType == 2  &&(filepath.endsWith(".mp4") || filepath.endsWith(".avi") || filepath.endsWith(".mkv"))) {
        // 使用MediaMetadataRetriever读取视频时长
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
          // A file the retriever cannot open is released and skipped, and nothing is emitted for
          // it.
          mediaMetadataRetriever.setDataSource(docfile.path)
        } catch (e: RuntimeException) {
          e.printStackTrace()
          mediaMetadataRetriever.release()
          return
        }
        val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mediaMetadataRetriever.release()
        if(docfile.extension.length>0){
        val item = mapOf(
          "displayName" to docfile.name,
          "filepath" to docfile.path,
          "extension" to docfile.extension,
          "addTime" to docfile.lastModified(),
          "size" to docfile.length(),
          "choise" to false,
          "nowst" to currentStage,
          "duration" to (duration?.toLong() ?: 0)/1000
        )
        eventSink!!.success(item)
      }
      }
      if (scanType == 3  && (docfile.isFile && docfile.extension=="mp3" || docfile.extension=="wav"  || docfile.extension=="flac" || docfile.extension=="m4a")) {
        // 使用MediaMetadataRetriever读取音频时长
        var media= MediaMetadataRetriever()
        media.setDataSource(docfile.path)
        val duration=media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        media.release()
        val item = mapOf(
          "displayName" to docfile.name,
          "filepath" to docfile.path,
          "extension" to docfile.extension,
          "addTime" to docfile.lastModified(),
          "size" to docfile.length(),
          "choise" to false,
          "nowst" to currentStage,
          "duration" to duration
        )
        eventSink!!.success(item)
      }
      if (scanType == 4  && (filepath.endsWith("txt") ||filepath.endsWith("pdf")|| filepath.endsWith("doc")||filepath.endsWith("docx")||filepath.endsWith("xls") || filepath.endsWith("xlsx")|| filepath.endsWith("zip")|| filepath.endsWith("ppt") || filepath.endsWith("pptx"))) {
        // "type" is the file extension, such as "pdf", while sendDocumentInfo puts the MIME type
        // under the same key.
        val item= mapOf(
          "displayName" to docfile.name,
          "filepath" to docfile.path,
          "addTime" to docfile.lastModified(),
          "type" to docfile.extension,
          "title" to docfile.nameWithoutExtension,
          "nowst" to currentStage,
          "choise" to false,
          "size" to docfile.length()
        )
        eventSink!!.success(item)
      }
    } catch (_: Exception) {
    }
  }
}
