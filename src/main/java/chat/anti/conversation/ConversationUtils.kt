/*
 * Turns server gift messages into picture messages. processGiftMessages walks the list, picks the
 * messages from one fixed sender id and parses the gift name and two accessory ids from the text
 * after "<\n". It passes them to createGiftImage, which draws two avatars and a gift label onto a
 * copy of the "gift_sent" bitmap and encodes the result to bytes. The message objects are changed
 * in place: photo gets the bytes, text keeps only the part before the separator, and admin is set.
 */
package chat.anti.conversation

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import chat.anti.helpers.Utils
import chat.anti.helpers.getAvatar
import chat.anti.helpers.loadRawBitmap
import chat.anti.objects.Message
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.coroutineScope

/**
 * Returns null when any of the four bitmaps cannot be loaded or when any Exception is thrown, for
 * example when a non-numeric accessory id fails toInt.
 */
private suspend fun createGiftImage(
    giftName: String,
    giftAccessoryId: String,
    avatarAccessoryId: String,
    context: Context,
    activity: Activity,
    giftAccessories: String?,
    avatarAccessories: String?,
): ByteArray? {
    return try {
        // Convert giftName to match drawable naming
        val giftImageName = if (giftName == "diamond10") "diamond" else giftName

        // This is the inverse of the screen density, so a density of 2.0 gives 0.5; the same
        // factor goes to every bitmap loader call.
        val dens = 1f / context.resources.displayMetrics.density

        // Load the two avatar images
        val giftImg = getAvatar(
            giftAccessoryId.toInt(),
            null,
            activity,
            dens,
            1,
            Utils.parseAccessoryString(giftAccessories)
        ) ?: return null

        val avaImg = getAvatar(
            avatarAccessoryId.toInt(),
            null,
            activity,
            dens,
            1,
            Utils.parseAccessoryString(avatarAccessories)
        ) ?: return null

        val giftLabelImg = loadRawBitmap("gift_${giftImageName}", context, dens)
            ?: return null

        val baseImg = loadRawBitmap("gift_sent", context, dens)
            ?: return null

        // Canvas can only draw into a mutable bitmap, so the base image is copied as a mutable
        // ARGB_8888 bitmap before drawing.
        val mChart = baseImg.copy(Bitmap.Config.ARGB_8888, true)
            ?: return null

        val chartHeight = mChart.height
        val chartWidth = mChart.width

        val mBitmap = mChart

        val giftAccessoryBitmap = giftImg
        val giftAccessoryBitmapHeight = giftAccessoryBitmap.height
        val giftAccessoryBitmapWidth = giftAccessoryBitmap.width

        val avatarAccessoryBitmap = avaImg
        val avatarAccessoryBitmapHeight = avatarAccessoryBitmap.height
        val avatarAccessoryBitmapWidth = avatarAccessoryBitmap.width

        val giftLabelBitmap = giftLabelImg
        val giftLabelBitmapHeight = giftLabelBitmap.height
        val giftLabelBitmapWidth = giftLabelBitmap.width

        val canvas = Canvas(mBitmap)

        // The gift sits at x = its width/10 and the avatar at x = chartWidth - width - width/10,
        // both centered vertically; a 400x200 base with a 100x80 avatar puts the avatar at (290,
        // 60). The label is centered horizontally at y = h/2 - h/3 in integer math, so a 60 px
        // label lands at y 10.
        try {
            // Draw gift accessory
            canvas.drawBitmap(
                giftAccessoryBitmap,
                (giftAccessoryBitmapWidth / 10).toFloat(),
                (chartHeight / 2 - giftAccessoryBitmapHeight / 2).toFloat(),
                null
            )

            // Draw avatar accessory
            canvas.drawBitmap(
                avatarAccessoryBitmap,
                (chartWidth - avatarAccessoryBitmapWidth - avatarAccessoryBitmapWidth / 10).toFloat(),
                (chartHeight / 2 - avatarAccessoryBitmapHeight / 2).toFloat(),
                null
            )

            // Draw gift label
            canvas.drawBitmap(
                giftLabelBitmap,
                (chartWidth / 2 - giftLabelBitmapWidth / 2).toFloat(),
                (giftLabelBitmapHeight / 2 - giftLabelBitmapHeight / 3).toFloat(),
                null
            )
        } catch (ex: Throwable) {
            // A drawing failure is only logged, and the bitmap is still encoded with whatever was
            // drawn.
            ex.printStackTrace()
        }

        // Prepare output stream
        val outputStream = ByteArrayOutputStream()

        // Check theme
        val isThemeLight = try {
            // If the theme cannot be read, the image falls back to the dark-theme JPEG path.
            PrefsRepository.getInstance().getTheme() == context.getString(R.string.THEME_TOGGLE_LIGHT)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

        // Compress image based on theme
        if (isThemeLight) {
            // PNG keeps transparency and ignores the quality value, so the 50 applies only to the
            // JPEG branch.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 50, outputStream)
        } else {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
        }

        val data = outputStream.toByteArray()

        // Recycle the loaded and copied bitmaps
        baseImg.recycle()
        giftLabelImg.recycle()
        mChart.recycle()

        data
    } catch (er: Exception) {
        er.printStackTrace()
        null
    }
}

/**
 * Messages are handled one after another in the caller's coroutine, and each gift image is built
 * before the next message is looked at.
 */
suspend fun processGiftMessages(
    messages: List<Message>,
    context: Context,
    activity: Activity
) {
    coroutineScope {
        messages.forEach { message ->
            if (message.senderId == "sDQnEsu6TC") {
                // Text before "<\n" is kept; the rest is "[gift][giftAccessoryId][avatarAccessoryId]"
                val text = message.text
                val separatorIndex = text.indexOf("<\n")
                // A separator at index 0, or a missing one (-1), leaves the message untouched.
                if (separatorIndex > 0) {
                    val giftInfo = text.substring(0, separatorIndex)
                    // Drops the two separator characters and the outer brackets, then splits on
                    // "][": "Hi<\n[rose][12][34]" gives giftInfo "Hi" and the details [rose, 12,
                    // 34].
                    val giftDetails = text
                        .substring(separatorIndex + 2)
                        .let { it.substring(1, it.length - 1) }
                        .split("][")
                    // Fewer than three fields leave the message as it is, and any extra fields are
                    // ignored.
                    if (giftDetails.size >= 3) {
                        val giftName = giftDetails[0]
                        val giftAccessoryId = giftDetails[1]
                        val avatarAccessoryId = giftDetails[2]
                        // The gift sender's and receiver's accessories are passed on as accessory lists.
                        val giftAccessories = message.giftSenderAccessories
                        val avatarAccessories = message.giftReceiverAccessories

                        val gifImage = createGiftImage(
                            giftName = giftName,
                            giftAccessoryId = giftAccessoryId,
                            avatarAccessoryId = avatarAccessoryId,
                            context = context,
                            activity = activity,
                            giftAccessories = giftAccessories,
                            avatarAccessories = avatarAccessories
                        )

                        // If no image could be made, the existing photo is kept, but the text is
                        // still trimmed and admin is still set.
                        if (gifImage != null) {
                            message.photo = gifImage
                        }

                        message.text = giftInfo
                        message.admin = true
                    }
                }
            }
        }
    }
}
