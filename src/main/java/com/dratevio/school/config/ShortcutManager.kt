/*
 * Adds and removes one dynamic launcher shortcut with the id "scan". Both methods do nothing below
 * API 25. createDynamicShortcut replaces the whole dynamic shortcut list with this single entry.
 * Its intents open MainActivity with the scan action and then the QR code scanner on top of it.
 * removeShortcut deletes the dynamic entry, and if the user has pinned a shortcut with the same
 * id, it disables that pinned copy too.
 */
package com.dratevio.school.config

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Icon
import android.os.Build

import com.dratevio.school.R
import com.dratevio.school.common.scan.CameraXQrCodeScannerActivity
import com.dratevio.school.main.MainActivity

object ShortcutManager {
    /**
     * Serves both as the shortcut id and as the action on the MainActivity intent.
     */
    const val SCAN_SCHOOL_TYPE: String = "scan"
    /**
     * 创建动态快捷方式，以DynamicShortcut为例
     */
    fun createDynamicShortcut(context: Activity) {
        // N_MR1 is API 25, the first level that has ShortcutManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            var shortcutManager = context.getSystemService(android.content.pm.ShortcutManager::class.java)

            //TODO 设置快捷方式Intent(可以设置很多)
            val mainPageIntent = Intent(context, MainActivity::class.java)
            mainPageIntent.action = SCAN_SCHOOL_TYPE//(可以不设置,但是不设置有些东西就无法得到,根据实际需求吧)
            //TODO 设置快捷方式入口Intent(List<Intent>的第一个参数只能为Action.MAIN,否则无效)
            val secondIntent =
                Intent(context, CameraXQrCodeScannerActivity::class.java)
            secondIntent.action = Intent.ACTION_MAIN

            //TODO 设置快捷方式
            val shortcut = ShortcutInfo.Builder(context, SCAN_SCHOOL_TYPE)
                .setShortLabel(context.getString(R.string.text_scan_school_content))//设置标题
                .setLongLabel(context.getString(R.string.text_scan_school_content))//设置文字
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_scan))//设置图标
                .setIntents(arrayOf(mainPageIntent, secondIntent))//设置快捷方式Intent(可以设置多个)
                .build()

            //TODO 添加到ShortcutManager
            shortcutManager.dynamicShortcuts = listOf(shortcut)
        }
    }


    /**
     * 清除单一动态快捷方式
     */
    fun removeShortcut(context: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = context.getSystemService(
                android.content.pm.ShortcutManager::class.java
            )
            // Removing the dynamic entry does not remove a copy the user has pinned, which is why
            // the pinned list is checked below.
            shortcutManager.removeDynamicShortcuts(listOf(SCAN_SCHOOL_TYPE))
            //禁用已固定的快捷方式
            val shortcutInfos = shortcutManager.pinnedShortcuts
            // When a pinned shortcut with the id is found, it is disabled rather than removed. It
            // stays on the launcher but shows the given message when tapped. Only one shortcut can
            // have this id, so disableShortcuts runs at most once.
            for (shortcut in shortcutInfos) {
                //遍历找到，logId相同的快捷方式，禁用它
                if (shortcut.id == SCAN_SCHOOL_TYPE) {
                    //禁用快捷方式
                    shortcutManager.disableShortcuts(
                        listOf(SCAN_SCHOOL_TYPE),
                        "该快捷方式已被删除"
                    )
                }
            }
        }
    }
}
