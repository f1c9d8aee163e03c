/*
 * Shows one ledger entry handed over in intent extras and lets the user edit its amount, note and
 * date, delete it, or attach bill images from the camera or gallery. onCreate copies the extras
 * into fields, render draws those fields, and renderBills builds a thumbnail row from a
 * comma-separated path list. Local state changes only when Util.ok accepts the server reply. The
 * intent's "bill_image" extra holds the running bill list: each accepted upload appends to it and
 * redraws the row.
 */
package com.norvalor.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream

// An entry's bill is optional: take a photo or choose from gallery -> it is
// attached to the entry (multiple bills per entry).
class TxnDetailActivity : AppCompatActivity() {

    /**
     * Zero means no entry was passed, and onCreate then finishes at once.
     */
    private var txnId = 0
    private var amount = 0.0
    /**
     * Exactly "gave" is shown as given in red; any other value is shown as received in green.
     */
    private var type = "gave"
    private var note = ""
    /**
     * Expected as yyyy-MM-dd for fmtDate, while created is expected as yyyy-MM-dd HH:mm:ss for
     * fmtDateTime; other text is shown as it is.
     */
    private var txnDate = ""
    private var created = ""

    /**
     * A null bitmap means the capture was cancelled and nothing is uploaded; otherwise the bitmap
     * is re-encoded as JPEG at quality 85.
     */
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bmp ->
        if (bmp != null) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            uploadBill(out.toByteArray(), "image/jpeg")
        }
    }

    /**
     * Each picked item is read fully into memory and uploaded on its own; an item that cannot be
     * opened is skipped without notice, and an unknown type is sent as image/jpeg.
     */
    private val pickImgs = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        uris.forEach { runCatching { contentResolver.openInputStream(it) }.getOrNull()?.use { s ->
            uploadBill(s.readBytes(), contentResolver.getType(it) ?: "image/jpeg") } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_txn_detail)

        txnId = intent.getIntExtra("id", 0)
        // Returning here stops the rest of setup from running without an entry id.
        if (txnId == 0) { finish(); return }
        amount = intent.getDoubleExtra("amount", 0.0)
        type = intent.getStringExtra("type") ?: "gave"
        note = intent.getStringExtra("note") ?: ""
        txnDate = intent.getStringExtra("txn_date") ?: ""
        created = intent.getStringExtra("created_at") ?: ""
        val cname = intent.getStringExtra("name") ?: ""
        val photo = intent.getStringExtra("photo") ?: ""

        findViewById<TextView>(R.id.tvName).text = cname
        // An empty name gives "?" as the initial.
        findViewById<TextView>(R.id.tvAvatar).text = cname.firstOrNull()?.uppercase() ?: "?"
        if (photo.isNotEmpty()) {
            // The initial letter is hidden only when a bitmap actually arrives.
            Util.bg({ Api.loadBitmap(Api.BASE_URL + photo) }) { bmp ->
                if (bmp != null) { findViewById<ImageView>(R.id.ivAvatar).setImageBitmap(bmp); findViewById<TextView>(R.id.tvAvatar).visibility = View.GONE }
            }
        }
        render()
        renderBills(intent.getStringExtra("bill_image") ?: "")

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        // Choice index 0 opens the camera; any other index opens the gallery for multiple images.
        findViewById<LinearLayout>(R.id.btnAddImg).setOnClickListener {
            AlertDialog.Builder(this).setTitle(R.string.add_bills)
                .setItems(arrayOf("📷  Camera", "🖼  Gallery")) { _, w ->
                    if (w == 0) takePhoto.launch(null) else pickImgs.launch("image/*")
                }.show()
        }
        findViewById<TextView>(R.id.btnEdit).setOnClickListener { editDialog() }
        findViewById<TextView>(R.id.btnEditAmt).setOnClickListener { editDialog() }
        findViewById<TextView>(R.id.btnDelete).setOnClickListener { confirmDelete() }
    }

    /**
     * Redraws purely from the fields, so it must run again after they change, as the edit dialog
     * does.
     */
    fun render() {
        findViewById<TextView>(R.id.tvAmount).text = Util.money(amount)
        findViewById<TextView>(R.id.tvType).let {
            if (type == "gave") { it.text = "↑ " + getString(R.string.given); it.setTextColor(0xFFDC2626.toInt()) }
            else { it.text = "↓ " + getString(R.string.received); it.setTextColor(0xFF16A34A.toInt()) }
        }
        findViewById<TextView>(R.id.tvNote).text = note.ifEmpty { "—" }
        findViewById<TextView>(R.id.tvAdded).text = "📅  " + getString(R.string.added_on) + " " + fmtDateTime(created)
        findViewById<TextView>(R.id.tvBilled).text = "🧾  " + getString(R.string.billed_on) + " " + fmtDate(txnDate)
    }

    /**
     * The row is emptied first so a redraw after an upload does not duplicate thumbnails. Empty
     * segments are dropped, so "a.jpg,,b.jpg" gives two thumbnails and "" gives none.
     */
    private fun renderBills(paths: String) {
        val row = findViewById<LinearLayout>(R.id.thumbsRow); row.removeAllViews()
        val list = paths.split(",").filter { it.isNotEmpty() }
        val urls = list.map { Api.BASE_URL + it }
        list.forEachIndexed { i, p ->
            val iv = ImageView(this)
            // Converts dp to pixels; at density 2.0 each thumbnail is 152 by 180 px with a 16 px
            // gap.
            val dp76 = (76 * iv.resources.displayMetrics.density).toInt()
            val dp90 = (90 * iv.resources.displayMetrics.density).toInt()
            iv.layoutParams = LinearLayout.LayoutParams(dp76, dp90).apply {
                marginEnd = (8 * iv.resources.displayMetrics.density).toInt()
            }
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setBackgroundResource(R.drawable.bubble_got); iv.clipToOutline = true
            // Passes the whole URL list with this index so the viewer opens at the tapped bill.
            iv.setOnClickListener { Util.showImages(this, urls, i) }
            row.addView(iv)
            Util.bg({ Api.loadBitmap(urls[i]) }) { bmp -> if (bmp != null) iv.setImageBitmap(bmp) }
        }
    }

    /**
     * Without a session token the bill is dropped silently.
     */
    private fun uploadBill(bytes: ByteArray, mime: String) {
        val t = Session.getToken(this) ?: return
        Util.bg({ Api.uploadTxnPhoto(t, txnId, bytes, mime) }) { r ->
            if (Util.ok(r)) {
                val cur = intent.getStringExtra("bill_image")?.let { listOf(it) } ?: emptyList()
                // Appends the server's new path, so an existing "a.jpg" plus a reply of "b.jpg"
                // becomes "a.jpg,b.jpg"; an empty reply value is filtered out.
                val all = (cur.flatMap { it.split(",") } + r.optString("bill_image")).filter { it.isNotEmpty() }
                // Writing back to the intent lets the next upload append to the updated list
                // rather than the original one.
                intent.putExtra("bill_image", all.joinToString(","))
                renderBills(intent.getStringExtra("bill_image") ?: "")
            } else Util.toast(this, Util.err(r))
        }
    }

    private fun editDialog() {
        val v = LinearLayout(this); v.orientation = LinearLayout.VERTICAL; v.setPadding(40,20,40,10)
        // Whole amounts are prefilled without a decimal part, so 250.0 shows as "250" while 12.5
        // stays "12.5".
        val etAmt = EditText(this).apply { hint = getString(R.string.amount); inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(if (amount == amount.toLong().toDouble()) amount.toLong().toString() else amount.toString()) }
        val etNote = EditText(this).apply { hint = getString(R.string.add_notes); setText(note) }
        // The picked date stays in the dialog until a save succeeds.
        var date = txnDate
        val btnDate = TextView(this).apply { text = "📅  " + fmtDate(date); textSize = 15f; setPadding(0,20,0,10) }
        btnDate.setOnClickListener {
            val c = java.util.Calendar.getInstance()
            // The picker month is zero-based, hence m+1; Locale.US keeps the digits ASCII for the
            // server. The picker opens on today's date, not on the entry's date.
            DatePickerDialog(this, { _, y, m, d -> date = "%04d-%02d-%02d".format(java.util.Locale.US, y, m+1, d); btnDate.text = "📅  " + fmtDate(date) },
                c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH)).show()
        }
        v.addView(etAmt); v.addView(etNote); v.addView(btnDate)
        AlertDialog.Builder(this).setTitle(R.string.edit_transaction).setView(v)
            .setPositiveButton(R.string.save) { _, _ ->
                val amt = etAmt.text.toString().toDoubleOrNull() ?: return@setPositiveButton
                // An unparsable, zero or negative amount closes the dialog without saving and
                // without any message.
                if (amt <= 0) return@setPositiveButton
                val t = Session.getToken(this) ?: return@setPositiveButton
                // The fields and screen are updated only after a successful reply, so a failed
                // save leaves the shown entry unchanged.
                Util.bg({ Api.updateTransaction(t, txnId, amt, etNote.text.toString().trim(), date) }) { r ->
                    if (Util.ok(r)) { amount = amt; note = etNote.text.toString().trim(); txnDate = date; render(); Util.toast(this, getString(R.string.entry_updated)) }
                    else Util.toast(this, Util.err(r))
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this).setTitle(R.string.delete_payment)
            .setPositiveButton(R.string.delete) { _, _ ->
                val t = Session.getToken(this) ?: return@setPositiveButton
                // Closing the screen on success leaves no view of a deleted entry.
                Util.bg({ Api.deleteTransaction(t, txnId) }) { r -> if (Util.ok(r)) finish() else Util.toast(this, Util.err(r)) }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Reformats yyyy-MM-dd as day, short month name and year in the device locale; input that
     * fails to parse, including "", is returned unchanged.
     */
    private fun fmtDate(d: String): String = try {
        java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()).format(
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(d)!!) } catch (e: Exception) { d }
    /**
     * Turns 24-hour input into a 12-hour time with AM/PM, returning the raw text if parsing fails.
     */
    private fun fmtDateTime(d: String): String = try {
        java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.getDefault()).format(
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(d)!!) } catch (e: Exception) { d }
}
