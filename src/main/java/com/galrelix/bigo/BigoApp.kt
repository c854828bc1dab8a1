/*
 * Sets up the shared auth store when the process starts; Auth.prefs is lateinit, so reading it
 * before this throws.
 */
package com.galrelix.bigo

import android.app.Application
import com.galrelix.bigo.auth.Auth

/**
 * Hands Auth the app's SharedPreferences before any screen starts.
 */
class BigoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Auth.prefs = getSharedPreferences("auth", MODE_PRIVATE)
    }
}
