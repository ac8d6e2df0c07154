package com.dratevio.school.im.provider;

import androidx.core.content.FileProvider;

/**
 * 自定义融云provider
 *
 */
public class RongFileProvider extends FileProvider {
}
