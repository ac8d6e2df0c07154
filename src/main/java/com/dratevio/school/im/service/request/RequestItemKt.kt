/*
 * Builds request items with the method string fixed, so items made here pair GET with a query and
 * POST with a body.
 */
@file:JvmName("RequestItemKt")

package com.dratevio.school.im.service.request

fun createGetRequestItem(alias: String, action: String, query: Any?, link: String?): GetRequestItem {
    return GetRequestItem(alias, action, "GET", query, link)
}

fun createPostRequestItem(alias: String, action: String, body: Any?, link: String?): PostRequestItem {
    return PostRequestItem(alias, action, "POST", body, link)
}
