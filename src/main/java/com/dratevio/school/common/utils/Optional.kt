/*
 * Wraps a possibly null value in a non-null holder; isEmpty reports null, and get throws
 * NoSuchElementException instead of returning null.
 */
package com.dratevio.school.common.utils

import java.util.NoSuchElementException

class Optional<out M> private constructor(optional: M) {
    val includeNull: M = optional

    val isEmpty: Boolean
        get() = includeNull == null

    fun get(): M {
        return includeNull ?: throw NoSuchElementException("No value present")
    }

    companion object {
        fun <M> of(optional: M): Optional<M> {
            return Optional(optional)
        }
    }
}
