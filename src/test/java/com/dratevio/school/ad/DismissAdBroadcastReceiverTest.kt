package com.dratevio.school.ad

import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.dratevio.school.ad.receiver.DismissAdBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DismissAdBroadcastReceiverTest {

    private val seen = mutableListOf<Boolean>()

    // the receiver holds its callback weakly; the page that registers it keeps it, as this test does
    private val callback = object : DismissAdBroadcastReceiver.OnAdDismissCallback {
        override fun onAdDismiss(dismiss: Boolean) { seen.add(dismiss) }
    }

    @Test
    fun localBroadcastHidesTheFloatAd() {
        val context = RuntimeEnvironment.getApplication()
        val receiver = DismissAdBroadcastReceiver(callback)
        val manager = LocalBroadcastManager.getInstance(context)
        manager.registerReceiver(receiver, IntentFilter("intent_dismiss_ad"))
        manager.sendBroadcast(Intent("intent_dismiss_ad").putExtra("dismiss", true))
        manager.sendBroadcast(Intent("intent_dismiss_ad"))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false), seen)
        // the app's R packages come from one aapt run: their ids agree and resolve
        assertEquals(com.lx.backhome.R.string.app_name, com.dratevio.school.R.string.app_name)
        assertEquals("School", context.getString(com.dratevio.school.R.string.app_name))
    }
}
