/*
 * Subclasses FileProvider without adding any behavior, so the app has its own provider class.
 */
package com.dratevio.school.widget;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {
}
