package com.dratevio.school.base;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand. App.onCreate sets it first.
 * Kotlin callers read it both as {@code ContextHolder.context} and {@code getContext()}.
 */
public class ContextHolder {
    public static Context context;

    public static void initial(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
