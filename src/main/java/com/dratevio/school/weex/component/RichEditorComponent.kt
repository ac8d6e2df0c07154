/*
 * Provides a Weex component whose host view is a RelativeLayout holding a RichEditor above a
 * fixed-height bottom frame, which shows either the formatting toolbar or one of three option bars
 * (font size, colour, alignment). Control runs both ways. Toolbar clicks swap the frame's content
 * or call editor commands, and option-bar LiveData events apply the chosen style and restore the
 * toolbar. The editor's decoration-state callback pushes its current style back into the bars and
 * toolbar icons. Media picked through RichEditorActivity is inserted into the editor, JavaScript
 * messages from the editor open image or video previews, and HTML delivered to the HTML-get
 * listener is passed to the activity.
 */
package com.dratevio.school.weex.component

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.common.image.ImagePagerActivity
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.utils.MediaChecker
import com.dratevio.school.common.utils.PickOptionBuilder
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.common.web.JsInteraction
import com.dratevio.school.common.web.WebViewEventListener
import com.dratevio.school.utils.DensityUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.video.VideoPlayerActivity
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.RichEditorActivity
import com.dratevio.school.weex.utils.EventObserver
import com.dratevio.school.widget.CustomLinearLayout
import com.dratevio.school.widget.CustomToggleButton
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXVContainer
import com.yanzhenjie.permission.PermissionInterceptor

/**
 * Builds its host view in initComponentHostView, wires editor callbacks in onHostViewInitialized,
 * and forwards the activity's pause, resume and destroy to the editor.
 */
