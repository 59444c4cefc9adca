/*
 * Holds a non-cancelable AlertDialog whose content is a loading layout, and exposes show, dismiss
 * and a setter for its info line. The text view is kept from construction, so setInfo works both
 * before and while the dialog is shown.
 */
package chat.anti.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.antiland.R

class DialogueLoading(context: Context) {

    private val dialog: AlertDialog
    private val infoView: TextView

    init {
        dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .create()
        // The layout is inflated with no parent and then handed to the dialog through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialogue_loading, null)
        infoView = view.findViewById(R.id.dlgLoadingInfo)
        dialog.setView(view)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }

    fun setInfo(info: String) {
        infoView.text = info
    }
}
