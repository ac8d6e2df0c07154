/*
 * Shows the guide pictures full screen in a swipeable pager, then clears the guide flag and opens
 * either the main screen or the login page. That happens when the user taps the last page, or
 * swipes on after it has come to rest. onCreate reads is_login, and initViews decodes each
 * picture, wraps it in an ImageView and only then attaches the adapter, whose page count is the
 * size of guideViews. The decoded bitmaps stay in a list until onDestroy recycles them. The
 * activity is registered with AppActivityManager in onCreate and removed in onDestroy.
 */
package com.dratevio.school.start

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.dratevio.school.R
import com.dratevio.school.base.AppActivityManager
import com.dratevio.school.main.MainActivity
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.weex.WeexActivity
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.widget.GuideViewPager

import timber.log.Timber

class StartGuideActivity : AppCompatActivity() {

    private var isLogin = false

    /**
     * Page where the pager last came to rest; it is compared with the last index to decide whether
     * the next settled scroll leaves the guide.
     */
    private var location = 0
    private val images = intArrayOf(
        R.mipmap.guide_01,
        R.mipmap.guide_02,
        R.mipmap.guide_03,
        R.mipmap.guide_04
    )

    private val guideViews = ArrayList<View>()
    private val adapter by lazy { GuidePagerAdapter() }

    private val bitmaps = ArrayList<Bitmap>(images.size)

    private val changeListener: ViewPager.SimpleOnPageChangeListener =
        object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(arg0: Int) {
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    // With four pictures the last index is 3. location still holds the page of the
                    // previous idle state, so the guide ends only when the pager had already
                    // rested on page 3 and a later scroll ends idle with isNext set.
                    if (findViewById<GuideViewPager>(R.id.vpGuide).isNext && location == adapter.count - 1) {
                        enterApp()
                    } else {
                        location = findViewById<GuideViewPager>(R.id.vpGuide).currentItem
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppActivityManager.getInstance().pushActivity(this)

        // A missing extra counts as not logged in, which sends enterApp to the login page.
        isLogin = intent.getBooleanExtra("is_login", false)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_guide)

        //改变状态栏颜色
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setStatusBarBlackColor(this, true)

        initViews()
    }

    private fun initViews() {
        // Taps act only on the last picture, index 3 of 4; taps on earlier pages do nothing.
        findViewById<GuideViewPager>(R.id.vpGuide).setOnClickGuideViewListener { index: Int ->
            if (index >= images.size - 1) {
                enterApp()
            }
        }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        for (resId in images) {
            val bitmap = readBitmap(this, resId)
            bitmaps.add(bitmap)
            val view = ImageView(this)
            view.layoutParams = params
            view.setImageBitmap(bitmap)
            view.scaleType = ImageView.ScaleType.FIT_XY
            guideViews.add(view)
        }
        // The adapter is set only after guideViews is filled, because getCount reads its size.
        findViewById<GuideViewPager>(R.id.vpGuide).adapter = adapter
        findViewById<GuideViewPager>(R.id.vpGuide).addOnPageChangeListener(changeListener)
    }

    override fun onDestroy() {
        var i = 0
        val size = bitmaps.size
        while (i < size) {
            val recycledBitmap = bitmaps[i]
            // Skips bitmaps that are already recycled; an exception is logged and the loop goes on
            // to the rest.
            if (!recycledBitmap.isRecycled) {
                try {
                    recycledBitmap.recycle()
                } catch (e: Exception) {
                    Timber.tag("StartGuideActivity").e(e)
                }
            }
            i++
        }
        super.onDestroy()

        AppActivityManager.getInstance().pop(this)
    }

    private fun enterApp() {
        SPUtils.put(this, "is_guide", false)

        if (isLogin) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            // Only the login path clears every activity tracked by the manager before opening the
            // login page; the main path leaves them in place.
            AppActivityManager.getInstance().popAllActivity()
            startActivity(
                IntentBuilder()
                    .uri(WeexConstants.LOGIN_URL)
                    .pageName("LoginPage")
                    .context(this)
                    .moduleClass(CommonWeexModule::class.java)
                    .buildIntent(WeexActivity::class.java)
            )
        }

        finish()
    }

    private inner class GuidePagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return guideViews.size
        }

        override fun destroyItem(paramViewGroup: ViewGroup, paramInt: Int, paramObject: Any) {
            paramViewGroup.removeView(guideViews[paramInt])
        }

        /**
         * Adds the prebuilt view and returns that same view as the page key, which
         * isViewFromObject matches by identity.
         */
        override fun instantiateItem(group: ViewGroup, index: Int): Any {
            group.addView(guideViews[index])
            return guideViews[index]
        }

        override fun getItemPosition(`object`: Any): Int {
            return super.getItemPosition(`object`)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }

    companion object {
        fun showActivity(context: Context, isLogin: Boolean) {
            val intent = Intent(context, StartGuideActivity::class.java)
            intent.putExtra("is_login", isLogin)
            context.startActivity(intent)
        }

        fun readBitmap(context: Context, resId: Int): Bitmap {
            val opt = BitmapFactory.Options()
            // RGB_565 uses 2 bytes per pixel with no alpha, so a 1080x1920 picture takes 4,147,200
            // bytes instead of 8,294,400 with ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565
            val `is` = context.resources.openRawResource(resId)
            // use closes the stream even if decoding throws; a null decode result throws at !!.
            return `is`.use { BitmapFactory.decodeStream(it, null, opt)!! }
        }
    }
}
