package chat.anti.objects

import android.graphics.Bitmap

/**
 * One accessory shown in the cover flow: its picture when loaded, its id and the slot it goes in.
 */
class AccessoryItem(val image: Bitmap?, val id: String?, val place: String?)
