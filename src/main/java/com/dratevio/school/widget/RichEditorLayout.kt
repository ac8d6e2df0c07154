/*
 * A RelativeLayout that stacks a RichEditor, wrapped in a SmartRefreshLayout that only allows
 * overscroll bounce, above a 55dp bottom container. That container shows either the inflated
 * toolbar or one of the font size, color and align bars. Formatting state reported by the editor
 * is copied into the bars and checkBold, then shown on the toolbar buttons by updateViewStatus.
 * Choices made in the bars flow back to the editor through LiveData observers that exist only when
 * the context is an AppCompatActivity. Media picking and the final HTML go through
 * RichEditorActivity when the context is one. The host activity must forward pause, resume and
 * destroy, and pass initial content through onHostViewInitialized.
 */
package com.dratevio.school.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.scwang.smart.refresh.layout.SmartRefreshLayout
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
import com.dratevio.school.weex.component.ALIGN
import com.dratevio.school.weex.component.AlignBar
import com.dratevio.school.weex.component.AlignInfo
import com.dratevio.school.weex.component.ColorBar
import com.dratevio.school.weex.component.FONT_SIZE
import com.dratevio.school.weex.component.FontInfo
import com.dratevio.school.weex.component.FontSizeBar
import com.dratevio.school.weex.component.RichEditor
import com.dratevio.school.weex.utils.EventObserver
import com.yanzhenjie.permission.PermissionInterceptor

class RichEditorLayout : RelativeLayout {
    private var richEditor: RichEditor? = null
    private var toolbar: View? = null
    private var itemPic: CustomToggleButton? = null
    private var itemFont: CustomToggleButton? = null
    private var itemColor: CustomToggleButton? = null
    private var itemBold: CustomToggleButton? = null
    private var itemAlign: CustomToggleButton? = null
    private var finish: View? = null
    private var toolColorLinear: CustomLinearLayout? = null
    /**
     * Mirrors the editor's bold state. It is written by editor state reports and by the bold
     * toggle's click, and read by updateViewStatus to set the toggle's checked state.
     */
    var checkBold = false
    /**
     * The three bars are created in init and swapped into mFramerController in place of the
     * toolbar. They hold the current font, color and align selections that the toolbar buttons
     * display.
     */
    private lateinit var fontSizeBar: FontSizeBar
    private lateinit var colorBar: ColorBar
    private lateinit var alignBar: AlignBar


    /**
     * Bottom container, 55dp high and pinned to the parent's bottom. It holds one child at a time
     * because addToolbarView empties it before adding.
     */
    private var mFramerController: FrameLayout? = null

    companion object {
        private const val TAG = "RichEidtorLayout"
        /**
         * Shared across instances. Each editor state report overwrites it with the image total,
         * and the picker limit is computed from it. For example, with 5 images it allows 18 - 5 =
         * 13 more.
         */
        var IMG_SELECTED_SIZE = 0
        const val IMG_MAX_SIZE = 18
    }


    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    /**
     * RichEditor 初始化完成
     */
    fun onHostViewInitialized(content: String?) {
        // Null or empty content leaves the editor as it is. Otherwise the HTML is loaded and the
        // temporary-video listeners are rebound for the new content.
        if (!TextUtils.isEmpty(content)) {
            richEditor?.html = content
            richEditor?.updateTempVideoListener()
        }
    }

