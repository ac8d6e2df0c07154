// Stand-in for StatusBarCompat (com.githang.statusbar): lets the window's content run under a
// transparent status bar, or back out from under it.
package com.githang.statusbar;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class StatusBarCompat {

    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private StatusBarCompat() {
    }

    public static void setTranslucent(Window window, boolean translucent) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (translucent) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            decor.setSystemUiVisibility(flags | LAYOUT_FLAGS);
        } else {
            decor.setSystemUiVisibility(flags & ~LAYOUT_FLAGS);
        }
    }
}
