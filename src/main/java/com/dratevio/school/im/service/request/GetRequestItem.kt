/*
 * A RequestItem that carries an untyped query object. createGetRequestItem sets its method to GET.
 */
package com.dratevio.school.im.service.request

class GetRequestItem(
        alias: String,
        action: String,
        method: String,
        val query: Any?,
        link: String?
) : RequestItem(alias, action, method, link)
