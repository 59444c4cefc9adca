package chat.anti.conversation

import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.AntiCoinStore
import chat.anti.views.AutoGridView
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A free sticker is sent from the picker; a locked set is offered for karma or tokens, sends to the coin store without tokens, and is bought with enough karma. */
class StickerTest : AppTest() {

    @Test
    fun sendAFreeStickerAndBuyALockedSet() {
        val (me, friend) = users("sticky", "friend")
        val group = dialogue("Doodles", friend, null, false, members = listOf(me, friend))
        val chat = openChat(logInAs("sticky"), "Doodles")

        chat.findViewById<ImageView>(R.id.stickerButton).performClick()
        AppRun.idle()
        val grid = shownDialog()!!.findViewById<AutoGridView>(R.id.sticker_grid)
        grid.performItemClick(null, 1, 0)
        settle { AppRun.backend.objects("Messages").isNotEmpty() }
        assertEquals("[sticker=s1_2]", AppRun.backend.objects("Messages").single()["message"].asString)
        assertEquals(group, AppRun.backend.objects("Messages").single()["dialogue"].asString)

        // The second set is not free and not bought: its first sticker offers it.
        fun tapFirstStickerOfSecondSet() {
            chat.findViewById<ImageView>(R.id.stickerButton).performClick()
            AppRun.idle()
            val sets = shownDialog()!!.findViewById<RecyclerView>(R.id.sticker_group_selector)
            val stickers = shownDialog()!!.findViewById<AutoGridView>(R.id.sticker_grid)
            settle { sets.findViewHolderForAdapterPosition(1) != null }
            sets.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            settle { stickers.adapter.getItem(0).let { it is chat.anti.objects.Sticker && it.name == "s2_1" } }
            stickers.performItemClick(null, 0, 0)
            AppRun.idle()
        }
        tapFirstStickerOfSecondSet()
        var offer = shownDialog()!!
        val karma = offer.findViewById<Button>(R.id.sticker_purchase_karma)
        assertTrue(karma.text.contains("400"))
        assertTrue(offer.findViewById<Button>(R.id.sticker_purchase_tokens).text.contains("20"))

        // Without tokens, the coin store is offered.
        offer.findViewById<Button>(R.id.sticker_purchase_tokens).performClick()
        var store: android.content.Intent? = null
        settle { store = shadowOf(chat).nextStartedActivity; store != null }
        assertEquals(AntiCoinStore::class.java.name, store!!.component!!.className)

        // With enough karma, the set is bought and its sticker sends.
        AppRun.backend.userNamed("sticky")!!.addProperty("rating", 500)
        tapFirstStickerOfSecondSet()
        offer = shownDialog()!!
        offer.findViewById<Button>(R.id.sticker_purchase_karma).performClick()
        settle { !offer.isShowing }
        tapFirstStickerOfSecondSet()
        settle { AppRun.backend.objects("Messages").size == 2 }
        assertEquals("[sticker=s2_1]", AppRun.backend.objects("Messages").last()["message"].asString)
    }
}
