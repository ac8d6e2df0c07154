/*
 * Serializable enum with two refresh kinds, drag and click.
 */
package com.dratevio.school.common.web

import java.io.Serializable

enum class ERefreshWebType : Serializable {
    DragRefresh, ClickRefresh
}
