/*
 * Reads and clears the signed-in user kept in the "auth" preferences that BigoApp supplies, with
 * the push token stored beside it.
 */
package com.galrelix.bigo.auth

import android.content.SharedPreferences

/**
 * The signed-in user, kept in SharedPreferences under "name", "balance" and "token".
 */
object Auth {
    lateinit var prefs: SharedPreferences

    class User(val name: String, val balance: String, val token: String)

    /**
     * With no stored token there is no user.
     */
    fun getUser(): User? {
        val token = prefs.getString("token", null) ?: return null
        /**
         * A missing name gives empty text and a missing balance gives "0".
         */
        return User(prefs.getString("name", "") ?: "", prefs.getString("balance", "0") ?: "0", token)
    }

    fun saveFcmToken(token: String?) {
        prefs.edit().putString("fcm_token", token).apply()
    }

    fun logout() {
        // fcm_token is left in place.
        prefs.edit().remove("name").remove("balance").remove("token").apply()
    }
}
