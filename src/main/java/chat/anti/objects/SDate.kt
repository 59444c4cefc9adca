/*
 * Breaks a Date into locale-formatted string parts for display and keys, and classifies a date as
 * today, yesterday or long ago. fromDate reads the parts from a Calendar in the default time zone
 * and locale. The formatting methods only join those strings.
 */
package chat.anti.objects

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SDate(val dayOfMonth: String, val month: String, val monthNum: String, val dayOfWeek: String, val year: String, val hours: String, val minutes: String, private val seconds: String) {
    val time: String
        get() = "$hours:$minutes"

    val dateString: String
        get() = "$dayOfMonth $month $year"

    fun formatDate(): String {
        return "$dayOfMonth $month $year, $time"
    }

    fun toKey(): String {
        // Joins the year, the short month name, the unpadded day and seconds, and the padded hours
        // and minutes, so a key looks like year-Mar-3-09:05:7.
        return "$year-$month-$dayOfMonth-$hours:$minutes:$seconds"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SDate) return false
        if (dayOfMonth != other.dayOfMonth) return false
        if (month != other.month) return false
        if (monthNum != other.monthNum) return false
        if (dayOfWeek != other.dayOfWeek) return false
        if (year != other.year) return false
        if (hours != other.hours) return false
        if (minutes != other.minutes) return false
        if (seconds != other.seconds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = dayOfMonth.hashCode()
        result = 31 * result + month.hashCode()
        result = 31 * result + monthNum.hashCode()
        result = 31 * result + dayOfWeek.hashCode()
        result = 31 * result + year.hashCode()
        result = 31 * result + hours.hashCode()
        result = 31 * result + minutes.hashCode()
        result = 31 * result + seconds.hashCode()
        return result
    }

    override fun toString(): String {
        return "SDate(dayOfMonth=$dayOfMonth, month=$month, monthNum=$monthNum, dayOfWeek=$dayOfWeek, year=$year, hours=$hours, minutes=$minutes, seconds=$seconds)"
    }

    companion object {
        @JvmStatic
        fun checkDate(date: Date?): DateCheckResult {
            return try {
                val sDate = fromDate(date!!)
                val now = fromDate(Date())
                // Only dates in the current month and year are compared by day. Anything in
                // another month, even the previous day across a month boundary, is LONG_AGO.
                if (sDate.year == now.year && sDate.month == now.month) {
                    val dateIdx = Integer.parseInt(sDate.dayOfMonth)
                    val nowIdx = Integer.parseInt(now.dayOfMonth)
                    // Example: with now on the 12th, a date on the 11th gives 1, YESTERDAY; the
                    // 9th gives 3, LONG_AGO; the 12th or a later day gives 0 or less, TODAY.
                    val dayDiff = nowIdx - dateIdx
                    when {
                        dayDiff == 1 -> DateCheckResult.YESTERDAY
                        dayDiff > 1 -> DateCheckResult.LONG_AGO
                        else -> DateCheckResult.TODAY
                    }
                } else DateCheckResult.LONG_AGO
            } catch (e: NullPointerException) {
                DateCheckResult.NULL
            }
        }

        @JvmStatic
        fun fromDate(date: Date): SDate {
            val c = Calendar.getInstance()
            c.time = date
            // The symbols and the calendar both use the current default locale, and the calendar
            // also uses the default time zone, so the output changes with them.
            val dateFormatSymbols = DateFormatSymbols(Locale.getDefault())
            val dayOfMonth = c.get(Calendar.DAY_OF_MONTH).toString()
            // Calendar.DAY_OF_WEEK runs from 1 to 7, which matches getShortWeekdays, whose index 0
            // is unused.
            val dayOfWeek = getShortWeekday(dateFormatSymbols, c.get(Calendar.DAY_OF_WEEK))
            val hours = padTwoDigits(c.get(Calendar.HOUR_OF_DAY))
            val minutes = padTwoDigits(c.get(Calendar.MINUTE))
            // Calendar.MONTH is zero-based, so it indexes shortMonths directly, and monthNum adds
            // 1 to give 1 to 12.
            val month = getShortMonth(c.get(Calendar.MONTH))
            val monthNum = (c.get(Calendar.MONTH) + 1).toString()
            val year = c.get(Calendar.YEAR).toString()
            val seconds = c.get(Calendar.SECOND).toString()
            return SDate(dayOfMonth, month, monthNum, dayOfWeek, year, hours, minutes, seconds)
        }

        private fun getShortWeekday(dateFormatSymbols: DateFormatSymbols, idx: Int): String {
            return dateFormatSymbols.getShortWeekdays()[idx]
        }

        private fun padTwoDigits(value: Int): String {
            // value / 10 >= 1 means 10 or more, so 7 becomes "07" and 12 stays "12".
            return if (value / 10 >= 1) {
                value.toString()
            } else "0$value"
        }

        @JvmStatic
        fun getShortMonth(monthIdx: Int): String {
            val dateFormatSymbols = DateFormatSymbols(Locale.getDefault())
            return dateFormatSymbols.shortMonths[monthIdx]
        }
    }
}
