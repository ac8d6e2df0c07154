/*
 * Empty base for Weex modules, adding nothing to WXModule.
 */
package com.dratevio.school.weex.base

import com.taobao.weex.common.WXModule

abstract class BaseWeexModule : WXModule()
