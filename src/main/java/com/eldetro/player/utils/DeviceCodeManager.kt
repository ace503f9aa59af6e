/*
 * Hands out a six-digit numeric device code, generated on first request and kept in private
 * "eldetro_prefs" preferences so later calls return it.
 */
package com.eldetro.player.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.Random

class DeviceCodeManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("eldetro_prefs", Context.MODE_PRIVATE)
    
    companion object {
        private const val KEY_DEVICE_CODE = "device_code"
    }
    
    fun getDeviceCode(): String {
        var code = prefs.getString(KEY_DEVICE_CODE, null)
        if (code == null) {
            // Generate a 6-digit code once and persist it
            code = generateCode()
            // apply() writes to disk in the background, but the in-memory preferences already hold
            // the code for the next read.
            prefs.edit().putString(KEY_DEVICE_CODE, code).apply()
        }
        return code
    }
    
    private fun generateCode(): String {
        val random = Random()
        val sb = StringBuilder()
        for (i in 0 until 6) {
            // Digits are appended as text, so leading zeros survive: 0,7,3,1,9,2 gives "073192".
            sb.append(random.nextInt(10))
        }
        return sb.toString()
    }
}