    private fun init(context: Context) {
        //中间富文本输入区域
        mFramerController = FrameLayout(context)
        val refreshLayout = SmartRefreshLayout(context)
        richEditor = RichEditor(context)
        refreshLayout.addView(richEditor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refreshLayout.setEnableLoadMore(false) //是否启用上拉加载功能
        refreshLayout.setEnableRefresh(false) //是否启用下拉刷新功能
        refreshLayout.setEnableOverScrollDrag(true) //是否启用越界拖动（仿苹果效果）和越界回弹
        val containerParam = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The margin equals the bottom container's height, so the editor ends where the toolbar
        // begins instead of running under it.
        containerParam.bottomMargin = ResourcesUtils.dpToPx(ContextHolder.getContext(), 55).toInt()
        addView(refreshLayout, containerParam)

        //底部工具栏
        toolbar = inflate(context, R.layout.component_rich_editor_toolbar, null)
        addToolbarView(toolbar)
        mFramerController?.id = 12593
        mFramerController?.let {
            val mFramerControllerParam = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourcesUtils.dpToPx(ContextHolder.getContext(), 55).toInt())
            // Pins the container to the bottom edge, into the space left by the editor's bottom
            // margin.
            mFramerControllerParam.addRule(ALIGN_PARENT_BOTTOM, TRUE)
            it.layoutParams = mFramerControllerParam
        }
        addView(mFramerController)

        itemPic = toolbar?.findViewById<View>(R.id.toolItemPic) as CustomToggleButton?
        itemFont = toolbar?.findViewById<View>(R.id.toolItemFont) as CustomToggleButton?
        itemColor = toolbar?.findViewById<View>(R.id.toolItemColor) as CustomToggleButton?
        itemBold = toolbar?.findViewById<View>(R.id.toolItemBold) as CustomToggleButton?
        itemAlign = toolbar?.findViewById<View>(R.id.toolItemAlign) as CustomToggleButton?
        finish = toolbar?.findViewById(R.id.finish)


        toolColorLinear = toolbar?.findViewById<View>(R.id.toolColorLinear) as CustomLinearLayout?
        toolColorLinear?.alpha = 0.3f
        toolColorLinear?.setmIsIntercept(true)

        fontSizeBar = FontSizeBar(context)
        colorBar = ColorBar(context)
        alignBar = AlignBar(context)

        initRichEditor()
        this.updateViewStatus()
        this.initListeners()
    }

