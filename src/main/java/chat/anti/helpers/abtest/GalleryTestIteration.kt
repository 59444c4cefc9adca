/*
 * Selects which gallery rule set GalleryPhotoTest applies.
 */
package chat.anti.helpers.abtest

import androidx.annotation.Keep

@Keep
enum class GalleryTestIteration {
    Disabled,
    First,
    Second
}
