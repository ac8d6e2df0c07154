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

    @Test
    fun localBroadcastHidesTheFloatAd() {
        val context = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<Boolean>()
        val receiver = DismissAdBroadcastReceiver(object : DismissAdBroadcastReceiver.OnAdDismissCallback {
            override fun onAdDismiss(dismiss: Boolean) { seen.add(dismiss) }
        })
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
