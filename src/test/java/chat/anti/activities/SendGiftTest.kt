/*
 * Seeds a receiver, gives the signed-in sender 1500 rating and 150 tokens, and opens the gift
 * screen for a private chat between them. A karma rose costs 1000: the receiver gains a rose and
 * 500 rating, and the sender's antiKarma rises to 1000, leaving karma 1500 − 1000 = 500. The teddy
 * then costs more than that karma, so its dialog leads to the coin store; a token rose spends 100
 * tokens and adds another 500 rating to the receiver.
 */
package chat.anti.activities

import android.view.View
import android.widget.TextView
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Gifts in a private chat (opened as the chat's gift button does): a rose for karma, a teddy
 * that the karma does not cover (offered for tokens in the store instead), a rose for tokens.
 */
class SendGiftTest : AppTest() {

    @Test
    fun roseForKarmaTeddyWithoutKarmaGoesToTheStoreRoseForTokens() {
        seed("rosa", "secret77", "")
        val main = signIn("gifty")
        account("gifty").addProperty("rating", 1500)
        account("gifty").addProperty("antiTokens", 150)
        val gifts = openGifts(main, "gifty", "rosa")
        assertEquals(getString(R.string.SEND_FOR) + " ₭1000", gifts.findViewById<TextView>(R.id.gift_send_rose).text.toString())

        gifts.findViewById<View>(R.id.gift_send_rose).performClick()
        waitFor { account("rosa").has("roses") && shownMessage() != null }
        assertEquals(getString(R.string.OK), shownMessage())
        assertEquals(1, account("rosa")["roses"].asInt)
        assertEquals(500, account("rosa")["rating"].asInt)
        assertEquals(1000, account("gifty")["antiKarma"].asInt)

        gifts.findViewById<View>(R.id.gift_send_teddy).performClick()
        waitFor { shownDialogWith(R.id.select) != null }
        val noKarma = shownDialogWith(R.id.select)!!
        // Karma 500 against the price 3000 leaves 2500 needed.
        assertEquals("This costs ₭3,000. You have ₭500. You need ₭2,500 more.", noKarma.findViewById<TextView>(R.id.text).text.toString())
        noKarma.findViewById<View>(R.id.select).performClick()
        val store = shadowOf(gifts).nextStartedActivityForResult
        assertEquals(41345, store.requestCode)
        assertEquals(AntiCoinStore::class.java.name, store.intent.component!!.className)
        assertEquals("teddy", store.intent.getStringExtra("from_gift"))
        assertEquals(3000, store.intent.getIntExtra("price", 0))
        // Going to the store sends no teddy.
        assertEquals(false, account("rosa").has("teddies"))

        gifts.findViewById<View>(R.id.gift_buy_rose).performClick()
        waitFor { account("rosa")["roses"].asInt == 2 }
        assertEquals(1000, account("rosa")["rating"].asInt)
        assertEquals(50, account("gifty")["antiTokens"].asInt)
    }
}
