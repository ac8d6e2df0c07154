/*
 * Opens a screen holding one TestFragment, passing it the possibly null string that showActivity
 * stored under "scan_result".
 */
package com.dratevio.school.test

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dratevio.school.common.R

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scanResult = intent.getStringExtra("scan_result")

        setContentView(R.layout.activity_test)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            val create = TestFragment.create(scanResult)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, create)
                .commit()
        }
    }


    companion object {
        fun showActivity(context: Context, scanResult: String?) {
            val intent = Intent(context, TestActivity::class.java)
            intent.putExtra("scan_result", scanResult)
            context.startActivity(intent)
        }
    }
}
