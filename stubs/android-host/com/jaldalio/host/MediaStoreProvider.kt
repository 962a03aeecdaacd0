// Stand-in for the phone's media store (the "media" content provider), which Robolectric, the
// host here, lacks: Engine's saves then fail with "No content provider". It keeps only what Engine
// uses: insert creates the file in shared storage at RELATIVE_PATH/DISPLAY_NAME (or records an
// existing DATA path), openFile opens it, update accepts IS_PENDING and delete removes the file.
// Compiled with the test sources; tests and AppLauncher register it for MediaStore.AUTHORITY.
package com.jaldalio.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val files = mutableMapOf<Long, File>()
    private var lastId = 0L
    // The folder that holds the public Download folder (Robolectric's external storage root differs).
    private val storage get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = values?.getAsString(MediaStore.MediaColumns.DATA)?.let(::File) ?: File(
            File(storage, values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
        ).apply { parentFile!!.mkdirs(); createNewFile() }
        val id = ++lastId
        files[id] = file
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        if (files.remove(ContentUris.parseId(uri))?.delete() == true) 1 else 0

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null

    override fun getType(uri: Uri): String? = null
}
