/*
 * Serializable record of a type, a mark string and a list of string pairs.
 */
package com.dratevio.school.weex.bean

import java.io.Serializable

class MarkBean(
    var type: String,
    var mark: String,
    var mediaList: ArrayList<Pair<String, String>> = arrayListOf()
) : Serializable
