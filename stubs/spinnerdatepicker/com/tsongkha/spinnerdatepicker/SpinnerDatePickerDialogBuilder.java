// Stand-in for the spinnerdatepicker library (not served): builds the spinner date dialog from the given dates, theme and listener.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class SpinnerDatePickerDialogBuilder {
    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private int theme;
    private boolean showTitle;
    private boolean showDaySpinner = true;
    private int[] defaultDate;
    private int[] minDate;
    private int[] maxDate;

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    /** Style applied to the NumberPickers. */
    public SpinnerDatePickerDialogBuilder spinnerTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showDaySpinner(boolean showDaySpinner) {
        this.showDaySpinner = showDaySpinner;
        return this;
    }

    /** Month is zero-based, as in Calendar. */
    public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
        defaultDate = new int[]{year, monthOfYear, dayOfMonth};
        return this;
    }

    public SpinnerDatePickerDialogBuilder minDate(int year, int monthOfYear, int dayOfMonth) {
        minDate = new int[]{year, monthOfYear, dayOfMonth};
        return this;
    }

    public SpinnerDatePickerDialogBuilder maxDate(int year, int monthOfYear, int dayOfMonth) {
        maxDate = new int[]{year, monthOfYear, dayOfMonth};
        return this;
    }

    public DatePickerDialog build() {
        DatePicker picker = new DatePicker(context, theme);
        if (minDate != null) {
            picker.setMinDate(minDate[0], minDate[1], minDate[2]);
        }
        if (maxDate != null) {
            picker.setMaxDate(maxDate[0], maxDate[1], maxDate[2]);
        }
        if (defaultDate != null) {
            picker.setDate(defaultDate[0], defaultDate[1], defaultDate[2]);
        }
        picker.setDaySpinnerShown(showDaySpinner);
        return new DatePickerDialog(context, picker, callback, showTitle);
    }
}
