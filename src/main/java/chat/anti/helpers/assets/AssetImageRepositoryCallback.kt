/*
 * Single-method listener that receives a loaded asset bitmap, which may be null.
 */
package chat.anti.helpers.assets

import android.graphics.Bitmap

fun interface AssetImageRepositoryCallback {
    fun onImageLoaded(bitmap: Bitmap?)
}
