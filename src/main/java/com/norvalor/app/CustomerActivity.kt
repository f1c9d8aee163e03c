/*
 * Shows one customer's ledger screen. It loads the customer, their transactions and the balance
 * through Api, then fills the header, the list and the balance pill. load runs on every onResume,
 * and the save, discount, toggle and photo callbacks also refresh views, so changes show up after
 * returning from other screens. The fields customer, balance, txns and markedByMe keep the last
 * response and are read by the call, reminder, share, entry and menu actions. Most of those
 * actions return early or show a toast while customer or the mobile number is missing. Every
 * network call goes through bg, whose second lambda handles the result.
 */
package com.norvalor.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvalor.app.Util.bg
import com.norvalor.app.Util.err
import com.norvalor.app.Util.money
import com.norvalor.app.Util.ok
import com.norvalor.app.Util.str
import com.norvalor.app.Util.toast
import org.json.JSONObject
import kotlin.math.abs

class CustomerActivity : AppCompatActivity() {
    /**
     * Zero means no customer was passed; onCreate finishes the activity in that case.
     */
    var customerId = 0
    /**
     * Stays null until the first successful load, so actions that read it return early before
     * then.
     */
    private var customer: JSONObject? = null
    /**
     * Last balance from the server: positive means due, negative means advance, zero means
     * settled. Read by the reminders, share, discount and entry actions.
     */
    private var balance = 0.0
    /**
     * Set by checkDefaulter and toggleDefaulter; decides the badge text and the defaulter label in
     * moreMenu.
     */
    private var markedByMe = false
    private lateinit var adapter: TxnAdapter
    /**
     * The same list instance is handed to TxnAdapter, so load mutates it in place and then
     * notifies the adapter instead of replacing it.
     */
    private val txns = mutableListOf<JSONObject>()
    private lateinit var tvBal : TextView
    private lateinit var tvBalLabel : TextView
    lateinit var ivAvatar : ImageView
    lateinit var tvAvatar : TextView
    private lateinit var tvName : TextView

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. Both the avatar and the profile dialog's change-photo text
     * launch it.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // runCatching turns a failing openInputStream into null so a bad URI just aborts; use
        // closes the stream after the bytes are read.
        val bytes = runCatching { contentResolver.openInputStream(uri) }.getOrNull()?.use { it.readBytes() } ?: return@registerForActivityResult
        // Falls back to a JPEG type when the resolver cannot report one.
        val mime = contentResolver.getType(uri) ?: "image/jpeg"
        val t = Session.getToken(this) ?: return@registerForActivityResult
        bg({ Api.uploadCustomerPhoto(t, customerId, bytes, mime) }) { r ->
            if (ok(r)) {
                // The uploaded photo is shown directly from the returned url. The stored customer
                // field is only refreshed on the next load.
                val path = r.optString("url")
                bg({ Api.loadBitmap(path) }) { bmp -> bmp?.let { ivAvatar.setImageBitmap(it); tvAvatar.visibility = android.view.View.GONE } }
            } else toast(this, err(r))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_customer)
        // The id comes from the launching intent; without it the screen has nothing to show.
        customerId = intent.getIntExtra("customer_id", 0)
        if (customerId == 0) { finish(); return }
        tvBal = findViewById(R.id.tvBalancePill)
        tvBalLabel = findViewById(R.id.tvBalLabel)
        ivAvatar = findViewById(R.id.ivAvatar)
        tvAvatar = findViewById(R.id.tvAvatar)
        tvName = findViewById(R.id.tvCustName)

