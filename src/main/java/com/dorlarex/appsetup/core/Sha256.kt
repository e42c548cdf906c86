/*
 * Gives the lowercase hex SHA-256 of a byte array, or of a file read through a 64 KiB buffer so it
 * is never held whole in memory.
 */
package com.dorlarex.appsetup.core

import java.io.File
import java.security.MessageDigest

/** Lowercase hex of the SHA-256 digest. */
fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()

fun File.sha256(): String {
    val md = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    return md.digest().hex()
}

/**
 * %02x prints a negative byte as its unsigned value, so -1 becomes ff.
 */
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
