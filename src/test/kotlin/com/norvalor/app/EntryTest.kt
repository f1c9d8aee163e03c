package com.norvalor.app

import android.app.DatePickerDialog
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EntryTest {

    private fun open(cid: Int, type: String = "gave") = Robolectric.buildActivity(EntryActivity::class.java,
        Intent(ctx, EntryActivity::class.java).putExtra("customer_id", cid).putExtra("type", type)
            .putExtra("name", "Asha").putExtra("balance", -250.6)).setup().get()

    private fun keys(a: EntryActivity, vararg ks: String) {
        val pad = a.findViewById<GridLayout>(R.id.keypad)
        for (k in ks) (0 until pad.childCount).map { pad.getChildAt(it) as TextView }.first { it.text == k }.performClick()
    }

    private fun amount(a: EntryActivity) = a.findViewById<TextView>(R.id.tvAmount).text.toString()
    private fun save(a: EntryActivity) = a.findViewById<Button>(R.id.btnConfirm).performClick()
    private fun txns(t: String, cid: Int) = Api.transactions(t, cid).getJSONArray("transactions")

    @Test fun keypadEvaluatesLeftToRightWithoutPrecedence() {
        val a = open(1)
        keys(a, "+", "1", "2", "+", "+", "3", "×", "2")
        assertEquals("₹30", amount(a))
        assertEquals("12+3×2", a.findViewById<TextView>(R.id.tvExpr).text.toString())
        keys(a, "−", "1", ".", "5", ".", "=")
        assertEquals("₹28.5", amount(a))
        keys(a, "⌫", "⌫", "⌫")
        assertEquals("₹2", amount(a))
        assertEquals("₹251 Advance", a.findViewById<TextView>(R.id.tvDue).text.toString())
    }

    @Test fun savesTheEntryOnThePickedDateWithNoteAndBills() {
        val t = newShop()
        val cid = addCustomer(t, "Asha")
        val a = open(cid, "got")
        keys(a, "2", "5", "0")

        a.findViewById<LinearLayout>(R.id.rowDate).performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        dp.updateDate(2026, 0, 15); positive(dp)
        assertEquals("15 Jan 2026", a.findViewById<TextView>(R.id.tvDate).text.toString())

        a.findViewById<TextView>(R.id.btnMic).performClick()
        answer(a, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("two kilo rice")))
        assertEquals("two kilo rice", a.findViewById<EditText>(R.id.etNote).text.toString())

        a.findViewById<LinearLayout>(R.id.rowBills).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        answer(a, Intent().setData(imageUri()))
        assertEquals(1, a.findViewById<LinearLayout>(R.id.thumbsRow).childCount)
        assertTrue(Api.customers(t).getJSONArray("customers").getJSONObject(0).getDouble("balance") == 0.0)

        save(a)
        waitFor("saved") { a.isFinishing }
        assertEquals(a.getString(R.string.entry_added), latestToast())
        waitFor("bill uploaded") { !txns(t, cid).getJSONObject(0).isNull("bill_image") }
        val e = txns(t, cid).getJSONObject(0)
        assertEquals("got", e.getString("type")); assertEquals(250.0, e.getDouble("amount"), 0.0)
        assertEquals("2026-01-15", e.getString("txn_date")); assertEquals("two kilo rice", e.getString("note"))
        assertTrue(e.getString("bill_image").startsWith("uploads/bills/"))
    }

    /** A device locale with its own digits and decimal sign: the amount and date still go out in ASCII. */
    @Config(qualifiers = "ar")
    @Test fun nativeDigitLocaleSavesAsciiAmountAndDate() {
        val t = newShop()
        val cid = addCustomer(t, "Asha")
        val a = open(cid)
        keys(a, "2", ".", "5", "×", "3", "=")
        a.findViewById<LinearLayout>(R.id.rowDate).performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        dp.updateDate(2026, 0, 15); positive(dp)
        save(a)
        waitFor("saved") { a.isFinishing }
        val e = txns(t, cid).getJSONObject(0)
        assertEquals(7.5, e.getDouble("amount"), 0.0); assertEquals("2026-01-15", e.getString("txn_date"))
    }

    @Test fun noAmountIsRefused() {
        newShop()
        val a = open(1)
        save(a)
        assertEquals(a.getString(R.string.enter_amount), latestToast())
        assertFalse(a.isFinishing)
    }

    @Test fun payLockWaitsForThePin() {
        val t = newShop()
        val cid = addCustomer(t, "Asha")
        Session.run { ctx.appPin = "4321"; ctx.payLockOn = true }
        val a = open(cid)
        keys(a, "9", "9")
        save(a)
        val pin = dialogEdit()
        pin.setText("1111")
        assertEquals(a.getString(R.string.wrong_pin), latestToast())
        settle()
        assertEquals(0, txns(t, cid).length())
        pin.setText("4321")
        waitFor("saved") { a.isFinishing }
        assertEquals(99.0, txns(t, cid).getJSONObject(0).getDouble("amount"), 0.0)
    }

    @Test fun fingerprintPromptsUsePinButtonOpensThePin() {
        val t = newShop()
        val cid = addCustomer(t, "Asha")
        Session.run { ctx.appPin = "4321"; ctx.payLockOn = true; ctx.bioOn = true }
        org.robolectric.shadow.api.Shadow.extract<ShadowBiometricManager>(
            ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        val a = open(cid)
        keys(a, "4", "0")
        save(a)
        waitFor("fingerprint prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Use PIN")
        waitFor("pin dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        dialogEdit().setText("4321")
        waitFor("saved") { a.isFinishing }
        assertEquals(40.0, txns(t, cid).getJSONObject(0).getDouble("amount"), 0.0)
    }
}
