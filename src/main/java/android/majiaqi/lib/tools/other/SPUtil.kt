/*
 * Reads and writes single entries in a named private SharedPreferences file. The typed accessor is
 * chosen from the runtime type of the value being stored, or of the default when reading. Any
 * other type is stored as its toString text and read back as a String. Writes use apply, so they
 * reach disk asynchronously while a later get in the same process already sees them.
 */
package android.majiaqi.lib.tools.other

import android.content.Context

/** SharedPreferences access typed by the value (put) or by the default value (get). */
object SPUtil {

    @JvmStatic
    fun putApply(context: Context, key: String, value: Any, fileName: String) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        // A Double 1.5 is stored as the string "1.5"; reading it with a Double default returns
        // that String, not a Double.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /** Returns the stored value, or [defaultValue] when missing or stored with another type. */
    @JvmStatic
    fun get(context: Context, key: String, defaultValue: Any, fileName: String): Any? {
        val sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return try {
            // A key stored as Int but read with a Long default makes getLong throw
            // ClassCastException, which falls through to the default below.
            when (defaultValue) {
                is String -> sp.getString(key, defaultValue)
                is Int -> sp.getInt(key, defaultValue)
                is Boolean -> sp.getBoolean(key, defaultValue)
                is Float -> sp.getFloat(key, defaultValue)
                is Long -> sp.getLong(key, defaultValue)
                else -> sp.getString(key, defaultValue.toString())
            }
        } catch (e: ClassCastException) {
            // The mismatched entry stays in the file unchanged.
            defaultValue
        }
    }

    @JvmStatic
    fun remove(context: Context, key: String, fileName: String) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().remove(key).apply()
    }
}