class RichEditorComponent(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<View>(instance, parent, basicComponentData) {
    companion object {
        private const val TAG = "RichEditorComponent"

        /**
         * Upper bound on media items; the picker quota is IMG_MAX_SIZE minus IMG_SELECTED_SIZE,
         * e.g. 18 - 5 = 13.
         */
        const val IMG_MAX_SIZE = 18

        /**
         * Media count taken from options.imgTotal in the editor's last state callback; it lives in
         * the companion object, so every instance of this component reads and writes the same
         * value.
         */
        var IMG_SELECTED_SIZE = 0
    }

    private var richEditor: RichEditor? = null
    /**
     * Bottom frame holding one child at a time, the toolbar or one option bar, swapped by
     * addToolbarView.
     */
    private var mFramerController: FrameLayout? = null
    /**
     * Kept so each option bar's finish event can put the toolbar back into the bottom frame.
     */
    private var toolbar: View? = null
    private lateinit var relative: RelativeLayout
    private var itemPic: CustomToggleButton? = null
    private var itemFont: CustomToggleButton? = null
    private var itemColor: CustomToggleButton? = null
    private var itemBold: CustomToggleButton? = null
    private var itemAlign: CustomToggleButton? = null
    private var finish: View? = null

    /**
     * Colour-related group inside the toolbar whose alpha and setmIsIntercept flag are toggled
     * together with editor focus.
     */
    private var toolColorLinear: CustomLinearLayout? = null

    //工具条配置类（包括字体大小选择，颜色选择，对齐方式选择）
    private lateinit var fontSizeBar: FontSizeBar
    private lateinit var colorBar: ColorBar
    private lateinit var alignBar: AlignBar

    /**
     * Bold state shown on itemBold by updateViewStatus; set by the bold click and overwritten by
     * the editor's state callback.
     */
    var checkBold = false

    override fun initComponentHostView(context: Context): View {
        relative =
            RelativeLayout(context)
        mFramerController =
            FrameLayout(context)
        richEditor =
            RichEditor(context).also {
                // The editor's bottom margin and the frame's height both use 3 * 18 + 1 = 55 dp,
                // so the editor ends where the bottom frame begins.
                relative.addView(
                    it,
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    ).also { param ->
                        param.bottomMargin =
                            ResourcesUtils.dpToPx(ContextHolder.getContext(), 3 * 18 + 1).toInt()
                    }
                )
            }
        toolbar = View.inflate(
            context,
            R.layout.component_rich_editor_toolbar,
            null
        )
        addToolbarView(toolbar)
        mFramerController?.id = 0x00003131
        relative.addView(
            mFramerController,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                ResourcesUtils.dpToPx(ContextHolder.getContext(), 3 * 18 + 1).toInt()
            ).also {
                // Pins the frame to the bottom of the RelativeLayout, into the space the editor's
                // margin leaves free.
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        )
        // Items are looked up in the inflated toolbar, not the host view; a missing id leaves the
        // field null and its listener unset.
        itemPic = toolbar?.findViewById(R.id.toolItemPic)
        itemFont = toolbar?.findViewById(R.id.toolItemFont)
        itemColor = toolbar?.findViewById(R.id.toolItemColor)
        itemBold = toolbar?.findViewById(R.id.toolItemBold)
        itemAlign = toolbar?.findViewById(R.id.toolItemAlign)
        finish = toolbar?.findViewById(R.id.finish)

        toolColorLinear = toolbar?.findViewById(R.id.toolColorLinear)
        // The colour group starts dimmed, matching the unfocused state applied by the focus
        // listener.
        toolColorLinear?.alpha = 0.3f
        toolColorLinear?.setmIsIntercept(true)

        // The bars are created here but only attached to the frame when a toolbar item is clicked.
        fontSizeBar =
            FontSizeBar(
                context
            )
        colorBar =
            ColorBar(
                context
            )
        alignBar =
            AlignBar(
                context
            )
        // Both calls read the three bars, so they must come after the bars are created.
        updateViewStatus()
        initListeners()
        return relative
    }

    /**
     * Runs after the host view exists; registers the media callback only when the context is a
     * RichEditorActivity.
     */
    override fun onHostViewInitialized(host: View) {
        super.onHostViewInitialized(host)

        richEditor?.setPlaceholder(ContextHolder.getContext().getString(R.string.text_component_rich_editor))

        richEditor?.setPadding(18, 0, 18, 20)

        richEditor?.setEditorHeight(1000)

        (getContext() as? RichEditorActivity)?.registerOnActionModeStarted(
            object : RichEditorActivity.ActionModeClick {
                // Each map needs "type" of "image" or "video" and a "url", and videos also need
                // "realUrl"; entries missing a key or with another type are skipped by continue.
                override fun onSelectMedias(medias: ArrayList<Map<String, String>>) {
                    for (media in medias) {
                        when (media["type"]) {
                            "image" -> {
                                val url = media["url"] ?: continue
                                richEditor?.insertImage(url, url) ?: continue
                            }
                            "video" -> {
                                val url = media["url"] ?: continue
                                richEditor?.insertTempVideo(url, media["realUrl"] ?: continue)
                            }
                        }
                    }

                    // Called once for the whole batch, as is insertBr, even when the list is
                    // empty.
                    richEditor?.updateTempVideoListener()

                    richEditor?.insertBr()
                }
            }
        )

        // add js -> java interaction
        richEditor?.addJavascriptInterface(JsInteraction(object : WebViewEventListener {
            // Parses the JSON into RichEditor.Msg. A null alt returns before src is checked; an
            // mp4 alt opens the video player; otherwise an image src opens the pager with that
            // single URL.
            override fun jsCallJava(jsonParam: String) {
                val message = JSONUtils.toObject(jsonParam, RichEditor.Msg::class.java)
                when {
                    VideoUtils.isMp4File(message.alt ?: return) -> callVideoPreview(message.alt ?: return)
                    MediaChecker.isImage(message.src ?: return) -> {
                        // The pager image size is 40 dp square, converted to pixels.
                        val dp2px =
                            DensityUtils.dp2px(ContextHolder.getContext(), 40f)
                        val imageSize =
                            ImagePagerActivity.ImageSize(
                                dp2px,
                                dp2px
                            )

                        // Nothing opens when the context is not an AppCompatActivity.
                        ImagePagerActivity.startImagePagerActivity(
                            ImagePagerActivity.Builder().setImageUrls(
                                arrayListOf(
                                    message.src
                                )
                            ).setPosition(0).setShowSaveButton(true).setImageSize(imageSize),
                            getContext() as? AppCompatActivity ?: return
                        )
                    }
                }
            }
        }), "jsInterface")

        // Losing focus dims the colour group and all three bars to 0.3 alpha with intercept on;
        // gaining focus restores full alpha with intercept off.
        richEditor?.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                toolColorLinear?.alpha = 0.3f
                toolColorLinear?.setmIsIntercept(true)
                fontSizeBar.alpha = 0.3f
                fontSizeBar.setmIsIntercept(true)
                alignBar.alpha = 0.3f
                alignBar.setmIsIntercept(true)
                colorBar.alpha = 0.3f
                colorBar.setmIsIntercept(true)
            } else {
                toolColorLinear?.alpha = 1f
                toolColorLinear?.setmIsIntercept(false)
                fontSizeBar.alpha = 1f
                fontSizeBar.setmIsIntercept(false)
                alignBar.alpha = 1f
                alignBar.setmIsIntercept(false)
                colorBar.alpha = 1f
                colorBar.setmIsIntercept(false)
            }
        }
    }

    /**
     * Requests the storage permission group before starting VideoPlayerActivity; does nothing when
     * the context is not an Activity.
     */
    private fun callVideoPreview(url: String) {
        (getContext() as? Activity)?.let {
            XXPermissions.with(it)
                .permission(Permission.Group.STORAGE)
                .interceptor(PermissionInterceptor())
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        VideoPlayerActivity.Start(it, url)
                    }

                    // Denial only falls through to the callback's default handling, so no player
                    // starts.
                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                    }
                })
        }
    }

    /**
     * 根据用户配置情况，显示该选项配置是否被选中
     */
    private fun updateViewStatus() {
        // The font and align items show the icon of the chosen entry, while the colour item is
        // both tinted and given that text colour.
        itemFont?.setDrawableTop(fontSizeBar.checkFontInfo.resId)
        itemColor?.setTintColor(colorBar.checkColor)
        itemColor?.setTextColor(colorBar.checkColor)
        itemBold?.isChecked = checkBold
        itemAlign?.setDrawableTop(alignBar.checkAlignInfo.resSel)
    }

    //将用户配置的条目view 添加到最下面
    private fun addToolbarView(barView: View?) {
        // Clearing first keeps the frame to a single child, so switching bars replaces views
        // rather than stacking them.
        mFramerController?.removeAllViews()
        barView?.let { mFramerController?.addView(it) }
        updateViewStatus()
    }

    private fun initListeners() {
        //html获取监听器
        richEditor?.setHtmlGetListener(object : RichEditor.OnHtmlGetListener {
            // Null text is ignored; non-null HTML reaches finishRichEditorResult only when the
            // context is a RichEditorActivity.
            override fun onTextChange(text: String?) {
                text?.let {
                    (getContext() as? RichEditorActivity)?.finishRichEditorResult(it)
                }
            }
        })
        //编辑状态改变监听器
        richEditor?.setOnDecorationChangeListener(object : RichEditor.OnDecorationStateListener {
            // Font size maps to fontInfoArray index 0 to 2 and alignment to alignInfoArray index 0
            // to 2; unmatched values keep the previous choice. The toolbar and all bars are then
            // refreshed.
            override fun onStateChangeListener(options: RichEditor.ToolbarOptions) {
                options.fontSize?.let { _fz ->
                    if (!TextUtils.isEmpty(_fz.trim())) {
                        val fz = _fz.toInt()
                        if (fz == FONT_SIZE.SMALL.size) {
                            //设置字体大小的条目
                            fontSizeBar.checkFontInfo = fontSizeBar.fontInfoArray[0]
                        } else if (fz == FONT_SIZE.MEDIUM.size) {
                            //设置字体大小的条目
                            fontSizeBar.checkFontInfo = fontSizeBar.fontInfoArray[1]
                        } else if (fz == FONT_SIZE.BIG.size) {
                            //设置字体大小的条目
                            fontSizeBar.checkFontInfo = fontSizeBar.fontInfoArray[2]
                        }
                    }
                }
                // Length 7 admits the #RRGGBB form such as "#FF0000"; any other length, including
                // empty, keeps the last colour.
                if (options.fontColor.length == 7) {
                    //设置字体颜色的条目
                    colorBar.checkColor = Color.parseColor(options.fontColor)
                }
                checkBold = options.bold
                // Feeds the quota check in the itemPic click listener.
                IMG_SELECTED_SIZE = options.imgTotal
                //设置对齐方式的条目
                val align = options.align
                if (align == ALIGN.LEFT.value) {
                    alignBar.checkAlignInfo = alignBar.alignInfoArray[0]
                } else if (align == ALIGN.CENTER.value) {
                    alignBar.checkAlignInfo = alignBar.alignInfoArray[1]
                } else if (align == ALIGN.RIGHT.value) {
                    alignBar.checkAlignInfo = alignBar.alignInfoArray[2]
                }
                updateViewStatus()
                fontSizeBar.update()
                alignBar.update()
                colorBar.update()
            }
        })
        // LiveData needs a LifecycleOwner, so bar events are observed only when the context is an
        // AppCompatActivity; otherwise bar choices never reach the editor.
        val activity = getContext() as? AppCompatActivity
        if (activity != null) {
            //字体大小条目的监听
            fontSizeBar.checkFontInfoLiveData.observe(activity, EventObserver { fontInfo ->
                val fontSize = fontInfo.fontSize
                when (fontSize) {
                    FONT_SIZE.SMALL -> {
                        richEditor?.setFontSize(FONT_SIZE.SMALL.size)
                    }
                    FONT_SIZE.MEDIUM -> {
                        richEditor?.setFontSize(FONT_SIZE.MEDIUM.size)
                        richEditor?.setFontSize(4)
                    }
                    FONT_SIZE.BIG -> {
                        richEditor?.setFontSize(FONT_SIZE.BIG.size)
                        richEditor?.setFontSize(5)
                    }
                }
            })
            // Putting the toolbar back also reruns updateViewStatus, so the items show the choice
            // just made.
            fontSizeBar.finishLiveData.observe(activity, EventObserver {
                toolbar?.let { barView ->
                    addToolbarView(barView)
                }
            })
            //Color颜色选择
            colorBar.checkColorLiveData.observe(activity, EventObserver { color ->
                richEditor?.setTextColor(color)
            })
            colorBar.finishLiveData.observe(activity, EventObserver {
                toolbar?.let { barView ->
                    addToolbarView(barView)
                }
            })

            //对齐方式选择
            alignBar.checkAlignInfoLiveData.observe(activity, EventObserver { alignInfo ->
                val align = alignInfo.align
                when (align) {
                    ALIGN.LEFT -> {
                        richEditor?.setAlignLeft()
                    }
                    ALIGN.CENTER -> {
                        richEditor?.setAlignCenter()
                    }
                    ALIGN.RIGHT -> {
                        richEditor?.setAlignRight()
                    }
                }
            })
            alignBar.finishLiveData.observe(activity, EventObserver {
                toolbar?.let { barView ->
                    addToolbarView(barView)
                }
            })
        }
        // Only starts HTML retrieval; the text arrives through the HTML-get listener set above.
        finish?.setOnClickListener {
            richEditor?.getEditorHtml()
        }

        //图片视频选择
        itemPic?.setOnClickListener {
            // At 18 or more selected it toasts and stops; e.g. with 15 selected the picker allows
            // 3 more, used as both the image and the video limit.
            if ((IMG_MAX_SIZE - IMG_SELECTED_SIZE) <= 0) {
                getContext().applicationContext.toastDefault(R.string.text_rich_editor_max_medias_size)
                return@setOnClickListener
            }
            (getContext() as? RichEditorActivity)?.chooseFile(
                PickOptionBuilder()
                    .single(false)
                    .type(true)
                    .maxSelectNum(IMG_MAX_SIZE - IMG_SELECTED_SIZE)
                    .maxVideoNum(IMG_MAX_SIZE - IMG_SELECTED_SIZE)
                    .minSelectNum(0)
                    .isWithVideoImage(true)
                    .videoMaxSecond(5 * 60)
                    .enableCrop(false)
                    .isWithVideoImage(true)
                    .build()
            )
        }
        //字体大小选择
        itemFont?.setOnClickListener {
            // Swaps the toolbar for the font bar; the bar's finish event brings the toolbar back.
            addToolbarView(fontSizeBar)
        }
        //字体颜色选择
        itemColor?.setOnClickListener {
            addToolbarView(colorBar)
        }
        //加粗
        itemBold?.setOnClickListener {
            // Takes the toggle's new state, keeping the old value if itemBold is null; the
            // editor's next state callback overwrites it with options.bold.
            checkBold = itemBold?.isChecked ?: checkBold
            richEditor?.setBold()
        }
        //对齐方式选择
        itemAlign?.setOnClickListener {
            addToolbarView(alignBar)
        }
    }

    /**
     * Pauses the editor before the base component handles the pause.
     */
    override fun onActivityPause() {
        richEditor?.onPause()
        super.onActivityPause()
    }

    override fun onActivityResume() {
        richEditor?.onResume()
        super.onActivityResume()
    }

    /**
     * Destroys the editor before the base component tears down.
     */
    override fun onActivityDestroy() {
        richEditor?.destroy()
        super.onActivityDestroy()
    }
}
