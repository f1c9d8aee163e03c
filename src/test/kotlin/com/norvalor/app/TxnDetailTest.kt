/*
 * Robolectric tests of TxnDetailActivity that run against the backend. open() creates a shop, a
 * customer and one "got" entry of 250 with one uploaded photo, then reads the stored entry back to
 * get its created_at and bill_image. It starts the activity with all of these as intent extras.
 * Each test then drives the screen through its buttons and dialogs, and checks both the views and
 * the entry as the server returns it through entry().
 */
package com.norvalor.app

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TxnDetailTest {

    /**
     * Set by open() and read by entry(), so entry() gives meaningful results only after open() has
     * run in the same test.
     */
    private var token = ""
    private var cid = 0

    /** Opens the entry's detail the way the customer screen's row does. */
    private fun open(): TxnDetailActivity {
        token = newShop()
        cid = addCustomer(token, "Asha")
        val id = addEntry(token, cid, "got", 250.0, "2026-02-10", "cash").getInt("id")
        // The photo is uploaded before the entry is read back, so the extras carry one bill path;
        // that is the single thumbnail addsBillsAndShowsThemFullScreen expects at the start.
        Api.uploadTxnPhoto(token, id, byteArrayOf(1, 2, 3), "image/jpeg")
        // Index 0 is the new entry because the customer was just created and has no other entries.
        val t = Api.transactions(token, cid).getJSONArray("transactions").getJSONObject(0)
        val i = Intent(ctx, TxnDetailActivity::class.java).putExtra("id", id).putExtra("type", "got")
            .putExtra("amount", 250.0).putExtra("note", "cash").putExtra("txn_date", "2026-02-10")
            .putExtra("created_at", t.getString("created_at")).putExtra("bill_image", t.getString("bill_image")).putExtra("name", "Asha")
        return Robolectric.buildActivity(TxnDetailActivity::class.java, i).setup().get()
    }

    /**
     * optJSONObject(0) gives null once the customer has no entries, which is what the check after
     * the delete relies on.
     */
    private fun entry() = Api.transactions(token, cid).getJSONArray("transactions").optJSONObject(0)

    @Test fun showsEditsAndDeletesTheEntry() {
        val a = open()
        // 250.0 is shown as "₹250", with no decimal part.
        assertEquals("₹250", a.findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals("↓ " + a.getString(R.string.received), a.findViewById<TextView>(R.id.tvType).text.toString())
        assertEquals("cash", a.findViewById<TextView>(R.id.tvNote).text.toString())
        // The stored date "2026-02-10" appears formatted as "10 Feb 2026" at the end of the billed
        // line.
        assertTrue(a.findViewById<TextView>(R.id.tvBilled).text.endsWith("10 Feb 2026"))

        a.findViewById<TextView>(R.id.btnEdit).performClick()
        val box = dialogView() as LinearLayout
        (box.getChildAt(0) as EditText).setText("0")
        positive()
        settle()
        assertEquals(250.0, entry().getDouble("amount"), 0.0)
        a.findViewById<TextView>(R.id.btnEditAmt).performClick()
        val box2 = dialogView() as LinearLayout
        (box2.getChildAt(0) as EditText).setText("320")
        (box2.getChildAt(1) as EditText).setText("cash and upi")
        positive()
        // Waits until the screen shows the new amount before reading the entry from the server.
        waitFor("updated") { a.findViewById<TextView>(R.id.tvAmount).text.toString() == "₹320" }
        assertEquals("cash and upi", entry().getString("note"))
        // Only amount and note were edited, so the entry's date is unchanged.
        assertEquals("2026-02-10", entry().getString("txn_date"))

        a.findViewById<TextView>(R.id.btnDelete).performClick()
        positive()
        waitFor("closed") { a.isFinishing }
        assertEquals(null, entry())
    }

    @Test fun addsBillsAndShowsThemFullScreen() {
        val a = open()
        val thumbs = a.findViewById<LinearLayout>(R.id.thumbsRow)
        assertEquals(1, thumbs.childCount)
        a.findViewById<LinearLayout>(R.id.btnAddImg).performClick()
        // Item 1 is the second option of the chooser dialog, and the intent passed to answer is
        // what that option returns.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        answer(a, Intent().setData(imageUri()))
        waitFor("second bill") { thumbs.childCount == 2 }
        // bill_image holds the paths comma-joined, so two bills split into two parts.
        assertEquals(2, entry().getString("bill_image").split(",").size)
        // a server that answers an upload with an error and no body: the error shows, nothing is added
        Api.BASE_URL = TestBackend.backend.baseUrl + "gone/"
        a.findViewById<LinearLayout>(R.id.btnAddImg).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        answer(a, Intent().setData(imageUri()))
        waitFor("error shown") { latestToast() == "no_response" }
        assertEquals(2, thumbs.childCount)
        TestBackend.use()

        thumbs.getChildAt(1).performClick()
        val viewer = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(viewer.isShowing)
        // The viewer's frame holds, in order, the image, "previous", "next" and a view whose click
        // closes the dialog.
        val root = viewer.findViewById<View>(android.R.id.content) as FrameLayout
        val frame = root.getChildAt(0) as FrameLayout
        assertTrue(frame.getChildAt(0) is ImageView)
        // opened at the second of two: "previous" shows, "next" does not
        assertEquals(View.VISIBLE, frame.getChildAt(1).visibility)
        assertEquals(View.INVISIBLE, frame.getChildAt(2).visibility)
        frame.getChildAt(3).performClick()
        assertFalse(viewer.isShowing)
    }
}
