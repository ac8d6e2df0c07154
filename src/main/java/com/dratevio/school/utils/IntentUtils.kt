package com.dratevio.school.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import java.io.File

object IntentUtils {
    /** Opens the camera to write its photo to the file at path. */
    fun startCamera(activity: Activity, path: String?, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        path?.let {
            val uri = FileProvider7.getUriForFile(activity, File(it))
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            FileProvider7.grantPermissions(activity, intent, uri, true)
        }
        activity.startActivityForResult(intent, requestCode)
    }

    /** The result's data is the chosen contact's row (display name and _ID). */
    fun chooseContacts(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(
            Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode
        )
    }

    /** Opens the dialer with the number filled in; from a context that is no activity, in a new task. */
    fun startDial(context: Context, number: String?) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
