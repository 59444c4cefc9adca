/*
 * Renders an avatar bitmap with its accessories and caches the result under a key built from
 * avatar id, accessory keys and scale. getAvatar resolves the keys and checks the cache. On a
 * miss, getAvatarWithAccesories runs on the IO dispatcher. It loads the base avatar and uses
 * computeAccesoryScale to decide whether accessories overflow the canvas; if they do, it shrinks
 * and shifts the avatar inside a larger bitmap. It then draws each accessory from the asset
 * repository's load callback onto a mutable copy. getAvatarAsync and getAvatarLegacy expose the
 * suspend call to callback-based and blocking callers.
 */
@file:JvmName("AccessoryUtilsKt")
package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale

import chat.anti.MainApplication
import chat.anti.helpers.assets.AccessoryImageItem
import chat.anti.helpers.assets.AssetImageRepositoryCallback
import chat.anti.objects.AccesorieObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Scales each positioned accessory's y and height from the 128-unit layout to size and tracks the
 * highest top and lowest bottom. A negative top wins and gives ((size + minTop) / size, "down");
 * otherwise a bottom past size gives (size / maxBottom, "up"); otherwise (1, ""). Example: size
 * 256 gives a scale of 2, so an item with y -10 and h 50 becomes y -20; the result is (236/256 ≈
 * 0.92, "down").
 */
