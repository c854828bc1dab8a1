/*
 * Started, with Home finishing, when the server says a newer version exists.
 */
package com.galrelix.bigo.update

import androidx.appcompat.app.AppCompatActivity

class UpdateActivity : AppCompatActivity()
