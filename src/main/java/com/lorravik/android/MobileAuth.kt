package com.lorravik.android

import android.content.Context
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Sign-in and licence presence against the licence server (R.string.license_server_url). Blocking: call off the main thread. */
object MobileAuth {
    private const val TAG = "LorravikAuth"
    private const val PREFS_NAME = "lorravik_auth"

    data class Result(val success: Boolean, val message: String, val expires: String?)

    fun login(context: Context, user: String, password: String): Result {
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val request = JSONObject().put("action", "login").put("username", user).put("password", password).put("device", device)
        val answer = post(context, request) ?: return Result(false, "Servidor indisponível", null)
        val success = answer.optBoolean("success")
        val expires = answer.optString("expires").takeIf { success && it.isNotEmpty() }
        if (success) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("session", answer.optString("session"))
                .apply()
        }
        Log.i(TAG, "LOGIN success=$success expires=$expires")
        return Result(success, answer.optString("message"), expires)
    }

    fun heartbeat(context: Context): Boolean {
        val session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("session", "")
        return post(context, JSONObject().put("action", "heartbeat").put("session", session))?.optBoolean("success") == true
    }

    private fun post(context: Context, request: JSONObject): JSONObject? = runCatching {
        val connection = URL(context.getString(R.string.license_server_url)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }.onFailure { Log.w(TAG, "AUTH_ERROR action=${request.optString("action")}", it) }.getOrNull()
}