    private fun initRichEditor() {
        val richEditorHintText = ContextHolder.getContext().getString(R.string.text_component_rich_editor)
        richEditor?.setPlaceholder(richEditorHintText)
        richEditor?.setPadding(18, 0, 18, 20)
        // Starts at the small size, which matches fontInfoArray[0] in the state listener's
        // mapping.
        richEditor?.setFontSize(FONT_SIZE.SMALL.size)
        // Picked media reaches this editor only when the host is a RichEditorActivity; any other
        // host never registers this callback.
        if (context is RichEditorActivity) {
            (context as RichEditorActivity).registerOnActionModeStarted(object : RichEditorActivity.ActionModeClick {
                override fun onSelectMedias(medias: ArrayList<Map<String, String>>) {
                    medias.forEach {
                        // An entry without a url, or a video without a realUrl, is skipped.
                        // return@forEach ends only the current iteration, so later entries are
                        // still inserted.
                        if (it["type"] == "image") {
                            val imageUrl: String = it["url"] ?: return@forEach
                            richEditor?.insertImage(imageUrl, imageUrl)
                        } else if (it["type"] == "video") {
                            val tempUrl: String = it["url"] ?: return@forEach
                            richEditor?.insertTempVideo(tempUrl, it["realUrl"] ?: return@forEach)
                        }
                    }
                    //更新临时视频的交互事件
                    richEditor?.updateTempVideoListener()
                    //每次都在末尾插一个空的<br>标签
                    richEditor?.insertBr()
                }
            })
        }

        richEditor?.addJavascriptInterface(JsInteraction(object : WebViewEventListener {
            // Handles messages from the editor's script. The query part of alt decides the action:
            // for example, "v/a.mp4?t=1" is checked as "v/a.mp4" and opens the video preview with
            // the full alt. Otherwise an image src opens the image pager with its query removed. A
            // missing alt or src returns without any action.
            override fun jsCallJava(jsonParam: String) {
                val msg = JSONUtils.toObject(jsonParam, RichEditor.Msg::class.java)
                val url: String = msg.alt?.substringBeforeLast("?") ?: return
                if (VideoUtils.isMp4File(url)) {
                    callVideoPreview(msg.alt)
                } else if (MediaChecker.isImage(msg.src ?: return)) {
                    val widthAndHeight: Int = DensityUtils.dp2px(ContextHolder.getContext(), 40f)
                    val imageSize = ImagePagerActivity.ImageSize(widthAndHeight, widthAndHeight)
                    ImagePagerActivity.startImagePagerActivity(ImagePagerActivity.Builder()
                            .setImageUrls(arrayListOf(msg.src!!.substringBeforeLast("?")))
                            .setPosition(0)
                            .setShowSaveButton(true)
                            .setImageSize(imageSize), context as? Activity
                            ?: return)
                }
            }
        }), "jsInterface")


        // Losing focus dims all four control groups and blocks their touches, and gaining focus
        // restores them. This keeps formatting from being chosen while the editor has no focus.
        richEditor?.onFocusChangeListener = OnFocusChangeListener { _, hasFocus: Boolean ->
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
                toolColorLinear?.alpha = 1.0f
                toolColorLinear?.setmIsIntercept(false)

                fontSizeBar.alpha = 1.0f
                fontSizeBar.setmIsIntercept(false)

                alignBar.alpha = 1.0f
                alignBar.setmIsIntercept(false)

                colorBar.alpha = 1.0f
                colorBar.setmIsIntercept(false)
            }
        }
    }

    private fun callVideoPreview(url: String?) {
        // Playback starts only after the storage permission group is granted. A null url is passed
        // as an empty string. If the context is not an Activity, nothing happens.
        val activity = context as? Activity ?: return
        XXPermissions.with(activity)
                .permission(Permission.Group.STORAGE)
                .interceptor(PermissionInterceptor())
                .request(object : OnPermissionCallback {

                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        VideoPlayerActivity.Start(activity, url ?: "")
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                    }

                })
    }

    /**
     * Reads only local state, namely the bars' current selections and checkBold, and paints it
     * onto the toolbar buttons. It never sends anything to the editor.
     */
    private fun updateViewStatus() {
        itemFont?.setDrawableTop(fontSizeBar.checkFontInfo.resId)
        itemColor?.setTintColor(colorBar.checkColor)
        itemColor?.setTextColor(colorBar.checkColor)
        itemBold?.isChecked = checkBold
        itemAlign?.setDrawableTop(alignBar.checkAlignInfo.resSel)
    }

    /**
     * Replacing the container's child makes the toolbar and the three bars mutually exclusive. A
     * null view just leaves the container empty. The buttons are refreshed every time the
     * container is swapped.
     */
    private fun addToolbarView(view: View?) {
        mFramerController?.removeAllViews()
        if (view != null) {
            mFramerController?.addView(view)
        }
        this.updateViewStatus()
    }

    private fun initListeners() {
        richEditor?.setHtmlGetListener(object : RichEditor.OnHtmlGetListener {
            // Receives the editor's HTML and hands it to RichEditorActivity to finish with. Null
            // text is ignored, and so is any host that is not that activity.
            override fun onTextChange(text: String?) {
                if (text != null) {
                    Log.e("jdoe", text)
                    (context as? RichEditorActivity)?.finishRichEditorResult(text)
                }

            }
        })
        richEditor?.setOnDecorationChangeListener(object : RichEditor.OnDecorationStateListener {
            // Turns an editor state report into the bars' selections. Each bar selection is set by
            // comparing against the enum values and choosing an index of 0, 1 or 2. A value that
            // matches none of them keeps the previous selection.
            override fun onStateChangeListener(options: RichEditor.ToolbarOptions) {
                val fontSizeText = options.fontSize
                if (fontSizeText != null) {
                    if (!TextUtils.isEmpty(fontSizeText.trim())) {
                        val fontSize: Int = fontSizeText.toInt()
                        if (fontSize == FONT_SIZE.SMALL.size) {
                            fontSizeBar.checkFontInfo = fontSizeBar.fontInfoArray[0]
                        } else if (fontSize == FONT_SIZE.MEDIUM.size) {
                            fontSizeBar.checkFontInfo = fontSizeBar.fontInfoArray[1]
                        } else if (fontSize == FONT_SIZE.BIG.size) {
                            fontSizeBar.checkFontInfo = fontSizeBar.fontInfoArray[2]
                        }
                    }
                }

                // Only a 7-character color string, the #RRGGBB form, is parsed; any other length
                // keeps the current color.
                if (options.getFontColor().length == 7) {
                    colorBar.checkColor = Color.parseColor(options.getFontColor())
                }
                checkBold = options.getBold()

                IMG_SELECTED_SIZE = options.getImgTotal()

                val align = options.align
                if (align == ALIGN.LEFT.value) {
                    alignBar.checkAlignInfo = alignBar.alignInfoArray[0]
                } else if (align == ALIGN.CENTER.value) {
                    alignBar.checkAlignInfo = alignBar.alignInfoArray[1]
                } else if (align == ALIGN.RIGHT.value) {
                    alignBar.checkAlignInfo = alignBar.alignInfoArray[2]
                }
                // The model is updated first, then the toolbar and each bar are redrawn, so the
                // controls match the text under the cursor.
                this@RichEditorLayout.updateViewStatus()
                fontSizeBar.update()
                alignBar.update()
                colorBar.update()
            }
        })


        // LiveData needs a lifecycle owner, so the bar-to-editor observers are registered only for
        // an AppCompatActivity. Under any other context, bar choices never reach the editor.
        val activity = context as? AppCompatActivity
        if (activity != null) {
            fontSizeBar.checkFontInfoLiveData.observe(activity, EventObserver<FontInfo> { value ->
                when (value.fontSize) {
                    FONT_SIZE.SMALL -> richEditor?.setFontSize(FONT_SIZE.SMALL.size)
                    FONT_SIZE.MEDIUM -> {
                        richEditor?.setFontSize(FONT_SIZE.MEDIUM.size)
                        richEditor?.setFontSize(4)
                    }
                    FONT_SIZE.BIG -> {
                        richEditor?.setFontSize(FONT_SIZE.BIG.size)
                        richEditor?.setFontSize(5)
                    }
                }
            }
            )

            // Each bar's finish event puts the main toolbar back in the bottom container.
            fontSizeBar.finishLiveData.observe(activity, EventObserver<Any> {
                toolbar?.let { addToolbarView(it) }
            })


            //字体颜色
            colorBar.checkColorLiveData.observe(activity, EventObserver<Int> { value -> richEditor?.setTextColor(value) })
            //字体颜色完成操作
            colorBar.finishLiveData.observe(activity, EventObserver<Any> {
                toolbar?.let { addToolbarView(it) }
            })

            //对齐方式
            alignBar.checkAlignInfoLiveData.observe(activity, EventObserver<AlignInfo> { value ->
                when (value.align) {
                    ALIGN.LEFT -> richEditor?.setAlignLeft()
                    ALIGN.CENTER -> richEditor?.setAlignCenter()
                    ALIGN.RIGHT -> richEditor?.setAlignRight()
                }
            })
            //字体对齐完成操作
            alignBar.finishLiveData.observe(activity, EventObserver<Any> {
                toolbar?.let { addToolbarView(it) }
            })
        }


        //获取富文本结果
        finish?.setOnClickListener {
            // Asks the editor for its HTML. The only HTML handler here is the OnHtmlGetListener
            // set above, which passes the result to the activity.
            richEditor?.getEditorHtml()
        }

        //点击添加图片
        itemPic?.setOnClickListener {
            // The remaining allowance is IMG_MAX_SIZE - IMG_SELECTED_SIZE. With 18 already
            // selected it is 0, so a toast is shown instead of the picker. With 10 selected, up to
            // 8 images and 8 videos can be picked.
            if (IMG_MAX_SIZE - IMG_SELECTED_SIZE <= 0) {
                toastDefault(context.applicationContext, R.string.text_rich_editor_max_medias_size)
            } else {
                (context as? RichEditorActivity)?.chooseFile(
                        PickOptionBuilder()
                                .single(false)
                                .type(true)
                                .maxSelectNum(IMG_MAX_SIZE - IMG_SELECTED_SIZE)
                                .maxVideoNum(IMG_MAX_SIZE - IMG_SELECTED_SIZE)
                                .minSelectNum(0)
                                .isWithVideoImage(true)
                                .videoMaxSecond(300)
                                .compressQuality(90)
                                .enableCrop(false)
                                .isWithVideoImage(true)
                                .build())
            }
        }


        //点击字体大小
        itemFont?.setOnClickListener { addToolbarView(fontSizeBar) }

        //点击字体颜色
        itemColor?.setOnClickListener { addToolbarView(colorBar) }

        //点击字体加粗
        itemBold?.setOnClickListener {
            // Takes the toggle's checked state after the click, then toggles bold in the editor.
            // The editor's next state report overwrites checkBold with its own value.
            itemBold?.let {
                checkBold = it.isChecked
            }
            richEditor?.setBold()
        }


        //点击字体对齐
        itemAlign?.setOnClickListener { addToolbarView(alignBar) }
    }


    fun onActivityPause() {
        // Forwards the host's pause to the editor's view.
        richEditor?.onPause()
    }

    fun onActivityResume() {
        // Forwards the host's resume to the editor's view.
        richEditor?.onResume()
    }

    fun onActivityDestroy() {
        // Detaches all children first, then stops loading, disables scripts, clears history and
        // content, and destroys the editor's web view. After this call the layout has no editor to
        // show.
        this.removeAllViews()
        richEditor?.let {
            it.stopLoading()
            it.settings?.javaScriptEnabled = false
            it.clearHistory()
            it.clearView()
            it.removeAllViews()
            it.destroy()
        }
    }
}
