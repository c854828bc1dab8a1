// Stand-in for c.b.f.c_2, a warning dialog builder that no registry serves: a real AlertDialog with a
// coloured title bar, an icon, title and message colours and one button, under the names HomeActivity calls.
package c.b.f

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class c_2(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private var titleBackground = 0
    private var titleColor = 0
    private var messageColor = 0

    /** The title bar's colour. */
    fun s(color: Int) = apply { titleBackground = color }

    /** The icon. */
    fun p(icon: Int) = apply { builder.setIcon(icon) }

    /** The title. */
    fun r(title: String) = apply { builder.setTitle(title) }

    /** The title's text colour. */
    fun v(color: Int) = apply { titleColor = color }

    /** The message's text colour. */
    fun x(color: Int) = apply { messageColor = color }

    /** The one button, with what its click does. */
    fun w(label: String, onClick: () -> Unit) = apply { builder.setPositiveButton(label) { _, _ -> onClick() } }

    /** The message. */
    fun q(message: String) = apply { builder.setMessage(message) }

    /** Shows the dialog. */
    fun t(): AlertDialog {
        val dialog = builder.show()
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.apply {
            setBackgroundColor(titleBackground)
            setTextColor(titleColor)
        }
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(messageColor)
        return dialog
    }
}
