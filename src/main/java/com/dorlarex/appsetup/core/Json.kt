package com.dorlarex.appsetup.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class JsonException(message: String) : Exception(message)

/** JSON as Map (key order kept), List, Long, Double, String, Boolean and null. */
object Json {

    fun parse(text: String): Any? = try {
        val t = JSONTokener(text)
        val v = t.nextValue()
        if (t.nextClean() != 0.toChar()) throw JsonException("text after the JSON value")
        plain(v)
    } catch (e: JSONException) {
        throw JsonException(e.message ?: "malformed JSON")
    }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> LinkedHashMap<String, Any?>().apply { for (k in v.keys()) put(k, plain(v.get(k))) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        is Int -> v.toLong()
        JSONObject.NULL -> null
        else -> v
    }

    /** Written as the one element of an array, whose brackets are then dropped. */
    fun write(value: Any?): String = JSONArray(listOf(value)).toString().let { it.substring(1, it.length - 1) }
}
