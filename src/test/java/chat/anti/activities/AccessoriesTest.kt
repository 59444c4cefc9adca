/*
 * Seeds the user hatty with a one-member dialogue holding one message, logs in and opens the
 * accessories setting. It picks h1 in the selector, hands the selector's result to Accesories
 * through receiveResult, and checks the preview dialog. It then checks the refusal at zero karma,
 * the purchase after karma is granted on the backend, the free re-selection and the chat.
 */
package chat.anti.activities

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.conversation.dialogue
import chat.anti.conversation.logInAs
import chat.anti.conversation.openChat
import chat.anti.conversation.settle
import chat.anti.conversation.shownTexts
import chat.anti.conversation.users
import chat.anti.conversation.write
import chat.anti.views.CoverFlow
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * A hat for karma from Settings: picked in the selector, refused without karma, then bought and
 * worn; the user the purchase hands back keeps the session, so a chat opens afterwards.
 */
class AccessoriesTest : AppTest() {

    @Test
    fun hatPickedInTheSelectorIsRefusedWithoutKarmaThenBoughtAndWorn() {
        val hatty = users("hatty").single()
        // The message gives the chat opened at the end something to show.
        write("hatty", dialogue("Hatters", hatty, null, false, members = listOf(hatty)), "new hat soon")
        val main = logInAs("hatty")
        val accessories = openSetting(main, "accesories") as Accesories
        accessories.findViewById<View>(R.id.hat_layout).performClick()
        val selector = AppRun.next(accessories) as AccessoriesSelector
        val coverFlow = selector.findViewById<CoverFlow>(R.id.coverFlow)
        waitFor { coverFlow.adapter != null }
        // The head items of iap.json: "none" first, then h1 for ₭200.
        assertEquals(2, coverFlow.adapter.count)
        // Position 1 selects h1; position 0 is the "none" item.
        coverFlow.setSelection(1)
        waitFor { selector.findViewById<TextView>(R.id.accessoryItemText).text.isNotEmpty() }
        assertEquals("200" + getString(R.string.KARMASIGN), selector.findViewById<TextView>(R.id.accessoryItemText).text.toString())
        selector.findViewById<View>(R.id.okbutton).performClick()
        val result = shadowOf(selector)
        // Delivers the selector's result code and intent to Accesories as its activity result.
        shadowOf(accessories).receiveResult(Intent(accessories, AccessoriesSelector::class.java), result.resultCode, result.resultIntent)
        assertEquals("200" + getString(R.string.KARMASIGN), accessories.findViewById<TextView>(R.id.price_value).text.toString())

        accessories.findViewById<View>(R.id.preview_button).performClick()
        val preview = shownDialogWith(R.id.preview_image) as AlertDialog
        // The neutral button leaves the preview showing, as the next assertion checks.
        preview.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(preview.isShowing)
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val select = accessories.findViewById<View>(R.id.select_button)
        select.performClick()
        waitFor { shownDialogWith(R.id.text) != null }
        // The karma sum: ₭200 price minus ₭0 held is ₭200 more.
        assertEquals("This costs ₭200. You have ₭0. You need ₭200 more.",
            shownDialogWith(R.id.text)!!.findViewById<TextView>(R.id.text).text.toString())
        shownDialogWith(R.id.text)!!.findViewById<View>(R.id.ok).performClick()

        // A rating of 250 on the backend account is above the 200 price, so the next select goes
        // through and finishes the screen.
        account("hatty").addProperty("rating", 250)
        select.performClick()
        waitFor { accessories.isFinishing }
        // The purchase is checked on the backend from three sides: the worn list, the antiKarma
        // field and a Purchases row for acc_h1.
        assertEquals("[\"h1\"]", account("hatty")["accessories"].toString())
        assertEquals(200, account("hatty")["antiKarma"].asInt)
        assertTrue(AppRun.backend.objects("Purchases").any { it["product"].asString == "acc_h1" })

        // Opened again, the hat worn is free: choosing it again saves it without a charge.
        val again = openSetting(main, "accesories") as Accesories
        waitFor { again.findViewById<TextView>(R.id.price_value).text.isNotEmpty() }
        assertEquals("0" + getString(R.string.KARMASIGN), again.findViewById<TextView>(R.id.price_value).text.toString())
        again.findViewById<View>(R.id.select_button).performClick()
        waitFor { again.isFinishing }
        assertTrue(again.isFinishing)
        // antiKarma is still 200, so choosing the worn hat again charged nothing.
        assertEquals(200, account("hatty")["antiKarma"].asInt)

        // The chat opens after the purchase, which shows the session survived it.
        val chat = openChat(main, "Hatters")
        settle { shownTexts(chat).isNotEmpty() }
        assertEquals(listOf("new hat soon"), shownTexts(chat))
        assertFalse(chat.isFinishing)
    }
}
