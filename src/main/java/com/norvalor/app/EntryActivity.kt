/*
 * Records one ledger entry for the customer named in the launching intent. A calculator keypad
 * builds an arithmetic expression, and the header shows the customer's balance and avatar. The
 * user can also attach bill images, dictate a note and pick a date. Each key press edits the
 * expression string and redraws the amount through the same evaluator that save later uses. Bills
 * from the camera or gallery stay in memory and are sent only after the entry itself saves with a
 * positive id; with the pay lock on, saving first goes through authentication.
 */
package com.norvalor.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EntryActivity : AppCompatActivity() {

    /**
     * Calculator input as typed, using the keypad's own ×, − and + glyphs; eval turns them into
     * ASCII operators before parsing.
     */
    private var expr = ""
    /**
     * Transaction date as yyyy-MM-dd; it starts as today and the date picker overwrites it.
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    var txnDate: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private lateinit var tvAmount: TextView
    private lateinit var tvExpr: TextView
    private lateinit var tvDate: TextView
    private lateinit var etNote: EditText
    /**
     * Attached bills as (bytes, MIME type) pairs in the order they were added; nothing is uploaded
     * until save succeeds.
     */
    private val bills = mutableListOf<Pair<ByteArray, String>>()

    /**
     * The camera returns a small preview Bitmap, or null on cancel; it is re-encoded as JPEG at
     * quality 85 so every bill is held as bytes.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            addBill(baos.toByteArray(), "image/jpeg")
        }
    }

    /**
     * Each picked URI is read fully into memory, and a missing resolver type falls back to
     * image/jpeg. A URI whose stream cannot be opened is skipped.
     */
    private val pickBills = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { uri ->
            val b = runCatching { contentResolver.openInputStream(uri) }.getOrNull()?.use { ins -> ins.readBytes() }
            if (b != null) {
                val mime = contentResolver.getType(uri) ?: "image/jpeg"
                addBill(b, mime)
            }
        }
    }

    /**
     * Takes the recogniser's first result and appends it to the note after a space, so repeated
     * dictation adds to the note rather than replacing it. A cancelled result carries no data and
     * changes nothing.
     */
    private val speech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val txt = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (txt != null) {
            val cur = etNote.text.toString()
            etNote.setText(if (cur.isEmpty()) txt else "$cur $txt")
        }
    }

    /**
     * Stores the bill and adds a 70dp square thumbnail with an 8dp end margin, converting dp to
     * pixels by screen density; at density 3 the thumb is 210px. The label then shows the running
     * count.
     */
    private fun addBill(bytes: ByteArray, mime: String) {
        bills.add(bytes to mime)
        val density = resources.displayMetrics.density
        val iv = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams((70 * density).toInt(), (70 * density).toInt()).also {
                it.marginEnd = (8 * density).toInt()
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            setBackgroundResource(R.drawable.card_bg)
            clipToOutline = true
        }
        findViewById<LinearLayout>(R.id.thumbsRow).addView(iv)
        findViewById<TextView>(R.id.tvBillLbl).text = "${bills.size} ${getString(R.string.add_bills)} ✓"
    }

    /**
     * Item 0 opens the camera; any other item opens the multi-select picker limited to image
     * types.
     */
    private fun showBillPicker() {
        AlertDialog.Builder(this)
            .setTitle(R.string.add_bills)
            .setItems(arrayOf("📷  Camera", "🖼  Gallery")) { _, w ->
                if (w == 0) takePhoto.launch(null) else pickBills.launch("image/*")
            }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_entry)

        // Defaults let a bare intent still open the screen: type falls back to gave and balance to
        // 0.
        val type = intent.getStringExtra("type") ?: "gave"
        val name = intent.getStringExtra("name") ?: ""
        val bal = intent.getDoubleExtra("balance", 0.0)
        val photo = intent.getStringExtra("photo") ?: ""

        tvAmount = findViewById(R.id.tvAmount)
        tvExpr = findViewById(R.id.tvExpr)
        tvDate = findViewById(R.id.tvDate)
        etNote = findViewById(R.id.etNote)

        // The note label is visible only while the note has text, including text set by dictation.
        etNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.tvNoteLbl).visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        })

        // Set date
        tvDate.text = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())

        // Customer info
        findViewById<TextView>(R.id.tvName).text = name
        // Shows the first character of the name in upper case, or ? for an empty name.
        findViewById<TextView>(R.id.tvAvatar).text = name.firstOrNull()?.toString()?.uppercase() ?: "?"
        // A positive balance shows as due and a negative one as advance, as an absolute value
        // rounded to whole rupees; -250.6 shows ₹251 advance.
        findViewById<TextView>(R.id.tvDue).text =
            if (bal > 0) "₹${String.format("%.0f", bal)} ${getString(R.string.due)}"
            else if (bal < 0) "₹${String.format("%.0f", -bal)} ${getString(R.string.advance)}"
            else "₹0"

        // Avatar
        if (photo.isNotEmpty()) {
            // On a non-null decoded bitmap the photo replaces the letter avatar; a null result
            // leaves the letter showing.
            Util.bg({ decodePhoto(photo) }) { b ->
                if (b != null) {
                    findViewById<ImageView>(R.id.ivAvatar).setImageBitmap(b)
                    findViewById<TextView>(R.id.tvAvatar).visibility = View.GONE
                }
            }
        }

        // Back button
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        // Date picker
        findViewById<LinearLayout>(R.id.rowDate).setOnClickListener { pickDate() }

        // Bills
        findViewById<LinearLayout>(R.id.rowBills).setOnClickListener { showBillPicker() }

        // Mic
        findViewById<TextView>(R.id.btnMic).setOnClickListener {
            // launch throws when no app handles speech recognition, so that case becomes a toast
            // instead of a crash.
            try {
                speech.launch(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.add_notes))
                )
            } catch (e: Exception) {
                Util.toast(this, "Speech not available")
            }
        }

        // Confirm / save
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // With the pay lock on, save runs only from the auth callback; otherwise it runs at
            // once. Both paths save the type read from the intent.
            if (Session.getPayLockOn(this)){
                Util.auth(this, "Confirm payment") {
                        save(type)
                    }
            } else save(type)
        }

        // Build keypad
        buildKeypad()
    }

    /**
     * Keys are added in reading order. Each cell has width 0 and column weight 1, so columns share
     * the width equally, and operator keys get a different colour from digits.
     */
    private fun buildKeypad() {
        val keys = listOf(
            "1", "2", "3", "⌫",
            "4", "5", "6", "×",
            "7", "8", "9", "−",
            ".", "0", "=", "+"
        )
        val gl = findViewById<GridLayout>(R.id.keypad)
        val density = resources.displayMetrics.density

        keys.forEach { k ->
            val tv = TextView(this).apply {
                text = k
                textSize = 22f
                gravity = Gravity.CENTER
                setTextColor(
                    if (k in listOf("⌫", "×", "−", "+", "=")) 0xFF4A9E8A.toInt()
                    else 0xFF14213D.toInt()
                )
                setBackgroundColor(Color.WHITE)
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    height = (58 * density).toInt()
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(1, 1, 1, 1)
                }
                setOnClickListener { key(k) }
            }
            gl.addView(tv)
        }
    }

    /**
     * An operator is accepted only right after a digit, so the expression never starts with one or
     * doubles one. = replaces the expression with its value, or leaves it unchanged when eval
     * returns null. Digits are always appended.
     */
    private fun key(k: String) {
        when (k) {
            "⌫" -> expr = expr.dropLast(1)
            "+", "×", "−" -> if (expr.isNotEmpty() && expr.last().isDigit()) expr += k
            "." -> {
                // Current number, so a second decimal point is refused
                val tok = expr.takeLastWhile { it.isDigit() || it == '.' }
                // tok is the trailing number. For 12+3.5, tok is 3.5, so another point is refused;
                // for 12+, tok is empty, so a point waits until a digit is typed.
                if (tok.isNotEmpty() && !tok.contains('.')) expr += k
            }
            "=" -> { val r = eval(expr); expr = r?.let { fmt(it) } ?: expr }
            else -> expr += k
        }
        updateDisplay()
    }

    /**
     * When an operator is present, the large amount shows a live result and the small line shows
     * the expression, falling back to the raw text if eval returns null. A plain number is shown
     * as typed.
     */
    private fun updateDisplay() {
        val hasOp = expr.any { it in "×−+" }
        if (expr.isEmpty()) {
            tvAmount.text = "₹0"
            tvExpr.text = ""
        } else if (hasOp) {
            val r = eval(expr)
            tvAmount.text = if (r != null) "₹${fmt(r)}" else "₹$expr"
            tvExpr.text = expr.replace("−", "-")
        } else {
            tvAmount.text = "₹$expr"
            tvExpr.text = ""
        }
    }

    private fun eval(s: String): Double? {
        if (s.isEmpty()) return null
        val norm = s.replace("−", "-").replace("×", "*")
        // Lookarounds split before and after each operator that follows a digit, so 12+3*2 becomes
        // 12, +, 3, *, 2, and the leading minus of a negative result (-5+8) stays with its number.
        val toks = norm.split(Regex("(?<=\\d)(?=[*+-])|(?<=\\d[*+-])")).filter { it.isNotEmpty() }
        var res = toks.firstOrNull()?.toDoubleOrNull() ?: return null
        var i = 1
        // Operators apply strictly left to right with no precedence, so 12+3*2 gives 30. A
        // trailing operator or an unparsable number ends the loop and keeps the total so far; a
        // non-numeric first token returns null.
        while (i + 1 < toks.size) {
            val op = toks[i]
            val num = toks[i + 1].toDoubleOrNull() ?: break
            res = when (op) {
                "*" -> res * num
                "+" -> res + num
                "-" -> res - num
                else -> res
            }
            i += 2
        }
        return res
    }

    /**
     * Whole values print without decimals. Others are rounded to two places and lose trailing
     * zeros, so 3.456 becomes 3.46 and 2.50 becomes 2.5.
     */
    private fun fmt(d: Double): String =
        if (d == d.toLong().toDouble()) d.toLong().toString()
        else String.format(Locale.US, "%.2f", d).trimEnd('0').trimEnd('.')

    private fun pickDate() {
        val cal = Calendar.getInstance()
        // The dialog's month is zero-based. m+1 goes into txnDate while m indexes the
        // abbreviations, so m 0 is stored as 01 and shown as Jan.
        DatePickerDialog(this, { _, y, m, d ->
            txnDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)
            tvDate.text = String.format(
                "%02d %s %04d", d,
                arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[m],
                y
            )
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** The customer's stored photo, loaded like the other screens load it. */
    private fun decodePhoto(photo: String): Bitmap? = Api.loadBitmap(Api.BASE_URL + photo)

    /** Adds the entry on the date the picker left in txnDate. */
    private fun saveEntry(t: String, cid: Int, type: String, amt: Double, note: String, a: EntryActivity) =
        Api.addTransaction(t, cid, type, amt, note, a.txnDate)

    /** Sends one bill for the saved entry. */
    private fun saveBill(t: String, tid: Int, bytes: ByteArray, mime: String) = Api.uploadTxnPhoto(t, tid, bytes, mime)

    private fun save(type: String) {
        val amt = eval(expr)
        // A missing or non-positive total is refused with a toast. Without a session token the
        // method returns silently.
        if (amt == null || amt <= 0) {
            Util.toast(this, getString(R.string.enter_amount)); return
        }
        val t = Session.getToken(this) ?: return
        val cid = intent.getIntExtra("customer_id", 0)
        val nt = etNote.text.toString().trim()
        // On success, bills upload only when the response id is positive, each in its own
        // background call with an empty callback, so the screen finishes without waiting for them.
        // The sound flag defaults to true when absent.
        Util.bg({ saveEntry(t, cid, type, amt, nt, this@EntryActivity) }) { r ->
            if (Util.ok(r)) {
                val tid = r.optInt("id", 0)
                bills.forEach { (b, m) ->
                    if (tid > 0) Util.bg({ saveBill(t, tid, b, m) }) {}
                }
                if (r.optBoolean("sound", true)) Util.ding(this)
                Util.toast(this, getString(R.string.entry_added))
                finish()
            } else Util.toast(this, Util.err(r))
        }
    }
}
