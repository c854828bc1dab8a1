/*
 * The screen the test expects Home to start after the drawer's Logout.
 */
package com.galrelix.bigo.auth

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity()
