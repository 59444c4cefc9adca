/*
 * Checks the message colour screen for a user made VIP for a day with a rating of 300. Picking a
 * colour shows a ₭500 price, and selecting it with too little karma opens a dialog stating the
 * shortfall. The dialog's karma offer opens the gift screen, where a rose for 100 tokens raises
 * the rating by 500. A second select then saves the colour. The account's fields are edited
 * directly on the backend.
 */
package chat.anti.activities

import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * A Super Powers user picks a message colour from Settings: refused without ₭500; karma got
 * for tokens from the not-enough-karma dialog (gifts to oneself); then saved.
 */
class MessageColorTest : AppTest() {

    @Test
    fun colourIsRefusedWithoutKarmaThenSaved() {
        seed("colin", "secret77", "")
        account("colin").addProperty("isVIP", true)
        account("colin").add("vipExpDate", com.google.gson.JsonParser.parseString(
            """{"__type":"Date","iso":"${java.time.Instant.now().plusSeconds(86400)}"}"""))
        account("colin").addProperty("rating", 300)
        val main = logIn(openLogin(), false, "colin", "secret77") as MainSliderActivity
        val colors = openSetting(main, "me_colors") as MessageColorActivity
        val text = colors.findViewById<TextView>(R.id.color_text)
        val select = colors.findViewById<Button>(R.id.select_color)
        assertEquals(getString(R.string.COLOR_PRESS_ANY), text.text.toString())
        assertEquals(View.GONE, select.visibility)

        val grid = colors.findViewById<GridView>(R.id.gridview)
        // Grid position 2 is picked, and further down the test expects it to be saved as colour 3.
        grid.performItemClick(null, 2, 2)
        assertEquals(View.VISIBLE, select.visibility)
        assertEquals(View.GONE, colors.findViewById<View>(R.id.buySuperPowers).visibility)
        assertEquals(getString(R.string.SELECT_FOR) + " ₭500", select.text.toString())

        select.performClick()
        waitFor { shownDialogWith(R.id.text) != null }
        // The shortfall is the price minus the rating: 500 − 300 = 200.
        assertEquals("This costs ₭500. You have ₭300. You need ₭200 more.",
            shownDialogWith(R.id.text)!!.findViewById<TextView>(R.id.text).text.toString())
        assertFalse(account("colin").has("color"))

        // The dialog offers karma for tokens: a rose for oneself (100 tokens) brings ₭500.
        account("colin").addProperty("antiTokens", 100)
        shownDialogWith(R.id.text)!!.findViewById<View>(R.id.buyKarma).performClick()
        val gifts = AppRun.next(colors) as SendGiftActivity
        assertEquals(getString(R.string.GET_ARTIFACTS), gifts.title)
        gifts.findViewById<View>(R.id.gift_buy_rose).performClick()
        waitFor { shownMessage() != null }
        assertEquals("+ ₭500", shownMessage())
        // 300 plus the rose's 500 makes 800, and the 100 tokens are all spent.
        assertEquals(800, account("colin")["rating"].asInt)
        assertEquals(0, account("colin")["antiTokens"].asInt)
        gifts.onBackPressed()

        select.performClick()
        waitFor { account("colin").has("color") && text.text.startsWith(getString(R.string.COLOR_CURRENT)) }
        assertEquals(3, account("colin")["color"].asInt)
        // After saving, antiKarma is expected to hold 500, the same as the price.
        assertEquals(500, account("colin")["antiKarma"].asInt)
        assertEquals(getString(R.string.COLOR_CURRENT) + ". " + getString(R.string.COLOR_SWIPE) + ".", text.text.toString())
    }
}
