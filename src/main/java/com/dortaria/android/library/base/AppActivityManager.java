/*
 * Keeps a process-wide stack of Activity objects behind a lazily created singleton. Callers can
 * finish the top activity, finish all of them, or finish everything above a given class, and they
 * can exit the process. Every read or change of the stack happens under its monitor. Methods that
 * call one another while holding that monitor re-enter the same lock.
 */
package com.dortaria.android.library.base;

import android.app.Activity;

import java.util.Stack;

public class AppActivityManager {
    private static AppActivityManager instance;

    public static AppActivityManager getInstance() {
        if (instance == null) {
            synchronized (AppActivityManager.class) {
                if (instance == null) {
                    instance = new AppActivityManager();
                }
            }
        }
        return instance;
    }
    private AppActivityManager() {
    }

    /**
     * Static and shared by the instance. lastElement on an empty stack throws
     * NoSuchElementException, so getTopActivity, popActivity and finishTopActivity need a
     * non-empty stack.
     */
    private static final Stack<Activity> activityStack = new Stack<>();

    /**
     * 从堆栈中删除某Activity
     */
    public void removeActivity(Activity context) {
        if (context != null) {
            synchronized (activityStack) {
                // Drops the first matching entry without calling finish, unlike finishActivity.
                activityStack.remove(context);
            }
        }
    }
     /**
     * 删除指定activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            synchronized (activityStack) {
                activityStack.remove(activity);
            }
        }
    }
    /**
     * 增加栈顶activity
     */
    public void addActivity(Activity context) {
        synchronized (activityStack) {
            // There is no null check, so null entries can sit in the stack; the finish loops pop
            // such an entry and stop.
            activityStack.add(context);
        }
    }
    /**
     * 弹出栈顶activity
     */
    public void popActivity() {
        synchronized (activityStack) {
            Activity activity = activityStack.lastElement();
            if (activity != null) {
                activityStack.pop();
            }
        }
    }
    /**
     * 移除所有Activity
     */
    public void finishAllActivities() {
        synchronized (activityStack) {
            while (!activityStack.isEmpty()) {
                // A null top entry, which addActivity(null) can create, cannot be finished, so it
                // is popped and the loop ends.
                if (getTopActivity() == null) {
                    activityStack.pop();
                    break;
                }
                finishTopActivity();

            }
        }

    }
    /**
     * 移除最顶层Activity
     */
    public void finishTopActivity() {
        synchronized (activityStack) {
            Activity activity = activityStack.lastElement();
            if (activity != null) {
                activity.finish();
                activityStack.pop();
            }
        }
    }
    /**
     * 移除其他的Activities，只保留传递过来的目标Activity
     *
     * @param cls 要保留的Activity的Class对象
     */
    public void finishOtherActivities(Class cls) {
        synchronized (activityStack) {
            // Example: with stack [A, B, C] and cls B, C is finished and the method returns with B
            // on top, leaving [A, B]. With cls A, both C and B are finished and the loop stops at
            // size 1. Only an exact class match counts, not a subclass.
            while (activityStack.size() > 1) {
                Activity currentActivity = getTopActivity();
                if (currentActivity == null) {
                    activityStack.pop();
                    break;
                }
                if (!currentActivity.getClass().equals(cls)) {
                    finishActivity(currentActivity);
                } else {
                    // 栈顶已是目标Activity，停止移除
                    return;
                }
            }
        }

    }
    /**
     * 判断Activity堆栈是否为空
     *
     * @return false表示非空
     */
    public boolean isStackEmpty() {
        synchronized (activityStack) {
            return activityStack.isEmpty();
        }

    }
    /**
     * 结束所有的Activity后，结束当前应用进程
     *
     * @see System#exit(int)
     */
    public void exitApp() {
        finishAllActivities();
        try {
            System.exit(0);
        } catch (Exception ignored) {
        }
    }
    /**
     * 获取当前最顶层的acitivity 既堆栈中最后一个压入的
     */
    public Activity getTopActivity() {
        synchronized (activityStack) {// synchronized类似锁的作用
            return activityStack.lastElement();
        }

    }
}
