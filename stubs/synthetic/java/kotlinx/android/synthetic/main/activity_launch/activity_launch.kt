// Stand-in for the view properties the removed kotlin-android-extensions plugin generated for the
// layout activity_launch: each finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_launch

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dratevio.school.R

val Activity.flAd: View get() = requireViewById(R.id.flAd)

val Activity.ivAd: ImageView get() = requireViewById(R.id.ivAd)

val Activity.tvSkip: TextView get() = requireViewById(R.id.tvSkip)
