package com.dratevio.school.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * content:// Uris for the app's files, served by widget.CustomFileProvider, which the manifest
 * declares with the authority "<package>.fileprovider".
 */
object FileProvider7 {
    fun getUriForFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    /** Lets the app that takes intent read uri, and write it when writable. */
    fun grantPermissions(context: Context, intent: Intent, uri: Uri, writable: Boolean) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (writable) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
}
