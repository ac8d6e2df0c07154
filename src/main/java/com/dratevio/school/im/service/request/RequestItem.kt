/*
 * Holds the alias, action, HTTP method text and optional link that every request item shares.
 */
package com.dratevio.school.im.service.request

abstract class RequestItem(
        val alias: String,
        val action: String,
        val method: String,
        val link: String?
)
