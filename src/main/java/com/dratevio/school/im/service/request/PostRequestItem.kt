/*
 * A RequestItem that carries an untyped body object. createPostRequestItem sets its method to
 * POST.
 */
package com.dratevio.school.im.service.request

class PostRequestItem(
        alias: String,
        action: String,
        method: String,
        val body: Any?,
        link: String?
) : RequestItem(alias, action, method, link)
