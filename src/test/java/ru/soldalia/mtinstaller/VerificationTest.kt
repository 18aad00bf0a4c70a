/*
 * Robolectric tests drive the phone-verification screen through its keypad, code dialog and
 * alerts. They check that the request button follows the selected country's digit range and that a
 * confirmed code yields an employee whose token stays out of today's log. They also check that ULS
 * error codes reach the alert text, that unmatched device ABIs give a no-update error, and that
 * the test phone and code give the test build.
 */
package ru.soldalia.mtinstaller

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.soldalia.mtinstaller.ui.verification.VerificationViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerificationTest {

    @Test
    fun keypadTypesThePhoneWithinTheCountrysRange() {
        val activity = openVerification(launch().get())
        val phone = activity.findViewById<EditText>(R.id.editTextPhone)
        val request = activity.findViewById<Button>(R.id.requestButton)
        // Index 3 allows 7 to 11 digits, so six typed digits leave the request button disabled.
        activity.findViewById<Spinner>(R.id.country_code).setSelection(3) // +49, 7..11 digits
        type(activity.window.decorView, "123456")
        assertFalse(request.isEnabled)
        // Seven more digits would make 13, but the field stops at the 11-digit maximum, giving
        // "12345678901".
        type(activity.window.decorView, "7890123")
        assertEquals("12345678901", phone.text.toString())
        assertTrue(request.isEnabled)

        // Switching to +7 (exactly 10 digits) cuts the number to its first ten digits, which is a
        // valid length; one delete leaves nine, which disables the button again.
        activity.findViewById<Spinner>(R.id.country_code).setSelection(0) // +7, 10 digits
        shadowOf(activity.mainLooper).idle()
        assertEquals("1234567890", phone.text.toString())
        assertTrue(request.isEnabled)
        activity.click(R.id.keypadDelete)
        assertEquals("123456789", phone.text.toString())
        assertFalse(request.isEnabled)
    }

    @Test
    fun sentCodeVerifiesTheEmployeeAgainstUls() {
        val activity = openVerification(launch().get())
        type(activity.window.decorView, "9161234567")
        picture(activity.window.decorView, "verification")
        activity.click(R.id.requestButton)
        val dialog = activity.codeDialog().requireView()
        // The toast is the code-sent text followed by "+7 9161234567", the default +7 code and the
        // typed digits separated by a space.
        assertEquals(context.getString(R.string.notify_code_sent) + "+7 9161234567", ShadowToast.getTextOfLatestToast())
        type(dialog, "123456")
        picture(activity.codeDialog().dialog!!.window!!.decorView, "code-dialog")
        assertTrue(dialog.findViewById<Button>(R.id.confirmButton).isEnabled)
        // One delete leaves five digits and disables confirm; the next five deletes empty the
        // dialog before the sent code is entered.
        dialog.findViewById<View>(R.id.keypadDelete).performClick()
        assertFalse(dialog.findViewById<Button>(R.id.confirmButton).isEnabled)
        repeat(5) { dialog.findViewById<View>(R.id.keypadDelete).performClick() }

        activity.confirm(sentCode("79161234567"))
        val employee = activity.employee()
        // Both exchange-server entries must come through, in order.
        assertEquals(listOf("dex1.example:8080", "dex2.example/mt"), employee.exchangeServer)
        assertEquals("ivanov", employee.login)
        assertEquals(context.getString(R.string.title_uls_settings), employee.title)
        assertTrue(employee.appSource.endsWith("/files/stmobile.apk"))
        // The employee's auth token must not appear in today's log.
        assertFalse(todaysLog().contains(employee.authToken))
    }

    @Test
    fun ulsErrorsShowTheirCodeAndAWrongCodeIsCleared() {
        val activity = openVerification(launch().get())
        activity.requestCode("9990000000")
        // An unknown phone number must surface error code 20002 in the alert.
        assertTrue(dialogMessage().contains("20002"))
        ShadowAlertDialog.reset()

        // A wrong code (000000) must show error 10006, reset the first code cell to "-", disable
        // confirm and keep the screen open.
        activity.click(R.id.verifyButton)
        activity.confirm("000000")
        assertTrue(dialogMessage().contains("10006"))
        val dialog = activity.codeDialog().requireView()
        assertEquals("-", dialog.findViewById<TextView>(R.id.codeInput1).text.toString())
        assertFalse(dialog.findViewById<Button>(R.id.confirmButton).isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aDeviceWithNoBuildForItsOsGetsNoAvailableUpdate() {
        // The device reports only x86 and mips ABIs before launch, and the test expects the
        // no-available-update error after confirmation.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86", "mips"))
        val activity = openVerification(launch().get())
        activity.requestCode("9161234567")
        activity.codeDialog()
        activity.confirm(sentCode("79161234567"))
        assertTrue(dialogMessage().contains(
            context.getString(R.string.error_no_available_update)))
    }

    @Test
    fun testPhoneAndCodeGiveTheTestEmployee() {
        val activity = openVerification(launch().get())
        // The test phone number is typed without its first character.
        activity.requestCode(VerificationViewModel.TEST_PHONE_NUMBER.drop(1))
        activity.confirm(VerificationViewModel.TEST_VERIFICATION_CODE)
        val employee = activity.employee()
        assertEquals(VerificationViewModel.TEST_MT_APK_URL, employee.appSource)
        assertEquals(VerificationViewModel.TEST_MT_VERSION, employee.appVersion)
    }
}
