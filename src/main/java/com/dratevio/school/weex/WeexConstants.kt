package com.dratevio.school.weex

import com.dratevio.school.base.ContextHolder

object WeexConstants {
    const val TAG = "Weex"

    private val PATH = ContextHolder.getContext().getFilesDir().toString()
    const val COMMUNITY_PATH = "file://assets/community.js"

    /**
     * Only LOGIN_URL is exposed to Java as a static getter; Java code reaches the other URLs
     * through INSTANCE.
     */
    @JvmStatic
    val LOGIN_URL = "file://${PATH}/passport/static/js/login.js"
    val CONTACT_URL = "file://${PATH}/im/static/js/homeList.js"
    val TOOLKIT_BOX_URL = "file://${PATH}/toolkit/static/js/toolkit.js"
    val MINE_URL = "file://${PATH}/mine/static/js/mine.js"
    val RECIPE_URL = "file://${PATH}/recipe/static/js/recipe.js"
    val COURSE_TABLE_URL = "file://${PATH}/curriculum/static/js/syllabus.js"

    val CHAT_USER_INFO_URL = "file://${PATH}/im/static/js/personItemDetail.js"
    val CHAT_GROUP_INFO_URL = "file://${PATH}/im/static/js/groupChatInfo.js"
    val SEND_CARD_URL = "file://${PATH}/im/static/js/sendContact.js"
    val MESSAGE_FORWARD_URL = "file://${PATH}/im/static/js/selectFriend.js"
    val JOIN_FAMILY_URL = "file://${PATH}/im/static/js/joinFamily.js"
    /**
     * Points at the same script as CHAT_USER_INFO_URL.
     */
    val ADD_FRIEND_URL = "file://${PATH}/im/static/js/personItemDetail.js"
    val CREATE_GROUP_CHAT_URL = "file://${PATH}/im/static/js/selectContact.js"

    val SCHOOL_NOTICE_URL = "file://${PATH}/notice/static/js/campusBulletin.js"
    val CLASS_NOTICE_URL = "file://${PATH}/notice/static/js/classBulletin.js"
    val SYSTEM_NOTICE_URL = "file://${PATH}/notice/static/js/systemBulletin.js"

    val NOTICE_PUBLISHER_URL = "file://${PATH}/notice/static/js/release.js"

    val RICH_EDITOR_HTML = "file://${PATH}/richeditor/static/js/editor.html"

    const val CHAT_USER_INFO_ACTION_VIEW = "contact/personItemDetail"
    const val CHAT_GROUP_INFO_ACTION_VIEW = "contact/groupChatInfo"
    const val CONTACT_ACTION_VIEW = "contact/homeList"
    const val SEND_CARD_ACTION_VIEW = "contact/sendContact"
    const val MESSAGE_FORWARD_ACTION_VIEW = "contact/selectFriend"
    const val JOIN_FAMILY_ACTION_VIEW = "contact/joinFamily"
    /**
     * Same value as CHAT_USER_INFO_ACTION_VIEW, so a page cannot tell the two apart by action view
     * alone.
     */
    const val ADD_FRIEND_ACTION_VIEW = "contact/personItemDetail"
    const val CREATE_GROUP_CHAT_ACTION_VIEW = "contact/selectContact"
    const val RECIPE_ACTION_VIEW = "recipe/list"

    const val SCHOOL_NOTICE_ACTION_VIEW = "notice/campusBulletin"
    const val CLASS_NOTICE_ACTION_VIEW = "notice/classBulletin"
    const val SYSTEM_NOTICE_ACTION_VIEW = "notice/systemBulletin"

    const val NOTICE_PUBLISHER_ACTION_VIEW = "notice/release"
}
