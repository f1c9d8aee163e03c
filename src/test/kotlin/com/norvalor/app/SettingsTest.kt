/*
 * Drives the settings screen: the profile header and business rows, the sound switch, the app PIN
 * and pay lock, fingerprint, and both logouts. Each test creates a shop and opens the screen
 * through open, which waits for the profile to load. It then checks both the Session values on the
 * device and the profile or token state on the backend. The pay-lock test also builds an entry
 * screen, showing that a set PIN guards saving an entry.
 */
package com.norvalor.app

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun open(): AppSettingsActivity {
        val a = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        // The shop name is filled by a background profile load, so the screen is ready only once
        // it is non-empty.
        waitFor("profile") { a.findViewById<TextView>(R.id.tvShop).text.isNotEmpty() }
        return a
    }

    /**
     * Business rows are addressed by position in grpBusiness: 0 returns a result, 1 opens UPI
     * setup, 2 carries the mobile, 3 opens backup.
     */
    private fun row(a: Activity, i: Int) = a.findViewById<LinearLayout>(R.id.grpBusiness).getChildAt(i)
    private fun profile(t: String) = Api.profile(t).getJSONObject("profile")

    @Test fun profileAndRowsOpenTheirScreens() {
        val mobile = randomMobile()
        val t = newShop(mobile, "Gupta Kirana")
        Api.saveProfile(t, mapOf("upi_id" to "gupta@upi"))
        val a = open()
        assertEquals("Gupta Kirana", a.findViewById<TextView>(R.id.tvShop).text.toString())
        assertEquals("+91 $mobile", a.findViewById<TextView>(R.id.tvMobile).text.toString())

        row(a, 0).performClick()
        // The name is changed on the server while row 0's screen is open; answering RESULT_OK must
        // make settings reload and show the new name.
        Api.saveProfile(t, mapOf("shop_name" to "Gupta Mart"))
        answer(a, null, Activity.RESULT_OK)
        waitFor("reloaded") { a.findViewById<TextView>(R.id.tvShop).text.toString() == "Gupta Mart" }
        row(a, 1).performClick()
        val upi = shadowOf(a).nextStartedActivity
        assertEquals(UpiSetupActivity::class.java.name, upi.component!!.className)
        // Both extras come from the reloaded profile, so the shop is already the new name.
        assertEquals("gupta@upi", upi.getStringExtra("upi")); assertEquals("Gupta Mart", upi.getStringExtra("shop"))
        row(a, 2).performClick()
        assertEquals(mobile, shadowOf(a).nextStartedActivity.getStringExtra("mobile"))
        row(a, 3).performClick()
        assertEquals(BackupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        a.findViewById<ImageView>(R.id.ivShop).performClick()
        answer(a, Intent().setData(imageUri()))
        // The picked image is uploaded, and the profile's stored path lands under uploads/shops/.
        waitFor("shop photo") { profile(t).optString("profile_image").startsWith("uploads/shops/") }
    }

    @Test fun soundSwitchReachesSessionAndServer() {
        val t = newShop()
        val a = open()
        val sw = a.findViewById<Switch>(R.id.swSound)
        assertTrue(sw.isChecked)
        // Turning sound off writes Session at once and the server in the background; the next
        // entry's response then reports sound as false.
        sw.isChecked = false
        assertFalse(Session.getSoundOn(a))
        waitFor("saved") { profile(t).optInt("sound_enabled") == 0 }
        assertFalse(addEntry(t, addCustomer(t, "Asha"), "gave", 5.0).getBoolean("sound"))
    }

    @Test fun pinAndPayLockReachTheEntryGate() {
        val t = newShop()
        val a = open()
        val pay = a.findViewById<Switch>(R.id.swPayPin)
        // With no PIN set, the pay lock is refused with a toast and the switch flips back off.
        pay.isChecked = true
        assertEquals(a.getString(R.string.need_pin_first), latestToast())
        assertFalse(pay.isChecked); assertFalse(Session.getPayLockOn(a))

        a.findViewById<TextView>(R.id.rowChangePin).performClick()
        // A two-digit PIN is rejected and the stored PIN stays empty; the four-digit one is then
        // accepted.
        dialogEdit().setText("12"); positive()
        assertEquals("", Session.getAppPin(a))
        a.findViewById<TextView>(R.id.rowChangePin).performClick()
        dialogEdit().setText("2468"); positive()
        assertEquals(a.getString(R.string.pin_set), latestToast())
        pay.isChecked = true
        assertTrue(Session.getPayLockOn(a))

        val cid = addCustomer(t, "Asha")
        val e = Robolectric.buildActivity(EntryActivity::class.java,
            Intent(ctx, EntryActivity::class.java).putExtra("customer_id", cid)).setup().get()
        val pad = e.findViewById<android.widget.GridLayout>(R.id.keypad)
        // Pressing the pad's first key enters an amount, and confirm then asks for the PIN because
        // the pay lock is on.
        pad.getChildAt(0).performClick()
        e.findViewById<Button>(R.id.btnConfirm).performClick()
        // Typing the full PIN is enough to pass the gate; no button is pressed before the entry
        // saves and the screen finishes.
        dialogEdit().setText("2468")
        waitFor("saved through the gate") { e.isFinishing }

        // with a PIN, the row asks it and removes it
        a.findViewById<TextView>(R.id.rowChangePin).performClick()
        // With a PIN set, the same row asks for it and removes it as soon as the right PIN is
        // typed, again with no button press.
        dialogEdit().setText("2468")
        assertEquals("", Session.getAppPin(a))
        assertEquals(a.getString(R.string.pin_removed), latestToast())
    }

    @Test fun fingerprintTurnsOnOnlyWhereTheDeviceCanAuthenticate() {
        newShop()
        val a = open()
        // The shadow of the platform biometric service decides whether the device can
        // authenticate.
        val device = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            a.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        val bio = a.findViewById<Switch>(R.id.swBio)
        // When it cannot, turning fingerprint on shows a toast, and both the switch and Session
        // stay off.
        device.setCanAuthenticate(false)
        bio.isChecked = true
        assertEquals(a.getString(R.string.no_fingerprint), latestToast())
        assertFalse(bio.isChecked); assertFalse(Session.getBioOn(a))
        device.setCanAuthenticate(true)
        bio.isChecked = true
        assertTrue(Session.getBioOn(a))
    }

    @Test fun logoutEndsTheTokenAndLogoutAllEndsEverySession() {
        val mobile = randomMobile()
        val t = newShop(mobile)
        val a = open()
        a.findViewById<TextView>(R.id.rowLogout).performClick()
        waitFor("login") { shadowOf(a).peekNextStartedActivity() != null }
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Logout clears the task, drops the session token, and the server then rejects the old
        // token as unauthorized.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(Session.getToken(a))
        assertEquals("unauthorized", Api.customers(t).optString("error"))

        // Two OTP logins on the same mobile give two live tokens; logging out everywhere from one
        // must end the other too.
        val t1 = Api.verifyOtp(mobile, Api.sendOtp(mobile).getString("dev_otp")).getString("token")
        val t2 = Api.verifyOtp(mobile, Api.sendOtp(mobile).getString("dev_otp")).getString("token")
        Session.setToken(ctx, t1)
        val b = open()
        b.findViewById<TextView>(R.id.rowLogoutAll).performClick()
        positive()
        waitFor("login") { shadowOf(b).peekNextStartedActivity() != null }
        assertFalse(Api.customers(t2).optBoolean("ok"))
    }
}
