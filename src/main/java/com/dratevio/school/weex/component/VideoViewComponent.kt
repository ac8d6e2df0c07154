/*
 * Maps Weex props onto a VideoPlayerStandard host view and ties it to the activity: the player
 * pauses when the activity pauses, and when the activity is destroyed its context is cleared and
 * the Jzvd players are released.
 */
package com.dratevio.school.weex.component

import android.content.Context
import cn.jzvd.Jzvd
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer

/**
 * Weex component "lx-video": a VideoPlayerStandard with props src, poster, title and autoPlay.
 */
class VideoViewComponent(
    instance: WXSDKInstance,
    parent: WXVContainer<*>,
    basicComponentData: BasicComponentData<*>
) : WXComponent<VideoPlayerStandard>(instance, parent, basicComponentData) {
    /**
     * Kept so that a src arriving later can start playback by itself.
     */
    private var autoPlay = false

    override fun initComponentHostView(context: Context): VideoPlayerStandard = VideoPlayerStandard(context)

    @WXComponentProp(name = "src")
    fun setSrc(src: String) {
        hostView?.setVideoSrc(src)
        // Props can arrive in any order; if autoPlay came first, playback starts again here once
        // the source is known.
        if (autoPlay) hostView?.startPlay()
    }

    @WXComponentProp(name = "poster")
    fun setPoster(poster: String) {
        hostView?.setThumbImage(poster)
    }

    @WXComponentProp(name = "title")
    fun setTitle(title: String) {
        hostView?.setTitle(title)
    }

    @WXComponentProp(name = "autoPlay")
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        if (autoPlay) hostView?.startPlay()
    }

    override fun onActivityPause() {
        hostView?.pausePlay()
        super.onActivityPause()
    }

    override fun onActivityDestroy() {
        hostView?.clearContext()
        // A static Jzvd call, so its effect is not limited to this component's player.
        Jzvd.releaseAllVideos()
        super.onActivityDestroy()
    }
}
