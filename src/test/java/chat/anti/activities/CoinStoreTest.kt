package chat.anti.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A heart for tokens without tokens opens the coin store (the gift screen opened as a chat's
 * gift button does); a pack is picked and Continue asks the Play Store, which is absent here: nothing is
 * bought and no tokens arrive.
 */
class CoinStoreTest : AppTest() {

    @Test
    fun heartWithoutTokensOpensTheStoreWhereNothingCanBeBoughtWithoutThePlayStore() {
        seed("hera", "secret77", "")
        val main = signIn("coiny")
        val gifts = openGifts(main, "coiny", "hera")
        gifts.findViewById<View>(R.id.gift_buy_heart).performClick()
        waitFor { shadowOf(gifts).peekNextStartedActivity() != null }
        val store = AppRun.next(gifts) as AntiCoinStore
        val continueButton = store.findViewById<Button>(R.id.continueButton)
        waitFor { continueButton.isEnabled }
        assertEquals("No Google Billing available", ShadowToast.getTextOfLatestToast())
        assertEquals(getString(R.string.LOVELY_HEART), store.title)
        assertEquals("This gift costs Ⓐ500.", store.findViewById<TextView>(R.id.text).text.toString())
        assertEquals("A bit of tokens: Ⓐ500", store.findViewById<TextView>(R.id.coinsBitText).text.toString())

        store.findViewById<View>(R.id.coinsBitLayout).performClick()
        continueButton.performClick()
        waitFor { false }
        assertFalse(store.isFinishing)
        assertNull(shadowOf(store).resultIntent)
        assertTrue(AppRun.backend.objects("Purchases").isEmpty())
        assertFalse(account("coiny").has("antiTokens"))
        assertFalse(account("hera").has("hearts"))

        store.findViewById<View>(R.id.history_button).performClick()
        assertTrue(AppRun.next(store) is PurchaseHistory)
    }
}
