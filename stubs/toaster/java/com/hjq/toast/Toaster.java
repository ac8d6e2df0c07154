// Stand-in for Toaster (com.hjq.toast): keeps the application and shows texts as Toasts on the main thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toaster {

    private static Application application;

    private Toaster() {
    }

    public static void init(Application application) {
        Toaster.application = application;
    }

    public static void show(CharSequence text) {
        if (application == null || text == null) return;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(application, text, Toast.LENGTH_SHORT).show());
    }
}
