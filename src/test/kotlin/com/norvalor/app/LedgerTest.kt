/*
 * Drives the home ledger, the collection screen, the bottom bar and the more menu through
 * Robolectric. Each test first creates a shop on the test backend, so the session holds its token.
 * It then adds customers and entries through the API and builds the activity. Lists fill after
 * background calls, so the tests wait for their rows. Started activities come off the shadow's
 * queue one by one, so each check takes the next intent in the order the clicks produced them.
 */
package com.norvalor.app

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LedgerTest {

    /**
     * Reads one TextView from each row the RecyclerView has attached; childCount counts attached
     * rows only, not the adapter's full item count.
     */
    private fun rowTexts(rv: RecyclerView, id: Int) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test fun ledgerHomeListsCustomersWithBalancesAndOpensThem() {
        val t = newShop(shopName = "Gupta Kirana")
        val a = addCustomer(t, "Asha"); addEntry(t, a, "gave", 500.0); addEntry(t, a, "got", 150.0)
        val b = addCustomer(t, "Bablu"); addEntry(t, b, "got", 200.0)
        addCustomer(t, "Chintu")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Gupta Kirana", main.findViewById<TextView>(R.id.tvShop).text.toString())
        val rv = main.findViewById<RecyclerView>(R.id.rvCustomers)
        // Rows are bound after a background load, so the test polls until all three customers
        // show.
        waitFor("rows") { rv.childCount == 3 }
        assertEquals(listOf("Asha", "Bablu", "Chintu"), rowTexts(rv, R.id.tvName))
        // Asha gave 500 and got 150, so she shows ₹350 Due. Bablu only paid 200, so he shows ₹200
        // as Advance. Chintu has no entries and shows the settled string with an empty label.
        assertEquals(listOf("₹350", "₹200", main.getString(R.string.settled)), rowTexts(rv, R.id.tvBalance))
        assertEquals(listOf("Due", "Advance", ""), rowTexts(rv, R.id.tvBalLabel))
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.tvEmpty).visibility)

        // The second row is Bablu, and clicking it must start the customer screen with his id
        // under "customer_id".
        rv.getChildAt(1).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(CustomerActivity::class.java.name, open.component!!.className)
        assertEquals(b, open.getIntExtra("customer_id", 0))
        main.findViewById<Button>(R.id.btnAddCustomer).performClick()
        assertEquals(AddCustomerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun emptyLedgerSaysSo() {
        newShop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("empty") { main.findViewById<TextView>(R.id.tvEmpty).visibility == View.VISIBLE }
    }

    @Test fun collectionShowsOnlyDuesLargestFirstWithTotal() {
        val t = newShop()
        addEntry(t, addCustomer(t, "Small"), "gave", 300.0)
        addEntry(t, addCustomer(t, "Advance"), "got", 200.0)
        addCustomer(t, "Settled")
        addEntry(t, addCustomer(t, "Big"), "gave", 500.0)

        val c = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        val rv = c.findViewById<RecyclerView>(R.id.rvDue)
        // Only Small (300 given) and Big (500 given) owe money; the advance and the settled
        // customer are left out.
        waitFor("rows") { rv.childCount == 2 }
        assertEquals(listOf("Big", "Small"), rowTexts(rv, R.id.tvName))
        // Big sorts before Small, and the total is 300 + 500 = ₹800 across two rows.
        assertEquals("₹800", c.findViewById<TextView>(R.id.tvTotal).text.toString())
        assertEquals("2 Due", c.findViewById<TextView>(R.id.tvCount).text.toString())
    }

    @Test fun bottomBarTabsOpenTheirScreens() {
        newShop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The ledger tab starts in its highlight colour, and clicking it while already on the
        // ledger starts nothing.
        assertEquals(0xFFF0006D.toInt(), main.findViewById<TextView>(R.id.navLedgerTxt).currentTextColor)
        main.findViewById<LinearLayout>(R.id.navLedger).performClick()
        assertEquals(null, shadowOf(main).nextStartedActivity)
        main.findViewById<LinearLayout>(R.id.navCollection).performClick()
        assertEquals(CollectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<LinearLayout>(R.id.navSettings).performClick()
        assertEquals(AppSettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // From the collection screen, the ledger tab returns with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes itself instead of stacking a second home screen.
        val coll = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        coll.findViewById<LinearLayout>(R.id.navLedger).performClick()
        val back = shadowOf(coll).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(coll.isFinishing)
    }

    @Test fun moreMenuExportsBackupSharesAppAndShowsAbout() {
        val t = newShop()
        addEntry(t, addCustomer(t, "Asha"), "gave", 120.0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Opens the more menu again and picks an item by position: 0 exports a backup, 1 shares
        // the app, 2 shows the about dialog.
        fun more(which: Int) {
            main.findViewById<LinearLayout>(R.id.navMore).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        }
        more(0)
        // The export is built in the background, so the test waits until the chooser is queued.
        waitFor("chooser") { shadowOf(main).peekNextStartedActivity() != null }
        // The chooser wraps the send intent in EXTRA_INTENT; its text is the backup JSON, whose
        // first customer is the only one added.
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", send.type)
        val data = JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals("Asha", data.getJSONArray("customers").getJSONObject(0).getString("name"))
        assertEquals(main.getString(R.string.backup_exported), latestToast())

        more(1)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("NorvaLor"))

        more(2)
        val about = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(about).message.toString().startsWith("NorvaLor v1.0"))
    }
}
