package com.dratevio.school.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The install intent and the camera get their content Uri from the provider the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class FileProvider7Test {

    @Test
    fun uriComesFromTheManifestProvider() {
        val context = RuntimeEnvironment.getApplication()
        val uri = FileProvider7.getUriForFile(context, File(context.cacheDir, "update.apk"))
        assertEquals("content://com.lx.backhome.fileprovider/cache/update.apk", uri.toString())
    }
}
