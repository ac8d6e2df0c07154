package com.dratevio.school.base.annotations

/**
 * Marks a class that obfuscation must keep as it is (beans parsed by name with Gson).
 */
@Target(AnnotationTarget.CLASS)
annotation class NotProguard
