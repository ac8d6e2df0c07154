/*
 * Holds the one Toast shared by all Context.toast calls.
 */
package com.dratevio.school.base

import android.widget.Toast

internal object ToastHolder {
    var toast: Toast? = null
}
