/*
 * Checks that dates travel in Parse's `{"__type":"Date","iso":…}` form, written and read in UTC.
 * The default time zone is moved far from UTC for each test and restored afterwards. An encoder or
 * decoder that used the local zone would therefore be off by hours.
 */
package chat.anti.apiv2.common

import chat.anti.apiv2.dialogues.api.DialogueOptionsDto
import chat.anti.apiv2.dialogues.api.GetMyChatsRequest
import com.google.gson.Gson
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ParseDateTest {
    // 2024-05-02T10:11:12.013Z
    private val date = Date(1714644672013L)
    private val defaultZone = TimeZone.getDefault()

    /**
     * Kolkata is UTC+5:30. A formatter that used the local zone would write 15:41:12.013 instead
     * of 10:11:12.013.
     */
    @Before
    fun farFromUtc() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

    /**
     * The zone is restored because the default is JVM-wide, and later tests would otherwise
     * inherit it.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    @Test
    fun requestCarriesTheDateAsParseEncodesItInUtc() {
        // The formatted date goes into the request's `since` field and must serialize as the Parse
        // date object.
        val json = Gson().toJson(GetMyChatsRequest(ParseDate.formatDate(date), "android/x/1.0", "x"))
        assertTrue(json, json.contains("\"since\":{\"__type\":\"Date\",\"iso\":\"2024-05-02T10:11:12.013Z\"}"))
    }

    @Test
    fun answerDateReadsBackToTheSameInstant() {
        val dto = Gson().fromJson(
            "{\"historySince\":{\"__type\":\"Date\",\"iso\":\"2024-05-02T10:11:12.013Z\"},\"historyLength\":5}",
            DialogueOptionsDto::class.java
        )
        // `toDate` has to give the same milliseconds, 1714644672013, whatever the local zone is.
        assertEquals(date, dto.historySince!!.toDate())
    }
}
