/*
 * Wraps one decoded JSON object with a label, `where`, that starts every error message. Typed
 * getters throw JsonException when a value has the wrong type, and the -Or variants fall back to a
 * default only when the key is absent.
 */
package com.dorlarex.appsetup.core

// One JSON object's worth of fields, read by name.
class Fields(private val m: Map<String, Any?>, private val where: String) {

    fun string(k: String): String = m[k] as? String ?: throw JsonException("$where: \"$k\" must be text")
    /**
     * A key that is present but null still goes to string(k) and throws, instead of returning the
     * default.
     */
    fun stringOr(k: String, default: String): String = if (k in m) string(k) else default

    fun long(k: String): Long = m[k] as? Long ?: throw JsonException("$where: \"$k\" must be a whole number")
    fun longOr(k: String, default: Long): Long = if (k in m) long(k) else default

    @Suppress("UNCHECKED_CAST")
    fun list(k: String): List<Any?> = m[k] as? List<Any?> ?: throw JsonException("$where: \"$k\" must be a list")
    fun listOr(k: String): List<Any?> = if (k in m) list(k) else emptyList()

    // Rejects any field that is not one of the known names.
    fun only(vararg known: String) {
        // Called with no names, this rejects every field, so only an empty object passes.
        for (k in m.keys) if (k !in known) throw JsonException("$where: unknown field \"$k\"")
    }

    companion object {
        fun of(v: Any?, where: String): Fields {
            @Suppress("UNCHECKED_CAST")
            val o = v as? Map<String, Any?> ?: throw JsonException("$where must be an object")
            return Fields(o, where)
        }
    }
}
