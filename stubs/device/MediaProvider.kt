// Stand-in for the device's media database (MediaStore, authority "media"), which Robolectric lacks.
// Its rows are the media files under the folder that stands for the device's shared storage, as the
// device's media scanner makes them, plus the rows that insert adds; they live in an in-memory SQLite
// table. Durations are read through MediaMetadataRetriever, as the scanner does.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

fun mimeTypeOf(file: File): String? =
  MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())

class MediaProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT," +
      " mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER, duration INTEGER)")
    return true
  }

  /** Adds a row for each file under the storage folder that has none yet, as the media scanner would. */
  private fun scan() {
    Environment.getExternalStorageDirectory().walk().filter { it.isFile }.forEach { file ->
      if (DatabaseUtils.queryNumEntries(db, "files", "_data = ?", arrayOf(file.path)) == 0L) {
        db.insert("files", null, rowOf(file, mimeTypeOf(file)))
      }
    }
  }

  private fun rowOf(file: File, mimeType: String?): ContentValues {
    val mediaType = when (mimeType?.substringBefore('/')) {
      "image" -> FileColumns.MEDIA_TYPE_IMAGE
      "video" -> FileColumns.MEDIA_TYPE_VIDEO
      "audio" -> FileColumns.MEDIA_TYPE_AUDIO
      else -> FileColumns.MEDIA_TYPE_NONE
    }
    return ContentValues().apply {
      put(MediaColumns.DATA, file.path)
      put(MediaColumns.DISPLAY_NAME, file.name)
      put(MediaColumns.TITLE, file.nameWithoutExtension)
      put(MediaColumns.MIME_TYPE, mimeType)
      put(FileColumns.MEDIA_TYPE, mediaType)
      put(MediaColumns.SIZE, file.length())
      put(MediaColumns.DATE_ADDED, file.lastModified() / 1000)
      if (mediaType == FileColumns.MEDIA_TYPE_VIDEO || mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(file.path)
        put(MediaColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong())
      }
    }
  }

  /** The media type that a collection URI (external/images/media, external/video/media, ...) holds. */
  private fun mediaTypeOf(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
    "images" -> FileColumns.MEDIA_TYPE_IMAGE
    "video" -> FileColumns.MEDIA_TYPE_VIDEO
    "audio" -> FileColumns.MEDIA_TYPE_AUDIO
    else -> null
  }

  private fun idOf(uri: Uri): Long =
    uri.lastPathSegment?.toLongOrNull() ?: throw FileNotFoundException("No media item in $uri")

  private fun fileOf(uri: Uri): File {
    val id = idOf(uri)
    db.query("files", arrayOf(MediaColumns.DATA), "_id = ?", arrayOf(id.toString()), null, null, null).use {
      if (!it.moveToFirst()) throw FileNotFoundException("No media item $id")
      return File(it.getString(0))
    }
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    scan()
    val where = ArrayList<String>()
    val args = ArrayList<String>()
    mediaTypeOf(uri)?.let { where.add("media_type = ?"); args.add(it.toString()) }
    uri.lastPathSegment?.toLongOrNull()?.let { where.add("_id = ?"); args.add(it.toString()) }
    selection?.let { where.add("($it)"); args.addAll(selectionArgs.orEmpty()) }
    return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val file = File(File(Environment.getExternalStorageDirectory(), values!!.getAsString(MediaColumns.RELATIVE_PATH)),
      values.getAsString(MediaColumns.DISPLAY_NAME))
    file.parentFile!!.mkdirs()
    file.createNewFile()
    val row = rowOf(file, values.getAsString(MediaColumns.MIME_TYPE))
    return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

  override fun getType(uri: Uri): String? = mimeTypeOf(fileOf(uri))

  /** Thumbnails: the image itself for images, a frame of the video for videos. */
  override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
    val file = fileOf(uri)
    if (mediaTypeOf(uri) != FileColumns.MEDIA_TYPE_VIDEO) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
    val retriever = MediaMetadataRetriever()
    retriever.setDataSource(file.path)
    val frame = retriever.frameAtTime ?: throw FileNotFoundException("No frame in $file")
    val thumbnail = File(context!!.cacheDir, "thumb_${idOf(uri)}.jpg")
    thumbnail.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumbnail.length())
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
