/*
 * Keeps rows in an in-memory SQLite table created by onCreate and filled by add; query, getType,
 * openFile and delete narrow to the id at the end of a uri through where.
 */
package stubs

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the phone's media store (the `media` authority), which is the device's: the
 * MediaStore image columns that the app queries, over image files in a folder. Runs and tests
 * register it under Robolectric.
 */
class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    /** Photos of other apps: deleting one needs the user's consent, asked through a RecoverableSecurityException. */
    val needsConsent = mutableSetOf<Long>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (${Media._ID} INTEGER PRIMARY KEY, ${Media.DISPLAY_NAME} TEXT, ${Media.MIME_TYPE} TEXT, ${Media.SIZE} INTEGER, ${Media.DATE_TAKEN} INTEGER, ${Media.DATE_ADDED} INTEGER, ${Media.DATE_MODIFIED} INTEGER, ${Media.DATA} TEXT)")
        return true
    }

    /** Adds an image file; dateTaken is in milliseconds, the other two in seconds, as MediaStore keeps them. */
    fun add(file: File, mime: String, dateTaken: Long?, dateAdded: Long?, dateModified: Long?): Uri {
        val id = db.insert("images", null, ContentValues().apply {
            put(Media.DISPLAY_NAME, file.name); put(Media.MIME_TYPE, mime); put(Media.SIZE, file.length())
            put(Media.DATE_TAKEN, dateTaken); put(Media.DATE_ADDED, dateAdded); put(Media.DATE_MODIFIED, dateModified); put(Media.DATA, file.path)
        })
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)
    }

    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return listOfNotNull("${Media._ID}=?", selection).joinToString(" AND ") to arrayOf(id.toString()) + args.orEmpty()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        where(uri, selection, selectionArgs).let { (clause, args) -> db.query("images", projection, clause, args, null, null, sortOrder) }

    private fun column(uri: Uri, name: String) = query(uri, arrayOf(name), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun getType(uri: Uri) = column(uri, Media.MIME_TYPE)

    /**
     * The mode is ignored and the file always opens read-only, whereas MediaStore can open an
     * app's own items for writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = column(uri, Media.DATA)?.let(::File)?.takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (ContentUris.parseId(uri) in needsConsent) {
            val consent = PendingIntent.getActivity(context, 0, Intent("stubs.DELETE_CONSENT", uri), PendingIntent.FLAG_IMMUTABLE)
            throw RecoverableSecurityException(SecurityException("$uri belongs to another app"), "删除照片需要允许",
                RemoteAction(Icon.createWithResource(context, android.R.drawable.ic_delete), "允许", "允许删除", consent))
        }
        column(uri, Media.DATA)?.let { File(it).delete() }
        return where(uri, selection, selectionArgs).let { (clause, args) -> db.delete("images", clause, args) }
    }

    /**
     * Insert and update throw here; MediaStore supports both.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
