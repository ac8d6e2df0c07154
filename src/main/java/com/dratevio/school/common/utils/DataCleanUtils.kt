/*
 * Deletes app data by location: internal and external cache, databases, shared preferences, the
 * files directory, and arbitrary paths. Every directory-based cleaner goes through one helper that
 * removes only a directory's direct children and keeps the directory itself. cleanApplicationData
 * runs all the fixed locations in order, then each extra path.
 */
package com.dratevio.school.common.utils

import android.content.Context
import android.os.Environment

import java.io.File

object DataCleanUtils {

    fun cleanInternalCache(context: Context) {
        deleteFilesByDirectory(context.cacheDir)
    }

    fun cleanDatabases(context: Context) {
        deleteFilesByDirectory(
            File(
                File(context.applicationInfo.dataDir),
                "databases"
            )
        )
    }

    fun cleanSharedPreference(context: Context) {
        deleteFilesByDirectory(
            File(
                File(context.applicationInfo.dataDir),
                "shared_prefs"
            )
        )
    }

    /**
     * Removes the named database through the platform rather than by walking files.
     */
    fun cleanDatabaseByName(context: Context, dbName: String) {
        context.deleteDatabase(dbName)
    }

    /**
     * Context.deleteSharedPreferences needs API level 24 or newer.
     */
    fun cleanSharedPreferenceByName(context: Context, spName: String) {
        context.deleteSharedPreferences(spName)
    }

    fun cleanFiles(context: Context) {
        deleteFilesByDirectory(context.filesDir)
    }

    fun cleanExternalCache(context: Context) {
        // The external cache is touched only when external storage is mounted.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteFilesByDirectory(context.externalCacheDir)
        }
    }

    fun cleanCustomCache(filePath: String) {
        deleteFilesByDirectory(File(filePath))
    }

    /**
     * With no extra paths, only the fixed app locations are cleared.
     */
    fun cleanApplicationData(context: Context, vararg filepath: String) {
        cleanInternalCache(context)
        cleanExternalCache(context)
        cleanDatabases(context)
        cleanSharedPreference(context)
        cleanFiles(context)
        for (filePath in filepath) {
            cleanCustomCache(filePath)
        }
    }

    /**
     * Null, missing or non-directory paths do nothing. Each delete result is ignored, and
     * File.delete fails on a non-empty subdirectory, so nested folders and their contents survive.
     */
    private fun deleteFilesByDirectory(directory: File?) {
        if (directory != null && directory.exists() && directory.isDirectory) {
            val listFiles = directory.listFiles()
            listFiles?.forEach {
                it.delete()
            }
        }
    }
}
