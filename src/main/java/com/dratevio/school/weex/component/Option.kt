/*
 * Mutable holder pairing a url with a photoId, both initially null.
 */
package com.dratevio.school.weex.component

class Option {
    var url: String? = null
    var photoId: String? = null
}
