package com.dratevio.school.common.media

import cn.jzvd.JZMediaSystem
import cn.jzvd.Jzvd

/**
 * Media engine the video component plays through; ExoPlayer is not in this build, so it plays
 * with Android's MediaPlayer as JZMediaSystem does.
 */
class JZMediaExo(jzvd: Jzvd) : JZMediaSystem(jzvd)
