package chat.anti.conversation

import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.views.AutoGridView
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J30: a free sticker is sent from the picker; a sticker of a locked set offers the set for karma or tokens. */
class StickerTest : AppTest() {

    @Test
    fun sendAFreeStickerAndSeeALockedSetOffered() {
        val (me, friend) = users("sticky", "friend")
        val group = dialogue("Doodles", friend, null, false, members = listOf(me, friend))
        val chat = openChat(logInAs("sticky"), "Doodles")

        chat.findViewById<ImageView>(R.id.stickerButton).performClick()
        AppRun.idle()
        var grid = shownDialog()!!.findViewById<AutoGridView>(R.id.sticker_grid)
        grid.performItemClick(null, 1, 0)
        settle { AppRun.backend.objects("Messages").isNotEmpty() }
        assertEquals("[sticker=s1_2]", AppRun.backend.objects("Messages").single()["message"].asString)
        assertEquals(group, AppRun.backend.objects("Messages").single()["dialogue"].asString)

        // The second set is not free and not bought.
        chat.findViewById<ImageView>(R.id.stickerButton).performClick()
        AppRun.idle()
        val sets = shownDialog()!!.findViewById<RecyclerView>(R.id.sticker_group_selector)
        grid = shownDialog()!!.findViewById(R.id.sticker_grid)
        settle { sets.findViewHolderForAdapterPosition(1) != null }
        sets.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle { grid.adapter.getItem(0).let { it is chat.anti.objects.Sticker && it.name == "s2_1" } }
        grid.performItemClick(null, 0, 0)
        AppRun.idle()
        val offer = shownDialog()!!
        val karma = offer.findViewById<Button>(R.id.sticker_purchase_karma)
        assertTrue(karma.text.contains("400"))
        assertTrue(offer.findViewById<Button>(R.id.sticker_purchase_tokens).text.contains("20"))
    }
}
