// Stand-in for the spinnerdatepicker library (not served): day, month and year NumberPickers kept between a minimum and a maximum date.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class DatePicker extends LinearLayout {
    private final Calendar date = Calendar.getInstance();
    private final Calendar min = Calendar.getInstance();
    private final Calendar max = Calendar.getInstance();
    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private final String[] months = new DateFormatSymbols().getShortMonths();
    private Runnable onChanged;

    DatePicker(Context context, int theme) {
        super(context);
        setGravity(Gravity.CENTER);
        Context themed = theme != 0 ? new ContextThemeWrapper(context, theme) : context;
        dayPicker = new NumberPicker(themed);
        monthPicker = new NumberPicker(themed);
        yearPicker = new NumberPicker(themed);
        min.clear();
        min.set(1900, Calendar.JANUARY, 1);
        max.clear();
        max.set(2100, Calendar.DECEMBER, 31);
        // The spinners follow the locale's order of day, month and year.
        for (char field : android.text.format.DateFormat.getDateFormatOrder(context)) {
            addView(field == 'd' ? dayPicker : field == 'M' ? monthPicker : yearPicker);
        }
        NumberPicker.OnValueChangeListener listener = (picker, oldValue, newValue) -> {
            int year = yearPicker.getValue();
            int month = monthPicker.getValue();
            Calendar first = Calendar.getInstance();
            first.clear();
            first.set(year, month, 1);
            int day = Math.min(dayPicker.getValue(), first.getActualMaximum(Calendar.DAY_OF_MONTH));
            setDate(year, month, day);
        };
        dayPicker.setOnValueChangedListener(listener);
        monthPicker.setOnValueChangedListener(listener);
        yearPicker.setOnValueChangedListener(listener);
        setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    void setDate(int year, int month, int day) {
        date.clear();
        date.set(year, month, day);
        if (date.before(min)) {
            date.setTimeInMillis(min.getTimeInMillis());
        } else if (date.after(max)) {
            date.setTimeInMillis(max.getTimeInMillis());
        }
        updatePickers();
        if (onChanged != null) {
            onChanged.run();
        }
    }

    void setMinDate(int year, int month, int day) {
        min.clear();
        min.set(year, month, day);
        setDate(getYear(), getMonth(), getDayOfMonth());
    }

    void setMaxDate(int year, int month, int day) {
        max.clear();
        max.set(year, month, day);
        setDate(getYear(), getMonth(), getDayOfMonth());
    }

    void setDaySpinnerShown(boolean shown) {
        dayPicker.setVisibility(shown ? VISIBLE : GONE);
    }

    void setOnDateChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    Calendar getDate() {
        return date;
    }

    public int getYear() {
        return date.get(Calendar.YEAR);
    }

    public int getMonth() {
        return date.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return date.get(Calendar.DAY_OF_MONTH);
    }

    /** Each spinner offers only the values that keep the date between min and max. */
    private void updatePickers() {
        int year = getYear();
        int month = getMonth();
        setRange(yearPicker, min.get(Calendar.YEAR), max.get(Calendar.YEAR), null);
        int firstMonth = year == min.get(Calendar.YEAR) ? min.get(Calendar.MONTH) : 0;
        int lastMonth = year == max.get(Calendar.YEAR) ? max.get(Calendar.MONTH) : 11;
        setRange(monthPicker, firstMonth, lastMonth, Arrays.copyOfRange(months, firstMonth, lastMonth + 1));
        boolean minMonth = year == min.get(Calendar.YEAR) && month == min.get(Calendar.MONTH);
        boolean maxMonth = year == max.get(Calendar.YEAR) && month == max.get(Calendar.MONTH);
        setRange(dayPicker, minMonth ? min.get(Calendar.DAY_OF_MONTH) : 1,
                maxMonth ? max.get(Calendar.DAY_OF_MONTH) : date.getActualMaximum(Calendar.DAY_OF_MONTH), null);
        yearPicker.setValue(year);
        monthPicker.setValue(month);
        dayPicker.setValue(getDayOfMonth());
    }

    private static void setRange(NumberPicker picker, int first, int last, String[] labels) {
        picker.setDisplayedValues(null);
        picker.setMinValue(first);
        picker.setMaxValue(last);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
    }
}
