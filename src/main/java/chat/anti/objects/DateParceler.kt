/*
 * Writes a nullable Date as a presence byte, followed by the epoch milliseconds only when a date
 * is present. The create method reads back in the same order.
 */
package chat.anti.objects

import android.os.Parcel
import java.util.Date
import kotlinx.parcelize.Parceler

internal object DateParceler : Parceler<Date?> {
    override fun create(parcel: Parcel): Date? {
        // Any byte other than 1 counts as absent, and then no long is read.
        val hasValue = parcel.readByte() == 1.toByte()
        return if (hasValue) Date(parcel.readLong()) else null
    }

    override fun Date?.write(parcel: Parcel, flags: Int) {
        if (this != null) {
            parcel.writeByte(1)
            parcel.writeLong(time)
        } else {
            parcel.writeByte(0)
        }
    }
}
