/*
 * Walks the OTP login screen and the register screen against the test backend, reading each
 * one-time code from the dev label the screen shows. sendAndVerify types a mobile, sends it, waits
 * for the code and types it back, optionally altered, so one helper serves both the right-code and
 * wrong-code cases. The register test then clears the session and reuses the same mobile, which
 * must lead straight to the ledger rather than to registration.
 */
package com.norvalor.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Points the API at the shared test backend before any screen is built.
     */
    @Before fun setUp() { TestBackend.use() }

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * otp maps the dev code to what gets typed; the default types it unchanged.
     */
    private fun sendAndVerify(a: LoginActivity, mobile: String, otp: (String) -> String = { it }) {
        a.findViewById<EditText>(R.id.etMobile).setText(mobile)
        a.findViewById<Button>(R.id.btnSend).performClick()
        val dev = a.findViewById<TextView>(R.id.tvDevOtp)
        waitFor("dev otp") { dev.visibility == View.VISIBLE }
        // The label reads "DEV OTP: " followed by the code, so the prefix is cut off before the
        // code is typed.
        a.findViewById<EditText>(R.id.etOtp).setText(otp(dev.text.toString().removePrefix("DEV OTP: ")))
        a.findViewById<Button>(R.id.btnVerify).performClick()
    }

    @Test fun nineDigitMobileIsRefused() {
        val a = login()
        a.findViewById<EditText>(R.id.etMobile).setText("987654321")
        a.findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(a.getString(R.string.invalid_mobile), a.findViewById<EditText>(R.id.etMobile).error.toString())
        // Send stays visible because the screen never moved on to the OTP step.
        assertEquals(View.VISIBLE, a.findViewById<Button>(R.id.btnSend).visibility)
    }

    @Test fun newMobileRegistersThenLogsInStraightToTheLedger() {
        val mobile = randomMobile()
        val a = login()
        sendAndVerify(a, mobile)
        waitFor("register screen") { shadowOf(a).peekNextStartedActivity() != null }
        val toRegister = shadowOf(a).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, toRegister.component!!.className)

        val reg = Robolectric.buildActivity(RegisterActivity::class.java, toRegister).setup().get()
        reg.findViewById<Button>(R.id.btnCreate).performClick()
        // Creating without an owner name sets the field error and starts nothing.
        assertEquals(reg.getString(R.string.owner_name), reg.findViewById<EditText>(R.id.etOwner).error.toString())
        reg.findViewById<EditText>(R.id.etOwner).setText("Ravi")
        reg.findViewById<EditText>(R.id.etShop).setText("Ravi General Store")
        reg.findViewById<Button>(R.id.btnCreate).performClick()
        waitFor("ledger") { shadowOf(reg).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(reg).nextStartedActivity.component!!.className)
        assertEquals("Ravi General Store", Session.shopName(reg))
        assertNotNull(Session.getToken(reg))

        // The same mobile later: verify says "login" and the ledger opens
        Session.clear(reg)
        val again = login()
        sendAndVerify(again, mobile)
        waitFor("ledger") { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals(mobile, Session.mobile(again))
    }

    @Test fun wrongOtpShowsInvalidOtpAndResendWorks() {
        val a = login()
        // The lambda always types a code other than the real one: 000000 becomes 111111 and
        // anything else becomes 000000.
        sendAndVerify(a, randomMobile()) { if (it == "000000") "111111" else "000000" }
        waitFor("toast") { latestToast() == a.getString(R.string.invalid_otp) }
        assertEquals(null, shadowOf(a).peekNextStartedActivity())
        val dev = a.findViewById<TextView>(R.id.tvDevOtp)
        // Blanking the label first makes the next wait prove that a fresh code arrived after
        // resend, rather than matching the old one.
        dev.text = ""
        a.findViewById<TextView>(R.id.btnResend).performClick()
        waitFor("new otp") { dev.text.startsWith("DEV OTP: ") }
    }
}
