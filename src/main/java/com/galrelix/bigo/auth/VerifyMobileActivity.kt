/*
 * Started, with Home finishing, when the server reports the user unverified.
 */
package com.galrelix.bigo.auth

import androidx.appcompat.app.AppCompatActivity

class VerifyMobileActivity : AppCompatActivity()
