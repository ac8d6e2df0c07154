/*
 * Request priority codes, from 1 (most urgent) to 4 (least). Unset configs get PRIORITY_NORMAL,
 * and GlideConfig maps each code to Glide's Priority.
 */
package com.dortaria.android.library.image.loader.config;

public interface Priority {
    /**
     * 优先级-最高
     */
    public static final int PRIORITY_IMMEDIATE = 1;
    /**
     * 优先级-高
     */
    public static final int PRIORITY_HIGH = 2;
    /**
     * 优先级-中
     */
    public static final int PRIORITY_NORMAL = 3;
    /**
     * 优先级-低
     */
    public static final int PRIORITY_LOW = 4;

}
