package com.dratevio.school.base;

import android.app.Activity;

/**
 * The app's activity stack under the names its callers use. The stack itself is the library's
 * AppActivityManager, so both names track the same activities.
 */
public class AppActivityManager {
    private static final AppActivityManager instance = new AppActivityManager();
    private final com.dortaria.android.library.base.AppActivityManager stack =
            com.dortaria.android.library.base.AppActivityManager.getInstance();

    public static AppActivityManager getInstance() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        stack.addActivity(activity);
    }

    /** Drops the activity from the stack without finishing it. */
    public void pop(Activity activity) {
        stack.removeActivity(activity);
    }

    /** Finishes every tracked activity, top first. */
    public void popAllActivity() {
        stack.finishAllActivities();
    }

    /** Finishes the top activity; nothing happens when the stack is empty. */
    public void popAndFinishActivity() {
        if (!stack.isStackEmpty()) {
            stack.finishTopActivity();
        }
    }
}
