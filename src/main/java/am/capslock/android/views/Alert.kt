/*
 * Builds three modal dialogs on the CustomAlertDialog style. The exit and info dialogs inflate a
 * layout and attach button listeners once the dialog is shown. The language picker instead builds
 * a single-choice list under a centered custom title. Every button or item that carries a callback
 * dismisses the dialog first and then invokes the callback, so the caller's code runs after the
 * dialog is closed.
 */
package am.capslock.android.views

import am.capslock.android.R
import am.capslock.android.Utils.SHARED_PREFERENCES

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.DialogTitle

object Alert {
    fun showExitAppDialog(context: Context, callback: () -> Unit) {
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val viewInflated: View = LayoutInflater.from(context).inflate(R.layout.dialog_exit_app, null)
        builder.setView(viewInflated)
        val dialog: AlertDialog = builder.create()
        dialog.show()
        viewInflated.findViewById<Button>(R.id.dialog_exit_app_cancel_btn)
            .setOnClickListener { dialog.dismiss() }
        // Only the exit button invokes the callback, while cancel just dismisses the dialog.
        viewInflated.findViewById<Button>(R.id.dialog_exit_app_exit_btn).setOnClickListener {
            dialog.dismiss();
            callback()
        }
    }

    fun showInfoDialog(context: Context, callback: () -> Unit) {
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val viewInflated: View = LayoutInflater.from(context).inflate(R.layout.dialog_info, null)
        builder.setView(viewInflated)
        val dialog: AlertDialog = builder.create()
        dialog.show()
        viewInflated.findViewById<Button>(R.id.dialog_info_ok_btn)
            .setOnClickListener {
                dialog.dismiss()
                callback()
            }
    }

    fun showChangeLanguageDialog(context: Context, app_context: Context, callback: (String) -> Unit) {
        val activity = context as Activity
        val langArray = arrayOf("Հայերեն", "Русский", "English")
        val locale = SHARED_PREFERENCES.getLocale(context)
        // Maps the stored locale to its position in langArray. Any other code gives -1, so no item
        // starts checked.
        val langIndex = when (locale) {
            "hy" -> 0
            "ru" -> 1
            "en" -> 2
            else -> -1
        }
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        builder.setSingleChoiceItems(langArray, langIndex) { dialog, which ->
            val langCode: String = when (which) {
                0 -> "hy"
                1 -> "ru"
                else -> "en"
            }
            dialog?.dismiss()
            callback(langCode)
        }
        val title = DialogTitle(context)
        title.text = context.getString(R.string.Language)
        title.gravity = Gravity.CENTER
        title.textSize = 24f
        // Padding values are raw pixels, so the 32 px top gap looks smaller on denser screens.
        title.setPaddingRelative(0, 32, 0, 0)
        builder.setCustomTitle(title)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