fun computeAccesoryScale(
    avatarId: Int,
    accesories: List<AccesorieObject>,
    size: Int,
    c: Context
): Pair<Float, String> {
    // A size of 0 would make every scaled value 0, so it falls back to 1.
    val baseScale = (size.toFloatValue() / 128).takeIf { it != 0f } ?: 1f
    var maxBottom = 0f
    var minTop = 0f
    var result = Pair(1f, "")

    for (obj in accesories) {
        try {
            // Ids "0" and avatar id 0 are skipped and never affect the bounds.
            if (obj.id == "0" || avatarId == 0) continue

            val key = getAccesoryLookupKey(obj) ?: continue
            val item = AccesoriePosHelper.getInstance(c).findPosition(avatarId, key.first) ?: continue

            val w = (item.h.toIntValue() * baseScale).toIntValue()
            val y = item.y.toFloatValue() * baseScale

            val bottom = w + y

            if (y < minTop) minTop = y
            if (bottom > maxBottom) maxBottom = bottom
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    when {
        minTop < 0f -> {
            result = Pair(
                ((minTop + size.toFloat()) / size.toFloat()),
                "down"
            )
        }

        maxBottom > size.toFloat() -> {
            result = Pair(size.toFloat() / maxBottom, "up")
        }
    }

    return result
}

// Returns the short key used for position lookup (first) and the slot/id key (second).
fun getAccesoryLookupKey(obj: AccesorieObject?): Pair<String, String>? {
    if (obj == null) return null

    val key = obj.slot + "_" + obj.id

    // Example: slot "acc_hat", id "12" gives ("h12", "acc_hat_12"); unlisted slots keep the whole
    // slot name as prefix.
    val prefix = when (obj.slot) {
        "acc_hat" -> "h"
        "acc_eyes" -> "e"
        "acc_mouth" -> "c"
        else -> obj.slot
    }

    return Pair("$prefix${obj.id}", key)
}


suspend fun getAvatar(
    avatarId: Int,
    keys: List<String>?,
    context: Context,
    scale: Float,
    size: Int,
    accesories: List<AccesorieObject>?
): Bitmap? {
    val resolvedKeys: MutableList<String> = ArrayList()
    if (keys != null) {
        resolvedKeys.addAll(keys)
    }
    // Explicit non-empty keys win; otherwise keys are derived from the accessory list, one per
    // accessory.
    val finalKeys = if (resolvedKeys.isEmpty() || keys == null) {
        toAccesoryKeys(accesories)
    } else {
        resolvedKeys
    }

    val cacheKey = buildAvatarCacheKey(avatarId, finalKeys, scale)
    val keyAccesories = Utils.buildAccessoryList(finalKeys)
    // Accessories are rebuilt from the keys whenever any exist, so the passed list is used only
    // when it yields no keys.
    val finalAccesories = if (finalKeys.isNotEmpty() || accesories == null) {
        keyAccesories
    } else {
        accesories
    }

    // The cache key is built first so that a hit skips all rendering.
    val cached = getBitmap(cacheKey)
    if (cached != null) {
        return cached
    }

    val avatar = getAvatarWithAccesories(avatarId, finalAccesories, context, scale, size)
    putBitmap(cacheKey, avatar)
    return avatar
}

fun getAvatarAsync(
    avatarId: Int,
    keys: List<String>?,
    activity: Context,
    scale: Float,
    size: Int,
    accesories: List<AccesorieObject>?,
    callback: (Bitmap?) -> Unit
) {
    // Runs on the main dispatcher, and getAvatar moves the drawing to IO, so the callback is
    // invoked on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        val bitmap = getAvatar(avatarId, keys, activity, scale, size, accesories)
        callback(bitmap)
    }
}

/**
 * Blocks the calling thread until rendering or the cache lookup finishes.
 */
fun getAvatarLegacy(
    avatarId: Int,
    keys: List<String>?,
    activity: Context,
    scale: Float,
    size: Int,
    accesories: List<AccesorieObject>?
): Bitmap? = runBlocking {
    getAvatar(avatarId, keys, activity, scale, size, accesories)
}

private suspend fun getAvatarWithAccesories(
    avatarId: Int,
    accesories: List<AccesorieObject>?,
    context: Context,
    scale: Float,
    size: Int
): Bitmap? = withContext(Dispatchers.IO) {
    val assetRepository = MainApplication.assetRepository

    if (accesories == null) {
        return@withContext getAvatarBitmapFromAssets(avatarId, size, context, scale)
    }

    val avatarBounds = getAvatarBounds(
        avatarId,
        size,
        context,
        scale
    ) ?: return@withContext null

    // The first bound is used as the square canvas size, so a non-positive value cannot be drawn.
    if (avatarBounds.first.toInt() <= 0) return@withContext null

    val calculatedSize = avatarBounds.first.toInt()
    var calculatedSizeBase = calculatedSize
    var avatarKey = ""

    // Builds a coordinates key from the non-"0" accessories; e.g. hat 3, eyes 0, mouth 5 gives
    // "h3c5".
    for (obj in accesories) {
        val fullKey = obj.slot + obj.id
        if (obj.id != "0") {
            avatarKey += fullKey
                .replace("acc_hat", "h")
                .replace("acc_eyes", "e")
                .replace("acc_mouth", "c")
        }
    }

    val converted: List<AccesorieObject> = Utils.applyAccessoryColors(accesories, context.getCoordinates(avatarKey))
    val scaleInfo = computeAccesoryScale(avatarId, converted, calculatedSize, context)
    val accesoriesScale = scaleInfo.first
    val dir = scaleInfo.second

    val finalScale = scale * accesoriesScale

    var x = 0f
    var y = 0f

    // Without overflow the avatar is drawn directly. Otherwise the avatar, shrunk by
    // accessoriesScale, is centred in a calculatedSize square and shifted. With base 200 and
    // drawable 180, y is 10: "up" draws it at 0, and "down" draws it at 20, flush with the bottom.
    val finalBitmap: Bitmap? = if (accesoriesScale == 1f) {
        getAvatarBitmapFromAssets(avatarId, size, context, finalScale)
    } else {
        val baseBitmap = createBitmap(calculatedSizeBase, calculatedSizeBase)
        val canvas = Canvas(baseBitmap)

        val drawable = getAvatarBitmapFromAssets(avatarId, size, context, finalScale)

        if (drawable == null) {
            null
        } else {
            x = (((calculatedSizeBase / 2) - (drawable.width / 2)).toFloatValue())
            y = (((calculatedSizeBase / 2) - (drawable.height / 2)).toFloatValue())

            val offset = when (dir) {
                "up" -> -y
                "down" -> y
                "right", "left" -> throw NotImplementedError()
                else -> y
            }

            canvas.drawBitmap(drawable, x, y + offset, null)

            // Accessories are placed relative to the shrunken avatar inside the enlarged bitmap
            val margin = (calculatedSizeBase - drawable.height) / 2
            x = margin.toFloatValue()
            y = (margin + offset).toFloatValue()
            // Accessory scaling below must match the shrunk avatar rather than the enlarged
            // canvas.
            calculatedSizeBase = drawable.height

            baseBitmap
        }
    }

    var mutable: Bitmap? = finalBitmap
    try {
        // If copying throws, the original bitmap is kept and drawn on only when it is mutable.
        mutable = finalBitmap?.copy(Bitmap.Config.ARGB_8888, true)
    } catch (e: Exception) {
    }

    // A bitmap that cannot be drawn on is returned without accessories.
    if (mutable == null || !mutable.isMutable || mutable.isRecycled) {
        return@withContext mutable
    }

    val canvas = Canvas(mutable)

    // Converts 128-unit positions to pixels; e.g. a base of 256 gives 2, so an item x of 10
    // becomes 20.
    var scaleWithAccesories = (calculatedSizeBase.toFloatValue()) / 128
    if (scaleWithAccesories == 0f) {
        scaleWithAccesories = 1f
    }

    for (obj in converted) {
        try {
            var accessory: Pair<String, String>? = null

            if (obj.id != "0" && avatarId != 0) {
                accessory = getAccesoryLookupKey(obj)
            }

            if (accessory == null) continue

            var filename = accessory.second
            var filenameB = accessory.first

            // Strips size markers, so a lookup key such as "h5x2" becomes "h5" before the position
            // lookup.
            if (filename.contains("x")) {
                filename = filename.replace("x2", "").replace("x3", "")
            }

            if (filenameB.contains("x")) {
                filenameB = filenameB.replace("x2", "").replace("x3", "")
            }

            val slot = obj.slot
            val id = obj.id

            if (slot == null || id == null) {
                continue
            }

            val assetItem = AccessoryImageItem(slot, id)

            // Each accessory is drawn onto the canvas once its image is available
            assetRepository.loadOrDownload(assetItem, object : AssetImageRepositoryCallback {
                // A null image leaves that accessory undrawn. Positions are offset by x and y, the
                // avatar's origin inside the canvas, which is 0 when it was not enlarged.
                override fun onImageLoaded(bitmap: Bitmap?) {
                    if (bitmap == null) return

                    val item = AccesoriePosHelper.getInstance(context).findPosition(avatarId, filenameB)

                    if (item != null) {
                        val itemX = item.x.toFloatValue() * scaleWithAccesories
                        val itemY = item.y.toFloatValue() * scaleWithAccesories

                        val w = (item.w.toIntValue() * scaleWithAccesories).toIntValue()
                        val h = (item.h.toIntValue() * scaleWithAccesories).toIntValue()

                        val r = item.r.toFloatValue()
                        val rx = (item.rx.toIntValue() * scaleWithAccesories).toFloatValue()
                        val ry = (item.ry.toIntValue() * scaleWithAccesories).toFloatValue()

                        // With filter false, the scaled pixels are not smoothed.
                        val scaledBitmap = bitmap.scale(w, h, false)

                        try {
                            val matrix = Matrix()

                            matrix.setTranslate(itemX + x, itemY + y)
                            // Because preRotate applies before the translation, rotation by r
                            // degrees is about (rx, ry) relative to the accessory's own top-left.
                            matrix.preRotate(r, rx, ry)

                            canvas.drawBitmap(scaledBitmap, matrix, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // One failing accessory is logged and the rest are still drawn.
            e.printStackTrace()
        }
    }

    mutable
}

/**
 * Unlike getAccesoryLookupKey, unknown slots get no prefix, and ids "0" are kept; e.g. hat "2" and
 * eyes "0" give ["h2", "e0"].
 */
fun toAccesoryKeys(accesories: List<AccesorieObject>?): List<String> {
    val result: MutableList<String> = ArrayList()
    if (accesories != null) {
        for (obj in accesories) {
            val prefix = when (obj.slot) {
                "acc_hat" -> "h"
                "acc_eyes" -> "e"
                "acc_mouth" -> "c"
                else -> ""
            }
            result.add(prefix + obj.id)
        }
    }
    return result
}

/**
 * Example: id 7, keys ["h2", "e0", "c1"] and scale 1.5 give "7_h2e0c1_1.5". Null or empty keys use
 * "h0e0c0", so they share a cache entry with explicit keys h0, e0 and c0.
 */
fun buildAvatarCacheKey(
    avatarId: Int,
    keys: List<String>?,
    scale: Float
): String {
    val builder = StringBuilder()
    builder.append(avatarId.toString()).append("_")

    if (!keys.isNullOrEmpty()) {
        for (key in keys) {
            builder.append(key)
        }
    } else {
        builder.append("h0e0c0")
    }

    builder.append("_").append(scale.toString())

    return builder.toString()
}
