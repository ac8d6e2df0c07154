// Stand-in for the view properties the removed kotlin-android-extensions plugin generated for the
// layout activity_zxing_qr_code_scanner: each finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_zxing_qr_code_scanner

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.dratevio.school.common.R

val Activity.iv_back: ImageView get() = requireViewById(R.id.iv_back)

val Activity.tv_album: TextView get() = requireViewById(R.id.tv_album)

val Activity.tv_flash_light: TextView get() = requireViewById(R.id.tv_flash_light)

val Activity.tvScanHard: TextView get() = requireViewById(R.id.tvScanHard)

val Activity.ivAd: ImageView get() = requireViewById(R.id.ivAd)
