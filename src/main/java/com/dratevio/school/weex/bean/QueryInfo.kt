/*
 * Holds one mutable class_id, an empty string unless set.
 */
package com.dratevio.school.weex.bean

class QueryInfo(var class_id: String = "")
