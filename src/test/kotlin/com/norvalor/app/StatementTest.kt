/*
 * Checks the customer statement's filters, totals, date range, text share and PDF download against
 * a fixed set of entries. open creates five entries: two in January 2020, one on the first of last
 * month and two on the first of this month, so each filter selects a known subset. The range
 * filter shows two date dialogs in turn, start then end, and the totals change once the second is
 * confirmed.
 */
package com.norvalor.app

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PdfDocumentStandIn
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StatementTest {

    /**
     * Gives the first day of the month monthsBack months ago, as yyyy-MM-dd in the US locale, the
     * form the entry API takes.
     */
    private fun day(monthsBack: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -monthsBack) }
        .let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) }

    private fun open(): StatementActivity {
        val t = newShop(shopName = "Gupta Kirana")
        val cid = addCustomer(t, "Asha")
        addEntry(t, cid, "gave", 1000.0, "2020-01-10")
        addEntry(t, cid, "got", 400.0, "2020-01-20")
        addEntry(t, cid, "gave", 300.0, day(1))
        addEntry(t, cid, "gave", 50.0, day(0))
        addEntry(t, cid, "got", 20.0, day(0))
        val a = Robolectric.buildActivity(StatementActivity::class.java,
            Intent(ctx, StatementActivity::class.java).putExtra("customer_id", cid).putExtra("name", "Asha")).setup().get()
        // The subtitle is filled once the background load finishes.
        waitFor("loaded") { text(a, R.id.tvSub).isNotEmpty() }
        return a
    }

    private fun text(a: StatementActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Returns the payment header, the credit header and the big balance, in that order.
     */
    private fun totals(a: StatementActivity) = listOf(text(a, R.id.tvPayHdr), text(a, R.id.tvCreditHdr), text(a, R.id.tvBig))

    @Test fun filtersAndTotals() {
        val a = open()
        // Over all entries, payments are 400 + 20 = ₹420 in two and credits are 1000 + 300 + 50 =
        // ₹1,350 in three, leaving 1,350 − 420 = ₹930.
        assertEquals(listOf("Payment (2)\n₹420", "Credit (3)\n₹1,350", "₹930"), totals(a))
        assertEquals("Current Balance ₹930", text(a, R.id.tvSub))
        a.findViewById<TextView>(R.id.fMonth).performClick()
        // This month keeps only the 50 credit and the 20 payment, a balance of ₹30; last month
        // keeps only the 300 credit.
        assertEquals(listOf("Payment (1)\n₹20", "Credit (1)\n₹50", "₹30"), totals(a))
        a.findViewById<TextView>(R.id.fLast).performClick()
        assertEquals(listOf("Payment (0)\n₹0", "Credit (1)\n₹300", "₹300"), totals(a))

        a.findViewById<TextView>(R.id.fRange).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { it.updateDate(2020, 0, 10); positive(it) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { it.updateDate(2020, 0, 19); positive(it) }
        // From 10 to 19 January 2020, only the 1,000 credit on the 10th falls inside, so the start
        // day counts and the 400 payment on the 20th is left out.
        assertEquals(listOf("Payment (0)\n₹0", "Credit (1)\n₹1,000", "₹1,000"), totals(a))
        val rv = a.findViewById<RecyclerView>(R.id.rvStmt)
        waitFor("row") { rv.childCount == 1 }
        // The row splits its date into the day number and an upper-case month.
        assertEquals("10", rv.getChildAt(0).findViewById<TextView>(R.id.tvDay).text.toString())
        assertEquals("JAN", rv.getChildAt(0).findViewById<TextView>(R.id.tvMon).text.toString())

        a.findViewById<TextView>(R.id.fOverall).performClick()
        assertEquals("₹930", text(a, R.id.tvBig))
    }

    /** A device locale with its own digits: the range still compares with the ASCII entry dates. */
    @Config(qualifiers = "ar")
    @Test fun rangeUnderANativeDigitLocale() {
        val a = open()
        a.findViewById<TextView>(R.id.fRange).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { it.updateDate(2020, 0, 10); positive(it) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { it.updateDate(2020, 0, 19); positive(it) }
        // With the device language set to Arabic, the same picks must still select the 1,000
        // credit alone.
        assertEquals("₹1,000", text(a, R.id.tvBig))
    }

    @Config(shadows = [PdfDocumentStandIn::class])
    @Test fun sharesTextAndPdf() {
        // Clears FileProvider's cached roots so the provider URI resolves against this test's
        // cache folder.
        forgetFileProviderRoots()
        val a = open()
        a.findViewById<TextView>(R.id.btnShare).performClick()
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val body = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text opens with a title naming the customer and shop, lists each entry by
        // date and type, and ends with the balance marked Due.
        assertTrue(body, body.startsWith("📒 Statement — Asha (Gupta Kirana)") && body.contains("2020-01-10  Credit   ₹1,000"))
        assertTrue(body.contains("Balance: ₹930 Due"))

        a.findViewById<TextView>(R.id.btnDownload).performClick()
        val started = shadowOf(a).nextStartedActivity
        // If nothing was started, the PDF step failed, and the latest toast is shown in the
        // failure message.
        assertTrue("toast: " + latestToast(), started != null)
        val pdf = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", pdf.type)
        val uri = pdf.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = java.io.File(a.cacheDir, "statement_Asha.pdf")
        assertEquals(androidx.core.content.FileProvider.getUriForFile(a, "com.norvalor.app.provider", file), uri)
        val text = file.readText(Charsets.US_ASCII)
        // The written file must be a one-page PDF whose page is 595 by 842 points.
        assertTrue(text, text.startsWith("%PDF") && text.contains("/Count 1") && text.contains("/MediaBox [0 0 595 842]"))
    }
}
