/*
 * Parcels a nullable subtype as its constant name, writing a null string for null. An unknown name
 * read back becomes null instead of throwing.
 */
package chat.anti.objects

import android.os.Parcel
import kotlinx.parcelize.Parceler

internal object DialogueSubTypeParceler : Parceler<DialogueSubType?> {
    override fun create(parcel: Parcel): DialogueSubType? {
        return parcel.readString()?.let {
            try {
                DialogueSubType.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    override fun DialogueSubType?.write(parcel: Parcel, flags: Int) {
        parcel.writeString(this?.name)
    }
}
