package app.bridge

import android.content.ContentValues
import android.content.Context
import android.net.Uri

/**
 * Reads and writes single settings through the configuration provider.
 */
object ConfStore {
    private val uri = Uri.parse("content://org.selvenia.hlider.keyboard.conf/conf")

    /** The stored value of name, or default when there is none. For duplicate names, the last row wins. */
    fun getConfValue(context: Context, name: String, default: String): String {
        val cursor = context.contentResolver.query(uri, arrayOf("value"), "name=?", arrayOf(name), null)
        return cursor?.use { if (it.moveToLast()) it.getString(0) else null } ?: default
    }

    /** The stored value of name as a number, or default when there is none or it is not a number. */
    fun getConfInt(context: Context, name: String, default: Int): Int {
        return getConfValue(context, name, "").parseIntOr(default)
    }

    /** Stores value under name; the provider inserts the name when it is new. */
    fun setConfValue(context: Context, name: String, value: String) {
        context.contentResolver.update(uri, ContentValues().apply { put("value", value) }, "name=?", arrayOf(name))
    }
}

/** The string as a number, or default when it is not one. */
fun String.parseIntOr(default: Int = 0): Int = toIntOrNull() ?: default
