/*
 * Subclasses JPush's JCommonService without adding or overriding anything.
 */
package com.dratevio.school.push

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
