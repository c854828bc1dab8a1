// Stand-in for org.jetbrains.anko, which no registry serves: the three helpers HomeActivity calls.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

fun bundleOf(vararg params: Pair<String, Any>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        // Anko keeps Long, Double and other types typed; here they become strings.
        when (value) {
            is Int -> bundle.putInt(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}

inline fun <reified T : Any> Context.startActivity() = startActivity(Intent(this, T::class.java))

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
