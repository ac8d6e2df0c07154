package com.dratevio.school.im.event

/**
 * 刷新平台消息数量
 */
class ReloadPlatformMsgCountEvent {}
