package com.norvalor.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CustomerTest {

    private fun open(cid: Int): CustomerActivity {
        val a = Robolectric.buildActivity(CustomerActivity::class.java,
            Intent(ctx, CustomerActivity::class.java).putExtra("customer_id", cid)).setup().get()
        waitFor("customer") { a.findViewById<TextView>(R.id.tvCustName).text.isNotEmpty() }
        return a
    }

    private fun pill(a: CustomerActivity) = a.findViewById<TextView>(R.id.tvBalancePill)

    private fun more(a: CustomerActivity, item: Int) {
        a.findViewById<TextView>(R.id.btnMore).performClick()
        val grid = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as GridLayout
        grid.getChildAt(item).performClick()
    }

    @Test fun entriesShowInLedgerOrderWithDatePillsAndRunningBalance() {
        val t = newShop()
        val cid = addCustomer(t, "Asha", "9811111111")
        addEntry(t, cid, "gave", 500.0, "2026-03-01", "rice")
        addEntry(t, cid, "got", 200.0, "2026-03-01")
        addEntry(t, cid, "gave", 100.0, "2026-03-05")
        val a = open(cid)
        val rv = a.findViewById<RecyclerView>(R.id.rvTxns)
        waitFor("rows") { rv.childCount == 3 }
        val rows = (0..2).map { rv.getChildAt(it) }
        assertEquals(listOf("₹500 Due", "₹300 Due", "₹400 Due"), rows.map { it.findViewById<TextView>(R.id.tvRunBal).text.toString() })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<TextView>(R.id.tvDatePill).visibility })
        assertEquals("rice", rows[0].findViewById<TextView>(R.id.tvNote).text.toString())
        assertEquals("₹400 ›", pill(a).text.toString())
        assertEquals(0xFFDC2626.toInt(), pill(a).currentTextColor)

        // the pill shares the statement
        pill(a).performClick()
        val text = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("2026-03-01  Given  ₹500  (rice)") && text.contains("Balance: ₹400 Due"))

        // tapping an entry opens its detail
        rows[0].performClick()
        assertEquals(TxnDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun balancePillShowsAdvanceAndSettled() {
        val t = newShop()
        val adv = addCustomer(t, "Adv"); addEntry(t, adv, "got", 250.0)
        val a = open(adv)
        waitFor("pill") { pill(a).text.isNotEmpty() }
        assertEquals("₹250 ›", pill(a).text.toString())
        assertEquals("Balance Advance", a.findViewById<TextView>(R.id.tvBalLabel).text.toString())
        val s = open(addCustomer(t, "Zero"))
        waitFor("pill") { pill(s).text.isNotEmpty() }
        assertEquals(s.getString(R.string.settled), pill(s).text.toString())
        assertEquals(View.VISIBLE, s.findViewById<TextView>(R.id.tvEmpty).visibility)
    }

    @Test fun profileDialogSavesAndPhotoUploads() {
        val t = newShop()
        val cid = addCustomer(t, "Asha")
        val a = open(cid)
        a.findViewById<TextView>(R.id.tvViewProfile).performClick()
        val box = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        (box.getChildAt(2) as EditText).setText("Asha Devi")
        (box.getChildAt(3) as EditText).setText("9822222222")
        (box.getChildAt(4) as EditText).setText("Main Bazar")
        positive()
        waitFor("saved") { a.findViewById<TextView>(R.id.tvCustName).text.toString() == "Asha Devi" }
        val c = Api.transactions(t, cid).getJSONObject("customer")
        assertEquals("9822222222", c.getString("mobile")); assertEquals("Main Bazar", c.getString("address"))

        a.findViewById<View>(R.id.ivAvatar).performClick()
        answer(a, Intent().setData(imageUri()))
        waitFor("photo") { a.findViewById<TextView>(R.id.tvAvatar).visibility == View.GONE }
        assertTrue(Api.transactions(t, cid).getJSONObject("customer").getString("profile_image").startsWith("uploads/"))
    }

    @Test fun defaulterMarkTogglesWithBadge() {
        val t = newShop()
        val cid = addCustomer(t, "Asha", "9833333333")
        val a = open(cid)
        val badge = a.findViewById<TextView>(R.id.tvDefBadge)
        more(a, 1)
        waitFor("badge") { badge.visibility == View.VISIBLE }
        assertEquals("⚠ Defaulter", badge.text.toString())
        more(a, 1)
        waitFor("no badge") { badge.visibility == View.GONE }

        // a customer without a mobile can't be marked
        val b = open(addCustomer(t, "NoMob"))
        more(b, 1)
        assertEquals(b.getString(R.string.no_mobile), latestToast())
    }

    @Test fun discountIsAGotEntryUpToTheDue() {
        val t = newShop()
        val cid = addCustomer(t, "Asha"); addEntry(t, cid, "gave", 500.0)
        val a = open(cid)
        waitFor("due") { pill(a).text.toString() == "₹500 ›" }
        more(a, 3); dialogEdit().setText("600"); positive()
        assertEquals("Invalid amount", latestToast())
        more(a, 3); dialogEdit().setText("200"); positive()
        waitFor("discount") { pill(a).text.toString() == "₹300 ›" }
        val last = Api.transactions(t, cid).getJSONArray("transactions").getJSONObject(0)
        assertEquals("got", last.getString("type")); assertEquals("Discount", last.getString("note"))

        val settled = open(addCustomer(t, "Zero"))
        more(settled, 3)
        assertEquals("No due amount", latestToast())
    }

    @Test fun callRemindersAndSmsOpenTheirIntents() {
        val t = newShop(shopName = "Gupta Kirana")
        val cid = addCustomer(t, "Asha", "9844444444"); addEntry(t, cid, "gave", 75.0)
        val a = open(cid)
        waitFor("due") { pill(a).text.toString() == "₹75 ›" }
        a.findViewById<TextView>(R.id.btnCall).performClick()
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action); assertEquals("tel:9844444444", call.dataString)
        a.findViewById<TextView>(R.id.btnRemind).performClick()
        val wa = shadowOf(a).nextStartedActivity
        assertTrue(wa.dataString!!.startsWith("https://wa.me/919844444444?text="))
        assertTrue(wa.data!!.getQueryParameter("text")!!.contains("₹75 due hai (Gupta Kirana)"))
        more(a, 6)
        val sms = shadowOf(a).nextStartedActivity
        assertEquals("sms:9844444444", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("₹75 due"))
        a.findViewById<TextView>(R.id.btnStatement).performClick()
        assertEquals(StatementActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<TextView>(R.id.btnGave).performClick()
        val entry = shadowOf(a).nextStartedActivity
        assertEquals("gave", entry.getStringExtra("type")); assertEquals(75.0, entry.getDoubleExtra("balance", 0.0), 0.0)
    }

    @Test fun deleteRemovesTheCustomer() {
        val t = newShop()
        val cid = addCustomer(t, "Gone")
        val a = open(cid)
        more(a, 0); positive()
        waitFor("closed") { a.isFinishing }
        assertFalse(Api.transactions(t, cid).optBoolean("ok"))
    }
}
