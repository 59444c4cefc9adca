/*
 * After eve signs in, the test waits until an "_Installation" record and a "Devices" record both
 * point to her user. It then checks their fields: group pushes off, device type "android", the app
 * package, and one recorded IP.
 */
package chat.anti.helpers

import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A login links this device's push installation to the user and records the device. */
class DeviceRegistrationTest : AppTest() {

    /**
     * Returns the first record of the class whose "user" object has that objectId. Records without
     * a "user" field are skipped, and null means none was found.
     */
    private fun of(userId: String, className: String): JsonObject? = AppRun.backend.objects(className)
        .firstOrNull { it.has("user") && it.getAsJsonObject("user").get("objectId").asString == userId }

    @Test
    fun aLoginSavesTheInstallationAndTheDevice() {
        signIn("eve")
        val eve = AppRun.backend.userNamed("eve")!!.get("objectId").asString
        waitFor { of(eve, "_Installation") != null && of(eve, "Devices") != null }

        val installation = of(eve, "_Installation")
        assertNotNull(installation)
        // A new installation starts with group pushes turned off.
        assertFalse(installation!!.get("groupPushes").asBoolean)
        assertEquals("android", installation.get("deviceType").asString)

        val device = of(eve, "Devices")
        assertNotNull(device)
        assertEquals("com.antiland", device!!.get("package").asString)
        // Exactly one IP address is stored for the device.
        assertTrue(device.getAsJsonArray("ips").size() == 1)
    }
}
