/*
 * Keeps a single RongIM message in one process-wide slot; each assignment replaces the previous
 * one.
 */
package com.dratevio.school.im.utils

import io.rong.imlib.model.Message

object ForwardMessageHolder {

    @JvmStatic
    var message: Message? = null

}
