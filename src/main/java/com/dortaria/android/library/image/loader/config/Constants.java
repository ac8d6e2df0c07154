/*
 * Public string constants for the network, Android-resource and file URI prefixes, and the path
 * separator used when joining links.
 */
package com.dortaria.android.library.image.loader.config;

public class Constants {
    /**
     * 网络uri的前缀
     */
    public static final String HTTP_PREFIX = "http";
    /**
     * 本地uri的前缀(android资源文件)
     */
    public static final String ANDROID_RESOURCE_PREFIX = "android.resource://";
    /**
     * 本地uri的前缀(本地文件)
     */
    public static final String FILE_PREFIX = "file://";

    /**
     * 链接分隔符
     */
    public static final String PATH_SEPARATOR = "/";
}
