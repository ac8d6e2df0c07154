/*
 * Checks that SPUtils stores booleans, ints and strings and reads them back with their types, that
 * absent or removed keys give the caller's default, and that UserUtils keeps a saved user until
 * clearAllUserInfo.
 */
package com.dratevio.school.utils

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.common.utils.UserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Under Robolectric each test starts with empty preferences, so is_guide below reads as absent.
 */
@RunWith(RobolectricTestRunner::class)
class SPUtilsTest {

    @Test
    fun valuesKeepTheirTypeAndAbsentKeysGiveTheDefault() {
        val context = RuntimeEnvironment.getApplication()
        SPUtils.put(context, "SP_IS_FIRST_ENTER_APP", false)
        SPUtils.put(context, "key_video_process_status", 1)
        SPUtils.put(context, "data_scan_save", "{\"type\":\"add_friend\"}")
        assertEquals(false, SPUtils.get(context, "SP_IS_FIRST_ENTER_APP", true))
        assertEquals(1, SPUtils.get(context, "key_video_process_status", 0))
        assertEquals("{\"type\":\"add_friend\"}", SPUtils.get(context, "data_scan_save", ""))
        assertEquals(true, SPUtils.get(context, "is_guide", true))
        SPUtils.remove(context, "data_scan_save")
        // After remove the default comes back, not the old string.
        assertEquals("", SPUtils.get(context, "data_scan_save", ""))
    }

    @Test
    fun storedUserIsReadBackUntilTheLogoutWipe() {
        // UserUtils is called with no Context, so the application goes into ContextHolder first;
        // the first test passes the context to SPUtils directly.
        ContextHolder.initial(RuntimeEnvironment.getApplication())
        UserUtils.saveUserInfo(UserInfo().apply { user_id = "1001"; nickname = "王老师" })
        assertEquals("王老师", UserUtils.getUserInfo()!!.nickname)
        UserUtils.clearAllUserInfo()
        assertNull(UserUtils.getUserInfo())
    }
}
