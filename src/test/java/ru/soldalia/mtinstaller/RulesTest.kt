/*
 * Checks rules that need no screen: parsing ranges, mapping Fuel errors to verification error
 * types, and writing stmobile.conf. The config test builds a VerifiedEmployee directly, has
 * AppInstall write the file into the external files folder and reads its text back, matching the
 * escaped JSON fragments found inside it.
 */
package ru.soldalia.mtinstaller

import android.nfc.FormatException
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Response
import java.io.IOException
import java.net.URL
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.soldalia.mtinstaller.data.AppInstall
import ru.soldalia.mtinstaller.data.UpdateError
import ru.soldalia.mtinstaller.data.model.ULSSettings.ExchangeType
import ru.soldalia.mtinstaller.data.model.VerificationError
import ru.soldalia.mtinstaller.data.model.VerificationError.Type
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee
import ru.soldalia.mtinstaller.utils.toIntRange
import ru.soldalia.mtinstaller.utils.toIntRangeOrNull

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun rangesParseOnlyFromTwoNumbers() {
        // "7..10" parses to 7..10 with both functions.
        assertEquals(7..10, "7..10".toIntRange())
        assertEquals(7..10, "7..10".toIntRangeOrNull())
        // Each of these is rejected: "10" has no "..", "a..9" has a part that is not a number, and
        // "1..2..3" has more than two parts.
        listOf("10", "a..9", "1..2..3").forEach { assertNull(it.toIntRangeOrNull()) }
        // toIntRange fails with FormatException when "..", is missing, but with
        // NumberFormatException for three parts.
        assertTrue(runCatching { "10".toIntRange() }.exceptionOrNull() is FormatException)
        assertTrue(runCatching { "1..2..3".toIntRange() }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun fuelErrorsMapToTheirUlsType() {
        // Wraps the cause in a FuelError whose response has the given status and headers; status
        // -1 stands for no HTTP answer at all.
        fun type(status: Int, cause: Exception, headers: Headers = Headers()) =
            VerificationError.fromFuelError(FuelError.wrap(cause, Response(URL("https://uls.example"), status, headers = headers))).type

        // With status -1 the type comes from the cause: UnknownHostException gives UnknownHost,
        // UpdateError gives NoAvailableUpdate, and any other cause gives Unknown.
        assertEquals(Type.UnknownHost, type(-1, UnknownHostException()))
        assertEquals(Type.NoAvailableUpdate, type(-1, UpdateError()))
        assertEquals(Type.Unknown, type(-1, IOException()))
        // With status 400 the Error-Code header decides: 20004 gives NoLicense, UPD007 gives
        // RouteNotFound, and with no header the type is Unknown.
        assertEquals(Type.NoLicense, type(400, IOException(), Headers().set("Error-Code", "20004")))
        assertEquals(Type.RouteNotFound, type(400, IOException(), Headers().set("Error-Code", "UPD007")))
        assertEquals(Type.Unknown, type(400, IOException()))
        // Status 401 gives Unauthorized whatever the cause.
        assertEquals(Type.Unauthorized, type(401, IOException()))
        // The string "DEXS" parses to ExchangeType.DEX, not DEXS.
        assertEquals(ExchangeType.DEX, ExchangeType.fromString("DEXS"))
    }

    @Test
    fun configNamesTheExchangeServersByType() {
        fun config(type: ExchangeType, servers: List<String>): String {
            AppInstall.createConfigFile(context, VerifiedEmployee("", "", null, "jwt", servers, type, "login", "pw"), null)
            return context.getExternalFilesDir("")!!.resolve("STMobile/stmobile.conf").readText()
        }

        val dexs = config(ExchangeType.DEXS, listOf("mobile.example/mt", "http://backup.example:81"))
        assertTrue(dexs.contains("""\"connType\" : \"conn_dexs\", \"host\" : { \"host\" : \"mobile.example\", \"path\" : \"/mt\", \"port\" : \"-1\", \"scheme\" : \"https\" }"""))
        assertTrue(dexs.contains("""\"additinalHosts\" : [ { \"host\" : \"backup.example\", \"path\" : \"\", \"port\" : \"81\", \"scheme\" : \"http\" } ]"""))
        // The jwt is written as @ByteArray(jwt), and the settings carry the title "Settings from
        // ST ULS".
        assertTrue(dexs.contains("jwt=@ByteArray(jwt)") && dexs.contains("""\"title\" : \"Settings from ST ULS\""""))
        // For Mobicom, an empty server list entry still gives the host exchange-host.example.
        assertTrue(config(ExchangeType.Mobicom, listOf("")).contains("""\"host\" : { \"host\" : \"exchange-host.example\""""))
    }
}
