/*
 * Declares a field-less class whose instances carry no data beyond their type.
 */
package com.dratevio.school.weex.event

class ActivityFinish
