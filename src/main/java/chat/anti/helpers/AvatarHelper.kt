/*
 * Fills one avatar tile from an Avatar. The image is loaded from the asset repository, and the
 * background is tinted with the avatar's own color or a fallback the caller supplies. It also
 * fills in price and sticker-count labels. Each setAvatar call launches on the main dispatcher in
 * a scope the helper owns, so every view change happens on the UI thread.
 */
package chat.anti.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import chat.anti.MainApplication
import chat.anti.helpers.assets.AvatarImageItem
import chat.anti.newiap.Avatar
import chat.anti.views.TileAvatarAdapter
import com.antiland.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AvatarHelper(
    private val context: Context,
    private val imageView: ImageView,
    private val priceTextView: TextView,
    private val stickerCountTextView: TextView
) {
    private val stickersAvailable = context.getString(R.string.STICKERS_AVAILABLE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun setAvatar(
        avatar: Avatar,
        backgroundColor: String,
        purchasedPrice: Int,
        onAvatarClick: TileAvatarAdapter.OnTileClick
    ) {
        // Launching on Dispatchers.Main queues the updates, so they run on the main thread after
        // setAvatar returns.
        scope.launch {
            // INVISIBLE keeps the tile's layout space while hiding everything, and the rest of the
            // setup is skipped.
            if (avatar.isEmpty) {
                imageView.visibility = View.INVISIBLE
                priceTextView.visibility = View.INVISIBLE
                stickerCountTextView.visibility = View.INVISIBLE
                return@launch
            }

            imageView.visibility = View.VISIBLE
            priceTextView.visibility = View.VISIBLE
            stickerCountTextView.visibility = View.VISIBLE

            try {
                // load bitmap from asset
                MainApplication.assetRepository.loadInto(AvatarImageItem(avatar.idx), imageView)

                // setup background color
                val backgroundColor = avatar.color ?: backgroundColor
                // parseColor throws on a malformed string. The catch below then leaves the click
                // listener and labels unset for this tile.
                val colorFilter = PorterDuffColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.DST_ATOP)
                // Drawable alpha runs from 0 to 255, so 50 leaves the tinted background mostly
                // transparent.
                imageView.background.alpha = 50
                imageView.background.colorFilter = colorFilter
                imageView.setOnClickListener {
                    onAvatarClick.onTileClick(avatar)
                }

                // setup sticker count label
                stickerCountTextView.setBackgroundColor(Color.parseColor(backgroundColor))

                // setup price label
                val karmaSign = context.getString(R.string.KARMASIGN)
                // Cases are checked in order: a free avatar shows 0 even if purchased, and a
                // purchased one shows the price the caller passed. For example, an unpurchased
                // avatar with priceKarma 1500 shows formatThousands(1500) followed by the karma
                // sign.
                val priceText = when {
                    avatar.isFree -> "0$karmaSign"
                    avatar.isPurchased -> "$purchasedPrice$karmaSign"
                    avatar.priceIsAbsent() -> ""
                    else -> "${formatThousands(avatar.priceKarma)}$karmaSign"
                }

                // Only the absent-price case gives a blank string, and GONE then removes the label
                // from the layout.
                if (priceText.isNullOrBlank()) {
                    priceTextView.visibility = View.GONE
                }
                else {
                    priceTextView.visibility = View.VISIBLE
                    priceTextView.text = priceText
                }

                // setup sticker count label
                if (avatar.stickersCount > 0) {
                    // DARKEN blends this overlay with the tile-colored background set above.
                    val colorFilter = PorterDuffColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.DARKEN)
                    stickerCountTextView.visibility = View.VISIBLE
                    stickerCountTextView.text = "${avatar.stickersCount} $stickersAvailable"
                    stickerCountTextView.background.colorFilter = colorFilter
                } else {
                    // Without stickers the label is removed, overriding the VISIBLE set earlier.
                    stickerCountTextView.visibility = View.GONE
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
