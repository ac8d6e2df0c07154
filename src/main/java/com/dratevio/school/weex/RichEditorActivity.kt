/*
 * Edits a notice's title and rich-text body, then hands both to NoticeReleaseActivity for release.
 * Launch arguments come from showActivity and are read in initIntentData, and type, schoolId and
 * nativeID are also kept across recreation through the saved instance state. The view model drives
 * the screen through three LiveData streams: a loading flag toggles a dialog, processed initial
 * content initialises the RichEditorLayout, and picked media go to the registered ActionModeClick
 * listener. Media picking goes from chooseFile to a storage permission request, then to the picker
 * under request code 101, and onActivityResult passes the result back into the view model.
 */
package com.dratevio.school.weex

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.viewModels
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.PictureSelector
import com.dratevio.school.base.BaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.utils.ImagePicker
import com.dratevio.school.common.utils.PickOption
import com.dratevio.school.utils.KeyboardUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.utils.EventObserver
import com.dratevio.school.widget.RichEditorLayout
import com.yanzhenjie.permission.PermissionInterceptor

class RichEditorActivity : BaseActivity() {

    /**
     * The single listener for picked media; registerOnActionModeStarted sets it, a later
     * registration replaces it, and onDestroy clears it.
     */
    private var mActionModeClick: ActionModeClick? = null

    private val richEditorViewModel: RichEditorViewModel by viewModels()

    private var schoolId = ""

    private var type = ""

    private var title = ""

    private var content = ""

    private var nativeID = ""

    fun registerOnActionModeStarted(actionMode: ActionModeClick) {
        this.mActionModeClick = actionMode
    }

    private fun unRegisterOnActionModeStarted() {
        mActionModeClick = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores only the three fields saved in onSaveInstanceState, and a missing key keeps the
        // field's current value. Title and content are not saved, so they depend on the intent.
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("type") ?: run { type }
            schoolId = savedInstanceState.getString("schoolId") ?: run { schoolId }
            nativeID = savedInstanceState.getString("nativeID") ?: run { nativeID }
        }
    }

    override fun initIntentData() {
        // Without a type extra the type becomes "campus"; every other field keeps its current
        // value when its extra is absent.
        type = intent?.getStringExtra("type") ?: "campus"
        schoolId = intent?.getStringExtra("school_id") ?: schoolId
        title = intent?.getStringExtra("title") ?: title
        content = intent?.getStringExtra("content") ?: content
        nativeID = intent?.getStringExtra("nativeID") ?: nativeID
    }

    override fun getLayoutResId() = R.layout.activity_notice_publisher

    override fun initView() {
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setStatusBarBlackColor(this, true)
        // Picked media reach the registered listener; if none is registered, the list is not
        // delivered anywhere.
        richEditorViewModel.selectedMedias.observe(this, EventObserver {
            mActionModeClick?.onSelectMedias(it)
        })
        richEditorViewModel.loadStatusLiveData.observe(this, EventObserver {
            if (it) {
                showLoadingDialog(drawableResId = R.drawable.loading)
            } else {
                dismissLoadingDialog()
            }
        })
        // Content processed by handleContent initialises the editor layout; the else branch below
        // initialises it with null, so the layout is initialised on both paths.
        richEditorViewModel.handleContentLiveData.observe(this, EventObserver {
            findViewById<RichEditorLayout>(R.id.richEiditorLayout).onHostViewInitialized(it)
        })
        if (!TextUtils.isEmpty(title)) {
            findViewById<EditText>(R.id.richTitleContent).setText(title)
            // Places the cursor after the preset title, e.g. at position 5 for a five-character
            // title.
            findViewById<EditText>(R.id.richTitleContent).setSelection(title.length)
        }
        if (!TextUtils.isEmpty(content)) {
            richEditorViewModel.handleContent(content)
        } else {
            findViewById<RichEditorLayout>(R.id.richEiditorLayout).onHostViewInitialized(null)
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    fun chooseFile(option: PickOption) {
        XXPermissions.with(this)
            .permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    ImagePicker.pick(this@RichEditorActivity, option, 101)
                }

                // A denied storage permission closes the whole editor, not just the picker
                // request.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    finish()
                }
            })
    }

    /**
     * An empty result, or one that is exactly "<br>", counts as no content, and an empty title is
     * also refused; each case shows a hint toast and stays on the page. Otherwise the keyboard is
     * closed and NoticeReleaseActivity is started with the body, school_id, type, the typed title
     * and nativeID, leaving this editor open.
     */
    fun finishRichEditorResult(result: String) {
        if (TextUtils.isEmpty(result) || result == "<br>") {
            toastDefault(this, getString(R.string.text_notice_publisher_rich_content_hint))
            return
        }
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.richTitleContent).text)) {
            toastDefault(this, getString(R.string.text_notice_publisher_rich_title_hint))
            return
        }
        KeyboardUtils.closeKeyboard(findViewById<RichEditorLayout>(R.id.richEiditorLayout))
        val intent = IntentBuilder().context(this)
            .uri(WeexConstants.NOTICE_PUBLISHER_URL)
            .pageName("NoticePublisherPage")
            .actionView("notice/release")
            .moduleClass(CommonWeexModule::class.java)
            .buildIntent(NoticeReleaseActivity::class.java)
        intent.putExtra("content", result)
        intent.putExtra("school_id",schoolId)
        intent.putExtra("type",type)
        // nativeID is only sent when non-empty; the release page reads a missing extra as an empty
        // string anyway.
        if(!TextUtils.isEmpty(nativeID)) {
            intent.putExtra("nativeID",nativeID)
        }
        intent.putExtra("title",findViewById<EditText>(R.id.richTitleContent).text.toString())
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the picker that chooseFile starts with code 101 are handled, and an
        // empty selection is ignored.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            if (!selectList.isNullOrEmpty()) {
                richEditorViewModel.handleSelectedMediaList(selectList)
            }
        }
        super.onActivityResult(requestCode, Activity.RESULT_CANCELED, data)

    }

    override fun onDestroy() {
        unRegisterOnActionModeStarted()
        findViewById<RichEditorLayout>(R.id.richEiditorLayout).onActivityDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<RichEditorLayout>(R.id.richEiditorLayout).onActivityPause()
        super.onPause()
    }

    /**
     * onRestart runs only when the activity returns from being stopped, so the layout is resumed
     * only after a pause that reached onStop.
     */
    override fun onRestart() {
        findViewById<RichEditorLayout>(R.id.richEiditorLayout).onActivityResume()
        super.onRestart()
    }

    /**
     * These keys must match those read in onCreate, which uses "schoolId" rather than the intent's
     * "school_id".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("type", type)
        outState.putString("schoolId", schoolId)
        outState.putString("nativeID", nativeID)
        super.onSaveInstanceState(outState)
    }

    /**
     * Receives each batch of picked media from the view model as a list of string maps.
     */
    interface ActionModeClick {
        fun onSelectMedias(list: ArrayList<Map<String, String>>)
    }

    companion object {
        /**
         * The optional title, content and nativeID extras are only added when non-null, so
         * initIntentData keeps the field defaults for any that are missing.
         */
        fun showActivity(
            context: Activity,
            schoolId: String,
            type: String,
            title: String? = null,
            content: String? = null ,
            nativeID:String? = null
        ) {
            val intent = Intent(context, RichEditorActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("school_id", schoolId)
            title?.let {
                intent.putExtra("title", it)
            }
            content?.let {
                intent.putExtra("content",it)
            }
            nativeID?.let {
                intent.putExtra("nativeID",it)
            }
            context.startActivity(intent)
        }
    }
}
