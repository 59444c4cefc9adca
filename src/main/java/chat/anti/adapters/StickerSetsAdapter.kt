/*
 * Backs a RecyclerView strip with one icon per sticker-set id. The entry "purchase_stickers" shows
 * a fixed add icon. Any other id loads the purchase response once, keeps it in a field, and shows
 * the first sticker of that set. A set with no stickers gets a fallback bitmap instead. Row taps
 * go to the listener passed to setClickListener, together with the holder's adapter position.
 */
package chat.anti.adapters

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import chat.anti.MainApplication
import chat.anti.helpers.assets.StickerImageItem
import chat.anti.helpers.getAvatarAsync
import chat.anti.newiap.IAPRepository
import chat.anti.newiap.IAPResponse
import com.antiland.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StickerSetsAdapter internal constructor(private val activity: Activity, private val stickerSets: List<String>) : RecyclerView.Adapter<StickerSetsAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    private var clickListener: ItemClickListener? = null
    /**
     * Stays null until the first load returns; binds whose coroutines start before then each run
     * their own lookup.
     */
    private var response: IAPResponse? = null

    /**
     * Java callers see this method as getSetName.
     */
    @JvmName("getSetName")
    fun getStickerSet(position: Int): String {
        return stickerSets[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerSetsAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.sticker_set_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: StickerSetsAdapter.ViewHolder, position: Int) {
        val currentPackId = stickerSets[position]
        // Marker entry that has no sticker set behind it.
        if (currentPackId == "purchase_stickers") {
            val stickerMenuBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_add_white_36dp)
            holder.icon.setImageBitmap(stickerMenuBitmap)
        } else {
            // Runs on the main dispatcher, so the suspend lookup can finish and set views without
            // switching threads.
            CoroutineScope(Dispatchers.Main).launch {
                if(response == null) {
                    response = IAPRepository.getFromCacheOrDownload(activity)
                }
                // A missing response, a missing sticker list or an unknown set id all become an
                // empty list and take the fallback path.
                val stickers = response?.stickers?.getItemsByIdx(currentPackId) ?: emptyList()
                if (stickers.isNotEmpty()) {
                    val stickerPair = StickerImageItem(stickers.first())

                    MainApplication.assetRepository.loadInto(stickerPair, holder.icon)
                } else {
                    // The fallback is resized to sticker_picker_set_item_size only when a bitmap
                    // arrives; a null result just clears the image.
                    getAvatarAsync(0, null, activity, 1f, 0, null) { bitmap ->
                        holder.icon.setImageBitmap(bitmap)
                        if (bitmap != null) {
                            holder.icon.layoutParams.height = activity.resources.getDimension(R.dimen.sticker_picker_set_item_size).toInt()
                            holder.icon.layoutParams.width = activity.resources.getDimension(R.dimen.sticker_picker_set_item_size).toInt()
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return stickerSets.size
    }

    @JvmName("setItemClickListener")
    fun setClickListener(itemClickListener: ItemClickListener?) {
        this.clickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Inner so that onClick can read the adapter's current clickListener; it is attached once per
     * holder in init.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var icon: ImageView = itemView.findViewById(R.id.sticker_set_icon)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // adapterPosition is RecyclerView.NO_POSITION (-1) if the item is gone, and it is
            // passed on unchanged.
            clickListener?.onItemClick(view, adapterPosition)
        }
    }
}
