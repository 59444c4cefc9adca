// Stand-in for the spinnerdatepicker library (not served): a dialog around the spinner DatePicker that hands the chosen date to its listener.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;

import java.text.DateFormat;

public class DatePickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, DatePicker picker, OnDateSetListener listener, boolean showTitle) {
        super(context);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (dialog, which) -> cancel());
        if (showTitle) {
            // The title shows the chosen date and follows the spinners.
            Runnable showDate = () -> setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(picker.getDate().getTime()));
            picker.setOnDateChanged(showDate);
            showDate.run();
        }
    }
}
