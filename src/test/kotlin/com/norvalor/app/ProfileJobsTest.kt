/*
 * Covers the profile jobs: picking a shop category, setting a UPI ID from an image, by hand or
 * with the scanner, and changing the mobile number. Each test creates a shop, acts on one screen,
 * then reads the profile back through Api.profile with the shop's token. A check therefore passes
 * only once the server holds the value. Picker and scanner replies go through answer, which
 * answers the latest activity started for a result, so each option must be clicked before its
 * answer.
 */
package com.norvalor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.qrPng

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {

    /**
     * Fetches the profile object as the backend now holds it for this token.
     */
    private fun profile(t: String) = Api.profile(t).getJSONObject("profile")

    @Test fun categorySavesToTheProfileAndReturnsOk() {
        val t = newShop()
        val a = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val grid = a.findViewById<LinearLayout>(R.id.gridContainer)
        // popular: header, then rows of four; the fifth popular category is the second row's first
        val kirana = (grid.getChildAt(2) as LinearLayout).getChildAt(0)
        assertEquals(a.getString(R.string.cat_kirana), kirana.findViewById<TextView>(R.id.tvLabel).text.toString())
        kirana.performClick()
        // The save runs in the background, and the screen finishes with RESULT_OK once the
        // category is stored.
        waitFor("saved") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Kirana", profile(t).getString("category"))
    }

    /** A PNG of a QR code holding text, as a picked image file. */
    private fun qrImage(text: String) =
        android.net.Uri.fromFile(File(ctx.cacheDir, "qr.png").also { it.writeBytes(qrPng(text, 300)) })

    /**
     * Builds the UPI setup screen with the shop name passed as "shop".
     */
    private fun upi() = Robolectric.buildActivity(UpiSetupActivity::class.java,
        Intent(ctx, UpiSetupActivity::class.java).putExtra("shop", "Gupta Kirana")).setup().get()

    /**
     * Native graphics mode lets the screen decode a real PNG and read the QR code in it.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun upiQrImageIsDecodedSavedShownAndShared() {
        val t = newShop()
        val a = upi()
        a.findViewById<LinearLayout>(R.id.optUpload).performClick()
        answer(a, Intent().setData(qrImage("https://example.com/not-upi")))
        waitFor("refused") { latestToast() == "This is not a UPI QR" }

        a.findViewById<LinearLayout>(R.id.optUpload).performClick()
        answer(a, Intent().setData(qrImage("upi://pay?pa=gupta@okbank&pn=Gupta%20Kirana&cu=INR")))
        waitFor("confirm") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.startsWith("UPI ID: gupta@okbank") } == true }
        // The first positive press saves the ID; the dialog that follows shows the QR image, whose
        // bitmap loads in the background.
        positive()
        waitFor("saved") { profile(t).optString("upi_id") == "gupta@okbank" }
        val iv = dialogView() as ImageView
        waitFor("qr image") { iv.drawable is BitmapDrawable }
        // The second press shares; the shared URI carries the payee name form-encoded, so the %20
        // from the picked code comes out as +.
        positive()
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Pay Gupta Kirana via UPI: upi://pay?pa=gupta@okbank&pn=Gupta+Kirana&cu=INR", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun upiIdTypedByHandIsSaved() {
        val t = newShop()
        val a = upi()
        a.findViewById<LinearLayout>(R.id.optManual).performClick()
        // The manual dialog's view is a LinearLayout whose first child is the ID field.
        val box = dialogView() as LinearLayout
        (box.getChildAt(0) as EditText).setText("shop@upi")
        positive()
        waitFor("saved") { profile(t).optString("upi_id") == "shop@upi" }
    }

    @Test fun scanLaunchesTheScannerAndItsResultIsConfirmed() {
        newShop()
        val a = upi()
        // With camera permission granted up front, the scan option starts the scanner's capture
        // activity for a result.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        a.findViewById<LinearLayout>(R.id.optScan).performClick()
        val scan = shadowOf(a).peekNextStartedActivityForResult()
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component!!.className)
        // The scanner returns its text under SCAN_RESULT; a Wi-Fi payload gets the same refusal
        // toast as the bad image.
        answer(a, Intent().putExtra("SCAN_RESULT", "WIFI:S:Home;T:WPA;P:secret;;"))
        assertEquals("This is not a UPI QR", latestToast())
        a.findViewById<LinearLayout>(R.id.optScan).performClick()
        answer(a, Intent().putExtra("SCAN_RESULT", "upi://pay?pa=scan@upi"))
        // This code carries only pa, yet the dialog names the shop, matching the "shop" extra the
        // screen was given.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            .startsWith("UPI ID: scan@upi\nName: Gupta Kirana"))
    }

    @Test fun changeNumberSendsThenVerifiesTheNewMobile() {
        val old = randomMobile()
        val t = newShop(old)
        val new = randomMobile()
        val a = Robolectric.buildActivity(ChangeNumberActivity::class.java,
            Intent(ctx, ChangeNumberActivity::class.java).putExtra("mobile", old)).setup().get()
        // The old number shows with a +91 prefix under its heading.
        assertEquals("Old Number\n+91 $old", a.findViewById<TextView>(R.id.tvOld).text.toString())
        a.findViewById<EditText>(R.id.etNew).setText(new)
        // The same button first sends a code to the new number; the dev label here uses the prefix
        // "Dev OTP: ".
        a.findViewById<Button>(R.id.btnVerify).performClick()
        val dev = a.findViewById<TextView>(R.id.tvDevOtp)
        waitFor("otp") { dev.text.startsWith("Dev OTP: ") }
        val otp = dev.text.removePrefix("Dev OTP: ").toString()
        val etOtp = a.findViewById<EditText>(R.id.etOtp)
        // Types a code that always differs from the real one, so the refusal is certain and the
        // screen must stay open.
        etOtp.setText(if (otp == "000000") "111111" else "000000")
        a.findViewById<Button>(R.id.btnVerify).performClick()
        waitFor("refused") { latestToast() == "invalid_otp" }
        assertFalse(a.isFinishing)
        etOtp.setText(otp)
        a.findViewById<Button>(R.id.btnVerify).performClick()
        waitFor("done") { a.isFinishing }
        assertEquals(new, profile(t).getString("mobile"))
        // After the move, the new number verifies as "login", so the account now answers to it.
        assertEquals("login", Api.verifyOtp(new, Api.sendOtp(new).getString("dev_otp")).getString("status"))
        assertNotNull(Api.verifyOtp(old, Api.sendOtp(old).getString("dev_otp")).optString("reg_token"))
    }
}
