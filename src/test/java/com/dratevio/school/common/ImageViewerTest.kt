/*
 * Drives ImagePagerActivity under Robolectric against Host's backend. The first test serves two
 * generated PNGs and opens the viewer on the second. It waits until Glide has cached that image,
 * answers the storage permission request that the download tap makes, and then checks that the
 * gallery holds exactly one entry with the same bytes. The second test opens the viewer at a
 * position past its only URL and checks that the download tap leaves the activity running.
 */
package com.dratevio.school.common

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dratevio.school.common.image.ImagePagerActivity
import com.dratevio.school.start.Host
import com.dratevio.school.utils.GildeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** The image viewer pages through the images and saves the shown one to the gallery after the storage permission. */
@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {

    @Test
    fun savesTheShownImageAfterTheStoragePermission() {
        val app = RuntimeEnvironment.getApplication()
        Glide.tearDown() // else its disk cache stays in an earlier test's cache dir
        val server = Host.startServer()
        // This is a 4x4 ARGB bitmap encoded as PNG. The final assertion expects the stored gallery
        // file to equal these bytes exactly.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.uploads["image/viewer/a.png"] = png // images the backend holds
        server.uploads["image/viewer/b.png"] = png
        val urls = listOf("${server.baseUrl()}image/viewer/a.png", "${server.baseUrl()}image/viewer/b.png")

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // the device's storage (Robolectric starts without)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Position 1 selects the second of the two URLs, and the page label counts from one, hence
        // "2/2" below.
        ImagePagerActivity.startImagePagerActivity(ImagePagerActivity.Builder().setImageUrls(urls).setPosition(1), caller)
        // startImagePagerActivity only records the intent on the caller's shadow. Building the
        // activity from nextStartedActivity is what creates the viewer with the builder's extras.
        val controller = Robolectric.buildActivity(ImagePagerActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val viewer = controller.get()
        assertEquals("2/2", viewer.findViewById<TextView>(R.id.tv_page).text.toString())
        // The save reads Glide's cached file. getGlide4SafePath returning a path is taken as the
        // sign that the download has finished.
        Host.waitFor("the image download") { GildeUtils.getGlide4SafePath(app, urls[1]) != null }

        viewer.findViewById<View>(R.id.iv_download).performClick()
        // The tap asks for permissions rather than saving at once. The shadow keeps the last
        // request, so its code and permission array can be answered below.
        val request = shadowOf(viewer).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Granting on the shadow does not call the activity back. The result is delivered by hand,
        // with one GRANTED entry for each of the two requested permissions.
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        Host.waitFor("the saved tip") { ShadowToast.getTextOfLatestToast() == "图片已保存到相册" }
        // The saved entry is named img_ plus digits with a .jpg suffix, even though the source is
        // a PNG. Its _ID turns into the content URI that is read back below.
        val saved = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assert(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).matches(Regex("img_\\d+\\.jpg")))
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
        }
        assertEquals(png.toList(), app.contentResolver.openInputStream(saved)!!.use { it.readBytes() }.toList())
        controller.pause().stop().destroy()
    }

    @Test
    fun positionPastTheImagesStillOpensAndTheDownloadTapIsSafe() {
        Glide.tearDown()
        val server = Host.startServer()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Position 3 with a single URL is out of range. The test only requires that opening the
        // viewer and tapping download neither throw nor finish the activity.
        ImagePagerActivity.startImagePagerActivity(ImagePagerActivity.Builder()
            .setImageUrls(listOf("${server.baseUrl()}image/viewer/c.png")).setPosition(3), caller)
        val controller = Robolectric.buildActivity(ImagePagerActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val viewer = controller.get()
        val download = viewer.findViewById<View>(R.id.iv_download)
        assertEquals(View.VISIBLE, download.visibility)
        download.performClick()
        assertFalse(viewer.isFinishing)
        controller.pause().stop().destroy()
    }
}
