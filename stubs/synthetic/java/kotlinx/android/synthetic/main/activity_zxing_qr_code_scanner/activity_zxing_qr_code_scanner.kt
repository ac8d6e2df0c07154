// Stand-in for the view properties the removed kotlin-android-extensions plugin generated for the
// layout activity_zxing_qr_code_scanner: each finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_zxing_qr_code_scanner

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.dratevio.school.common.R

val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)

val Activity.tv_album: TextView get() = findViewById(R.id.tv_album)

val Activity.tv_flash_light: TextView get() = findViewById(R.id.tv_flash_light)

val Activity.tvScanHard: TextView get() = findViewById(R.id.tvScanHard)

val Activity.ivAd: ImageView get() = findViewById(R.id.ivAd)
