/*
 * NavBar runs the bottom navigation bar shared by each screen. bind colours the tab labels for the
 * current screen and attaches click handlers. The More item opens a dialog with backup export, app
 * sharing and an about box. Backup export reads the stored session token, calls Api.backup through
 * Util.bg and offers the result as JSON text through the system share chooser. Every view lookup
 * is nullable, so a layout that lacks a nav item just skips it.
 */
package com.norvalor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView

/** Wires the shared bottom navigation bar included in each screen. */
object NavBar {

    /**
     * Only "ledger" and "collection" are recognised for active; any other value leaves both labels
     * in the off colour. The Settings and More handlers never check active.
     */
    fun bind(a: Activity, active: String) {
        // The literals are Long ARGB values; toInt() keeps the low 32 bits, which is the colour
        // int TextView expects.
        val on = 0xFFF0006D.toInt()
        val off = 0xFF64748B.toInt()
        fun mark(id: Int, sel: Boolean) {
            a.findViewById<TextView?>(id)?.setTextColor(if (sel) on else off)
        }
        mark(R.id.navLedgerTxt, active == "ledger")
        mark(R.id.navCollectionTxt, active == "collection")

        a.findViewById<LinearLayout?>(R.id.navLedger)?.setOnClickListener {
            if (active != "ledger") {
                // CLEAR_TOP brings an existing MainActivity forward and drops the screens above
                // it; finishing this activity as well keeps it from lingering underneath.
                a.startActivity(Intent(a, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                a.finish()
            }
        }
        a.findViewById<LinearLayout?>(R.id.navCollection)?.setOnClickListener {
            // The current screen is not finished here, so Back from the collection screen returns
            // to it.
            if (active != "collection") a.startActivity(Intent(a, CollectionActivity::class.java))
        }
        a.findViewById<LinearLayout?>(R.id.navSettings)?.setOnClickListener {
            a.startActivity(Intent(a, AppSettingsActivity::class.java))
        }
        a.findViewById<LinearLayout?>(R.id.navMore)?.setOnClickListener { moreMenu(a) }
    }

    private fun moreMenu(a: Activity) {
        val items = arrayOf(
            a.getString(R.string.backup_data),
            a.getString(R.string.share_app),
            a.getString(R.string.about)
        )
        AlertDialog.Builder(a)
            .setTitle(R.string.more)
            .setItems(items) { _, which ->
                when (which) {
                    // which is the index into items, so reordering items means reordering these
                    // branches to match.
                    0 -> exportBackup(a)
                    1 -> a.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "NorvaLor — Digital khata for your dukaan. udhaar-jama, OTP login, SMS reminders.\nhttps://ledger-app.example"),
                        a.getString(R.string.share_app)))
                    2 -> AlertDialog.Builder(a)
                        .setTitle(R.string.about)
                        .setMessage("NorvaLor v1.0\nOkCredit/KhataBook style digital ledger.\nledger-app.example")
                        .setPositiveButton(android.R.string.ok, null).show()
                }
            }.show()
    }

    private fun exportBackup(a: Activity) {
        // With no stored token the menu choice does nothing.
        val t = Session.run { a.token } ?: return
        Util.bg({ Api.backup(t) }) { r ->
            if (Util.ok(r)) {
                // If the response has no "data" field, the whole response JSON is shared instead.
                val text = r.optString("data", r.toString())
                a.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("application/json")
                        .putExtra(Intent.EXTRA_SUBJECT, "NorvaLor Backup")
                        .putExtra(Intent.EXTRA_TEXT, text),
                    a.getString(R.string.backup_data)))
                // The toast appears as soon as the chooser opens, whether or not the user then
                // shares anything.
                Util.toast(a, a.getString(R.string.backup_exported))
            } else Util.toast(a, Util.err(r))
        }
    }
}
