/*
 * A bottom sheet offers rate and skip buttons. Each click calls the matching listener method first
 * and then dismisses. The sheet keeps the default cancelable setting, so closing it with back or
 * an outside tap calls neither callback.
 */
package chat.anti.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.antiland.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class RateAppBottomSheetDialog(context: Context, private val listener: OnClickListener) : BottomSheetDialog(context, R.style.DialogTransparentOverlay) {

    interface OnClickListener {
        fun onSkip()
        fun onRate()
    }

    init {
        setContentView(R.layout.dialogue_app_rate)

        // The rate target is a LinearLayout, while the skip target is a TextView.
        findViewById<LinearLayout>(R.id.rateButton)?.setOnClickListener(::onRateClick)
        findViewById<TextView>(R.id.skipButton)?.setOnClickListener(::onSkipClick)
    }

    private fun onRateClick(view: View) {
        listener.onRate()
        dismiss()
    }

    private fun onSkipClick(view: View) {
        listener.onSkip()
        dismiss()
    }
}