        val rv = findViewById<RecyclerView>(R.id.rvTxns)
        adapter = TxnAdapter(txns)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnGave).setOnClickListener { openEntry("gave") }
        findViewById<TextView>(R.id.btnGot).setOnClickListener  { openEntry("got") }
        findViewById<TextView>(R.id.tvViewProfile).setOnClickListener { profileDialog() }
        ivAvatar.setOnClickListener { pickImage.launch("image/*") }
        findViewById<TextView>(R.id.btnCall).setOnClickListener { callCustomer() }
        findViewById<TextView>(R.id.btnRemind).setOnClickListener { remindCustomer() }
        findViewById<TextView>(R.id.btnStatement).setOnClickListener { openStatement() }
        findViewById<TextView>(R.id.btnMore).setOnClickListener { moreMenu() }
        tvBal.setOnClickListener { shareStatement() }
    }

    /**
     * Reloading here refreshes the ledger whenever the user comes back, for example after adding
     * an entry in EntryActivity.
     */
    override fun onResume() { super.onResume(); load() }

    /**
     * Silently does nothing without a session token. On failure it only toasts and leaves the
     * previous data on screen.
     */
    fun load() {
        val t = Session.getToken(this) ?: return
        bg({ Api.transactions(t, customerId) }) { r ->
            if (!ok(r)) { toast(this, err(r)); return@bg }
            customer = r.optJSONObject("customer")
            customer?.let {
                tvName.text = it.str("name")
                adapter.custName = it.str("name")
                adapter.custPhoto = it.str("profile_image")
                // Uses the upper-cased first character of the name as the avatar letter, or "?"
                // for an empty name.
                tvAvatar.text = it.str("name").firstOrNull()?.toString()?.uppercase() ?: "?"
                // A non-empty profile_image is a path appended to Api.BASE_URL. The letter avatar
                // is hidden only once a bitmap actually loads.
                it.str("profile_image").takeIf { p -> p.isNotEmpty() }?.let { p ->
                    bg({ Api.loadBitmap(Api.BASE_URL + p) }) { bmp -> bmp?.let { b -> ivAvatar.setImageBitmap(b); tvAvatar.visibility = android.view.View.GONE } }
                }
                it.str("mobile").takeIf { m -> m.isNotEmpty() }?.let { m -> checkDefaulter(m) }
            }
            txns.clear()
            val arr = r.optJSONArray("transactions")
            // Fills txns in reverse of the server order: an array [A, B, C] becomes [C, B, A].
            if (arr != null) for (i in arr.length() - 1 downTo 0) txns.add(arr.getJSONObject(i))
            adapter.notifyDataSetChanged()
            // maxOf keeps the position at 0 for an empty list instead of -1; otherwise it scrolls
            // to the last row.
            findViewById<RecyclerView>(R.id.rvTxns).scrollToPosition(maxOf(txns.size-1,0))
            updateBalance(r.optDouble("balance", 0.0))
            findViewById<TextView>(R.id.tvEmpty).visibility =
                if (txns.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        }
    }

    /**
     * Stores the balance and picks one of three label, text and colour sets by its sign. Example:
     * -250.0 shows money(250.0) with the advance label, because the amount is negated for display.
     */
    private fun updateBalance(bal: Double) {
        balance = bal
        when {
            bal > 0 -> { tvBalLabel.text = getString(R.string.balance)+" "+getString(R.string.due); tvBal.text = "${money(bal)} ›"; tvBal.setTextColor(0xFFDC2626.toInt()) }
            bal < 0 -> { tvBalLabel.text = getString(R.string.balance)+" "+getString(R.string.advance); tvBal.text = "${money(-bal)} ›"; tvBal.setTextColor(0xFF16A34A.toInt()) }
            else    -> { tvBalLabel.text = getString(R.string.balance); tvBal.text = getString(R.string.settled); tvBal.setTextColor(0xFF64748B.toInt()) }
        }
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
     */
    private fun callCustomer() {
        val m = customer?.str("mobile") ?: ""
        if (m.isEmpty()) { toast(this, getString(R.string.no_mobile)); return }
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$m")))
    }

    /** Reminder over WhatsApp, falling back to the SMS app */
    private fun remindCustomer() {
        // Both messages are built from the cached name, shop name and balance; the due text is
        // used only when balance is above zero.
        val c = customer ?: return
        val m = c.str("mobile")
        if (m.isEmpty()) { toast(this, getString(R.string.no_mobile)); return }
        val shop = Session.shopName(this)
        val msg = if (balance > 0)
            "Namaste ${c.str("name")}, aapka ${money(balance)} due hai ($shop). Kripya payment karein. — LedgerMate"
        else
            "Namaste ${c.str("name")}, aapka account settled hai ($shop). — LedgerMate"
        try {
            // Prepends the 91 country code to the stored mobile and URL-encodes the message. If no
            // app can open the link, startActivity throws and the catch opens the SMS app with the
            // same text.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/91$m?text=${Uri.encode(msg)}")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sms:$m")).putExtra("sms_body", msg))
        }
    }

    private fun openStatement() {
        startActivity(Intent(this, StatementActivity::class.java)
            .putExtra("customer_id", customerId)
            .putExtra("name", customer?.str("name") ?: ""))
    }

    /**
     * Builds a plain-text summary and hands it to the system share chooser.
     */
    private fun shareStatement() {
        val c = customer ?: return
        val sb = StringBuilder("📒 ${c.str("name")} — ${Session.shopName(this)}\n\n")
        // takeLast(20) takes the last 20 rows of txns in its reversed order, not the last 20 in
        // server order.
        for (t in txns.takeLast(20)) {
            sb.append("${t.optString("txn_date")}  ${if (t.optString("type")=="gave") "Given" else "Received"}  ${money(t.optDouble("amount"))}")
            // isNull is checked first because org.json's optString returns the text "null" for a
            // JSON null.
            val n = if (t.isNull("note")) "" else t.optString("note")
            if (n.isNotEmpty()) sb.append("  ($n)")
            sb.append('\n')
        }
        // The amount is shown without sign, and the word after it carries the direction.
        sb.append("\nBalance: ${money(abs(balance))} ${if (balance>0) "Due" else if (balance<0) "Advance" else "Settled"}")
        sb.append("\n— LedgerMate · ledgermate.example")
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sb.toString()),
            getString(R.string.share_card)))
    }

    /**
     * Builds an editable profile form in code; the save button sends the edited fields and then
     * reloads.
     */
    private fun profileDialog() {
        val c = customer ?: return
        val box = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(40,20,40,10) }
        val iv = ImageView(this).apply {
            // 220 here is raw pixels, not scaled by display density as the sizes in moreMenu are.
            layoutParams = android.widget.LinearLayout.LayoutParams(220,220).apply { gravity = android.view.Gravity.CENTER }
            setBackgroundResource(R.drawable.avatar_bg); clipToOutline = true; scaleType = ImageView.ScaleType.CENTER_CROP
        }
        box.addView(iv)
        // Picking a photo here updates the activity's avatar through pickImage, not this dialog's
        // image view.
        val tvPhoto = TextView(this).apply { text = getString(R.string.change_photo); setTextColor(0xFFF0006D.toInt()); gravity = android.view.Gravity.CENTER; setPadding(0,12,0,12); setOnClickListener { pickImage.launch("image/*") } }
        box.addView(tvPhoto)
        val etName = EditText(this).apply { hint = getString(R.string.customer_name); setText(c.str("name")) }
        val etMob  = EditText(this).apply { hint = getString(R.string.mobile_number); setText(c.str("mobile")); inputType = android.text.InputType.TYPE_CLASS_PHONE }
        val etAddr = EditText(this).apply { hint = getString(R.string.address); setText(c.str("address")) }
        box.addView(etName); box.addView(etMob); box.addView(etAddr)
        c.str("profile_image").takeIf { it.isNotEmpty() }?.let { p ->
            bg({ Api.loadBitmap(Api.BASE_URL + p) }) { bmp -> bmp?.let { iv.setImageBitmap(it) } }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.customer_profile).setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val t = Session.getToken(this) ?: return@setPositiveButton
                // An empty name closes the dialog without saving or any message.
                val n = etName.text.toString().trim(); if (n.isEmpty()) return@setPositiveButton
                // The email is sent back unchanged from the cached customer because the form has
                // no email field.
                bg({ Api.updateCustomer(t, customerId, n, etMob.text.toString().trim(), c.str("email"), etAddr.text.toString().trim()) }) { r ->
                    if (ok(r)) { toast(this, getString(R.string.saved)); load() } else toast(this, err(r))
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Passes name, balance and photo from the cached state; before the first load they are empty
     * strings and zero.
     */
    private fun openEntry(type: String) {
        startActivity(Intent(this, EntryActivity::class.java)
            .putExtra("type", type)
            .putExtra("customer_id", customerId)
            .putExtra("name", customer?.str("name") ?: "")
            .putExtra("balance", balance)
            .putExtra("photo", customer?.str("profile_image") ?: ""))
    }

    /** Defaulter: check markings on this customer's mobile; show badge if present. */
    private fun checkDefaulter(mob: String) {
        // markedByMe is reset before the loop, so each check recomputes it from scratch. A mark
        // whose shop_mobile equals this session's mobile counts as the user's own; any other mark
        // sets otherShop, and a later one replaces an earlier one.
        val t = Session.getToken(this) ?: return
        bg({ Api.defaulterCheck(t, mob) }) { r ->
            val marks = r.optJSONArray("marks"); markedByMe = false
            var otherShop: String? = null
            if (marks != null) for (i in 0 until marks.length()) {
                val m = marks.getJSONObject(i)
                if (m.optString("shop_mobile") == Session.mobile(this)) markedByMe = true
                else otherShop = m.optString("shop_name")
            }
            findViewById<TextView>(R.id.tvDefBadge).also {
                // The badge shows if either kind of mark exists, and the user's own mark takes
                // precedence in the text.
                it.visibility = if (markedByMe || otherShop != null) android.view.View.VISIBLE else android.view.View.GONE
                it.text = if (markedByMe) "⚠ Defaulter" else "⚠ Defaulter at $otherShop"
            }
        }
    }

    /** 4-column action grid shown at the bottom of the screen */
    private fun moreMenu() {
        // Local type bundling each tile's icon, label, circle colour and action.
        data class Item(val icon:String, val label:String, val color:Long, val fn: () -> Unit)

        val items = listOf(
            Item("🗑","Delete",0xFFDC2626, { confirmDelete() }),
            Item("🚫",if (markedByMe) "Un-mark Defaulter" else "Defaulter",0xFFDC2626, { toggleDefaulter() }),
            Item("📄","Report",0xFF7C3AED, { openStatement() }),
            Item("🏷","Give Discount",0xFFF0006D, { discountDialog() }),
            Item("📞","Call",0xFF16A34A, { callCustomer() }),
            Item("🔔","Auto Reminder",0xFF0D9488, { remindCustomer() }),
            Item("💬","SMS",0xFF2563EB, { smsReminder() }),
            Item("🟢","Whatsapp",0xFF16A34A, { remindCustomer() }),
            Item("🔊","Voice Reminder",0xFFF59E0B, { callCustomer() })
        )
        // Density converts dp to pixels: at density 2.0, the 46dp icon becomes 92px.
        val dm = resources.displayMetrics.density

        val grid = android.widget.GridLayout(this).apply {
            // Nine items in four columns give rows of 4, 4 and 1.
            columnCount = 4
            val pad = (14 * dm).toInt()
            val vPad = (18 * dm).toInt()
            setPadding(pad, vPad, pad, vPad)
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        val dlg = AlertDialog.Builder(this).create()

        items.forEach { item ->
            val cell = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                layoutParams = android.widget.GridLayout.LayoutParams().apply {
                    // Zero width with a column weight of 1 makes all four columns share the row
                    // width equally.
                    width = 0
                    columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
                    val vMargin = (10 * dm).toInt()
                    setMargins(0, vMargin, 0, vMargin)
                }
            }

            val ic = TextView(this).apply {
                text = item.icon
                textSize = 20f
                gravity = android.view.Gravity.CENTER
                val sz = (46 * dm).toInt()
                layoutParams = android.widget.LinearLayout.LayoutParams(sz, sz)
                // A radius of 23dp is half the 46dp size, so the icon is a circle.
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 23 * dm
                    setColor(item.color.toInt())
                }
            }

            val lb = TextView(this).apply {
                text = item.label
                textSize = 12f
                gravity = android.view.Gravity.CENTER
                setTextColor(0xFF334155.toInt())
                setPadding(0, (6 * dm).toInt(), 0, 0)
            }

            cell.addView(ic)
            cell.addView(lb)
            // Dismisses the menu before running the action, so dialogs the action opens are not
            // stacked over it.
            cell.setOnClickListener { dlg.dismiss(); item.fn() }
            grid.addView(cell)
        }

        dlg.setView(grid)
        dlg.show()

        // Pins the dialog to the bottom at full width.
        dlg.window?.apply {
            setGravity(android.view.Gravity.BOTTOM)
            setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The server flips the mark and returns the new state; re-running checkDefaulter then
     * refreshes the badge from all marks.
     */
    private fun toggleDefaulter() {
        val c = customer ?: return
        val m = c.str("mobile"); if (m.isEmpty()) { toast(this, getString(R.string.no_mobile)); return }
        val t = Session.getToken(this) ?: return
        bg({ Api.defaulterToggle(t, customerId) }) { r ->
            if (ok(r)) { markedByMe = r.optBoolean("defaulter")
                toast(this, if (markedByMe) "Marked as defaulter" else "Defaulter removed"); c.str("mobile").takeIf { it.isNotEmpty() }?.let { checkDefaulter(it) } }
            else toast(this, err(r))
        }
    }

    /** SMS reminder via default SMS app */
    private fun smsReminder() {
        // Sends the same messages as remindCustomer but always through the SMS app.
        val c = customer ?: return; val m = c.str("mobile"); if (m.isEmpty()) { toast(this, getString(R.string.no_mobile)); return }
        val shop = Session.shopName(this)
        val msg = if (balance > 0) "Namaste ${c.str("name")}, aapka ${money(balance)} due hai ($shop). Kripya payment karein. — LedgerMate"
                  else "Namaste ${c.str("name")}, aapka account settled hai ($shop). — LedgerMate"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sms:$m")).putExtra("sms_body", msg))
    }

    private fun discountDialog() {
        // A discount only applies while money is due.
        if (balance <= 0) { toast(this, "No due amount"); return }
        val et = EditText(this).apply { hint = "Discount ₹"; inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL }
        AlertDialog.Builder(this).setTitle("Give Discount").setView(et)
            .setPositiveButton(R.string.save) { _, _ ->
                val amt = et.text.toString().toDoubleOrNull() ?: return@setPositiveButton
                // The amount must be above zero and at most the balance: with a balance of 500,
                // 500 is accepted and 600 is rejected.
                if (amt > 0 && amt <= balance) {
                    val t = Session.getToken(this) ?: return@setPositiveButton
                    // Records the discount as a "got" entry noted "Discount", then reloads so the
                    // balance and list update.
                    bg({ Api.addTransaction(t, customerId, "got", amt, "Discount") }) { r -> if (ok(r)) { Util.ding(this); load() } else toast(this, err(r)) }
                } else toast(this, "Invalid amount")
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.confirm_delete)
            .setPositiveButton(R.string.delete) { _, _ ->
                val t = Session.getToken(this) ?: return@setPositiveButton
                // Closes the screen only after the server confirms the delete.
                bg({ Api.deleteCustomer(t, customerId) }) { r -> if (ok(r)) finish() else toast(this, err(r)) }
            }.setNegativeButton(R.string.cancel, null).show()
    }
}
