/*
 * Holds the single Toast that Context.toast creates once and then reuses.
 */
package com.dortaria.android.library.base

import android.widget.Toast

internal object ToastHolder {
    var cachedToast: Toast? = null
}
