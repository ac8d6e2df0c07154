/*
 * Searches points of interest by keyword within the city the caller supplies, and returns the
 * chosen one as an activity result. Pressing the keyboard's search action stores the keyword and
 * asks the view model for a first page. Reaching the end of the list asks for the next page with
 * the same city and keyword. Results arrive through searchResultLiveData, where the view model's
 * isNewSearch flag decides between replacing and appending rows, and the row count decides whether
 * paging continues. Tapping a row puts its coordinate and the keyword into the result and closes
 * the screen.
 */
package com.dratevio.school.map.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.PoiItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener
import com.chad.library.adapter.base.BaseViewHolder
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.map.viewmodel.MapSearchViewModel
import com.dratevio.school.map.widget.MapLoadMoreView
import com.dratevio.school.utils.KeyboardUtils

class MapSearchActivity : AppBaseActivity<MapSearchViewModel>(), View.OnClickListener,
    TextView.OnEditorActionListener,
    RequestLoadMoreListener {

    private var city = ""
    /**
     * Shared by highlighting, paging queries and the result extra, and changed only when a
     * different keyword is submitted.
     */
    private var keyWord: String = ""
    private val highLightColor: Int = Color.parseColor("#0076F9")
    /**
     * Lazy, so the color is resolved from the activity's resources on first bind rather than at
     * construction.
     */
    private val normalColor: Int by lazy { ContextCompat.getColor(this, R.color.c_333333) }

    /**
     * Also lazy because its setup looks up the results RecyclerView, so it must first be touched
     * after the layout is set, as initView does.
     */
    private val adapter: BaseQuickAdapter<PoiItem, BaseViewHolder> by lazy {
        object :
            BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.map_item_location) {
            override fun convert(helper: BaseViewHolder?, item: PoiItem?) {
                val name = item?.title ?: ""
                val nameSpan = SpannableString(name)
                // Matching is case-sensitive and finds only the first occurrence, and titles
                // without the keyword keep the default text color. For title "Park Gate" and
                // keyword "Park", start is 0, so there is no leading span, 0..4 is highlighted and
                // 4..9 is normal.
                val start = name.indexOf(keyWord)
                if (start >= 0) {
                    // 关键词之前的字体颜色设置为非高亮
                    if (start > 0) {
                        nameSpan.setSpan(
                            ForegroundColorSpan(normalColor),
                            0,
                            start,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    // 关键词的字体颜色设置为高亮
                    nameSpan.setSpan(
                        ForegroundColorSpan(highLightColor),
                        start,
                        start + keyWord.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // 关键词之后都字体颜色设置为非高亮
                    if (start < name.length - 1) {
                        nameSpan.setSpan(
                            ForegroundColorSpan(normalColor),
                            start + keyWord.length,
                            name.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

                helper?.setText(R.id.tvLocationTitle, nameSpan)
                // Address parts are joined without separators.
                helper?.setText(
                    R.id.tvLocationDetail,
                    "${item?.provinceName}${item?.cityName}${item?.adName}${item?.businessArea}${item?.snippet}"
                )
            }

        }.apply {
            setOnItemClickListener { adapter, view, position ->
                val item = adapter.getItem(position) as? PoiItem
                if (item != null) {
                    val data = Intent()
                    data.putExtra("lat_lng", item.latLonPoint)
                    data.putExtra("key", keyWord)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
            // The next page is requested once the list is within three items of its end.
            setPreLoadNumber(3)
            openLoadAnimation()
            setEnableLoadMore(true)
            setLoadMoreView(MapLoadMoreView())
            setOnLoadMoreListener(
                this@MapSearchActivity,
                findViewById<RecyclerView>(R.id.rvSearchResult)
            )
        }
    }

    override fun initIntentData() {
        val city = intent.getStringExtra("city")
        // A missing or empty city throws during startup. showActivityForResult always puts the
        // extra, so callers must pass a non-empty city.
        if (city.isNullOrEmpty()) {
            throw IllegalArgumentException("city cannot be null or empty")
        }
        this.city = city
    }

    override fun onInitViewModel() {
        viewModel.searchResultLiveData.observe(this, Observer {
            // A new search replaces the rows, while a further page is appended as a copy of the
            // emitted list.
            if (viewModel.isNewSearch) {
                adapter.setNewData(it)
            } else if (it != null) {
                adapter.addData(ArrayList(it))
            }
            // Fewer than 20 results, or none, counts as the last page. For example, 20 rows keep
            // the footer ready for another request, while 7 rows end paging.
            if (it != null && it.size >= 20) {
                adapter.loadMoreComplete()
            } else {
                adapter.loadMoreEnd()
            }
        })
        // A further page that fails shows the footer's failure, which a tap asks for again.
        viewModel.throwableLiveData.observe(this, Observer {
            // Errors from a new search leave the list unchanged here.
            if (!viewModel.isNewSearch) adapter.loadMoreFail()
        })
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_map_search
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        findViewById<EditText>(R.id.etKeyword).setOnEditorActionListener(this)
        findViewById<RecyclerView>(R.id.rvSearchResult).adapter = adapter
        findViewById<RecyclerView>(R.id.rvSearchResult).itemAnimator = DefaultItemAnimator()
    }

    override fun loadData() {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCancel -> finish()
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val keyword = findViewById<EditText>(R.id.etKeyword).text.toString()
            // Submitting the same keyword again returns false, leaving the keyboard open and the
            // list as it is.
            if (keyword == this@MapSearchActivity.keyWord) {
                return false
            }
            KeyboardUtils.closeKeyboard(v)
            this.keyWord = keyword
            // An empty keyword is still stored and closes the keyboard, but issues no search, so
            // the previous rows remain.
            if (keyword.isNotEmpty()) {
                viewModel.searchPoi(this, true, city, keyWord)
            }
            return true
        }
        return false
    }

    override fun onLoadMoreRequested() {
        // The view model's noMoreData flag ends paging without another request.
        if (viewModel.noMoreData) {
            adapter.loadMoreEnd()
        } else {
            viewModel.searchPoi(this, false, city, keyWord)
        }
    }


    companion object {
        /**
         * The caller receives the chosen point under "lat_lng" and the keyword under "key" in
         * onActivityResult with this requestCode.
         */
        fun showActivityForResult(activity: Activity, city: String, requestCode: Int) {
            val intent = Intent(activity, MapSearchActivity::class.java)
            intent.putExtra("city", city)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
