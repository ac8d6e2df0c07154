/*
 * Checks MD5Utils digests of a 10000-byte file and of text as 32 lowercase hex digits, with
 * leading zeros kept.
 */
package com.dratevio.school.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** The updater and downloads compare these digests with the backend's 32 lowercase hex digits. */
class MD5UtilsTest {

    @Test
    fun fileDigestReadsTheWholeFileAndKeepsLeadingZeros() {
        val file = File.createTempFile("md5", ".js").apply { writeText("a".repeat(10000)); deleteOnExit() }
        assertEquals("0d0c9c4db6953fee9e03f528cafd7d3e", MD5Utils.getFileMD5String(file))
    }

    @Test
    fun textDigest() {
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", MD5Utils.getMd5String("363"))
        // A null string still gives a digest rather than failing.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.getMd5String(null))
    }
}
