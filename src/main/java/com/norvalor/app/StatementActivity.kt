/*
 * Shows one customer's transactions as a filterable statement with payment and credit totals, and
 * exports the visible rows as plain text or as a paginated PDF. onCreate reads the customer name
 * and mobile from the intent, wires the filter and export buttons, then calls load. load calls
 * Api.transactions through Util.bg; its callback fills all and calls render. render rebuilds rows
 * from all using the current mode and refreshes the headers and the list. The adapter, share and
 * downloadPdf all read rows, so they reflect the most recent render.
 */
package com.norvalor.app

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Customer statement with columns: Date · Payment · Credit.
// PDF via PdfDocument, shared via FileProvider.
class StatementActivity : AppCompatActivity() {
    /**
     * all keeps every transaction from the last load, while rows holds the filtered, reversed
     * subset that the list, the shared text and the PDF read.
     */
    private val all = mutableListOf<JSONObject>()
    private val rows = mutableListOf<JSONObject>()
    private var custName = ""; private var custMobile = ""; private var shop = ""
    /**
     * Taken as reported by the server, so it does not change with the filter, unlike the big
     * figure that render computes.
     */
    private var balance = 0.0
    private var mode = "overall"   // overall | month | last | range
    /**
     * Both are zero-padded yyyy-MM-dd strings, so inRange can compare them as plain strings and
     * still get date order.
     */
    private var from = ""; private var to = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statement)
        supportActionBar?.hide()
        custName = intent.getStringExtra("name") ?: ""
        custMobile = intent.getStringExtra("mobile") ?: ""
        shop = Session.shopName(this)
        findViewById<TextView>(R.id.tvSub).text = ""
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rvStmt); rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<TextView>(R.id.fOverall).setOnClickListener { setMode("overall") }
        findViewById<TextView>(R.id.fMonth).setOnClickListener { setMode("month") }
        findViewById<TextView>(R.id.fLast).setOnClickListener { setMode("last") }
        findViewById<TextView>(R.id.fRange).setOnClickListener { pickRange() }
        findViewById<TextView>(R.id.btnShare).setOnClickListener { share() }
        findViewById<TextView>(R.id.btnDownload).setOnClickListener { downloadPdf() }

        load()
    }

    private fun load() {
        // Without a token nothing is fetched and the list stays empty.
        val t = Session.getToken(this) ?: return
        Util.bg({ Api.transactions(t, intent.getIntExtra("customer_id", 0)) }, { res ->
            if (!Util.ok(res)) { Util.toast(this, Util.err(res)); return@bg }
            val c = res.optJSONObject("customer")
            // The name falls back to the intent value when the customer object is absent, but the
            // mobile becomes empty in that case.
            custName = c?.let { Util.str(it, "name") } ?: custName; custMobile = c?.let { Util.str(it, "mobile") } ?: ""
            balance = res.optDouble("balance", 0.0)
            all.clear(); val a = res.optJSONArray("transactions")
            if (a != null) for (i in 0 until a.length()) all.add(a.getJSONObject(i))
            render()
        })
    }

    private fun setMode(m: String) { mode = m; render() }

    private fun pickRange() {
        val c = Calendar.getInstance()
        // DatePickerDialog months are zero-based, hence mo + 1, so month index 2 is written as 03.
        // The second picker opens only after a start date is chosen.
        DatePickerDialog(this, { _, y, mo, d -> from = "%04d-%02d-%02d".format(Locale.US, y, mo + 1, d)
            // mode switches to range only here, so cancelling the second picker leaves from
            // updated while the previous mode stays in effect.
            DatePickerDialog(this, { _, y2, mo2, d2 -> to = "%04d-%02d-%02d".format(Locale.US, y2, mo2 + 1, d2); mode = "range"; render() },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The month and last modes compare only the first seven characters of txn_date, the yyyy-MM
     * prefix, against a freshly formatted year and month.
     */
    private fun inRange(d: String): Boolean = when (mode) {
        "overall" -> true
        "month" -> d.substring(0, 7) == SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        "last" -> { val cal = Calendar.getInstance(); cal.add(Calendar.MONTH, -1)
            // Calendar.add rolls January back to December of the previous year, so last always
            // means the preceding calendar month.
            d.substring(0, 7) == SimpleDateFormat("yyyy-MM", Locale.US).format(cal.time) }
        "range" -> d >= from && d <= to
        else -> true
    }

    private fun render() {
        // rows is the reverse of the server order, and share and downloadPdf reverse it again.
        rows.clear(); rows.addAll(all.filter { inRange(it.optString("txn_date")) }.reversed())
        adapter.notifyDataSetChanged()
        // Only the types got and gave count toward the totals, but every filtered row is still
        // listed, and the adapter puts any non-gave row in the Payment column.
        val pay = rows.filter { it.optString("type") == "got" }; val cr = rows.filter { it.optString("type") == "gave" }
        val payAmt = pay.sumOf { it.optDouble("amount") }; val crAmt = cr.sumOf { it.optDouble("amount") }
        findViewById<TextView>(R.id.tvPayHdr).text = "Payment (${pay.size})\n${Util.money(payAmt)}"
        findViewById<TextView>(R.id.tvCreditHdr).text = "Credit (${cr.size})\n${Util.money(crAmt)}"
        // Credit minus payment over the visible rows, so credit 500 and payment 200 show 300.
        findViewById<TextView>(R.id.tvBig).text = Util.money(crAmt - payAmt)
        findViewById<TextView>(R.id.tvAsOf).text = "Balance | " + SimpleDateFormat("dd MMM, yyyy", Locale.US).format(Date())
        findViewById<TextView>(R.id.tvSub).text = "Current Balance ${Util.money(balance)}"
    }

    /**
     * This property is initialised during construction, before onCreate runs, so the assignment in
     * onCreate already sees it.
     */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.row_stmt, p, false)) {}
        override fun getItemCount() = rows.size
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val t = rows[i]; val d = fmtParts(t.optString("txn_date"))
            h.itemView.findViewById<TextView>(R.id.tvDay).text = d.first
            h.itemView.findViewById<TextView>(R.id.tvMon).text = d.second.uppercase()
            val isGave = t.optString("type") == "gave"; val v = Util.money(t.optDouble("amount"))
            h.itemView.findViewById<TextView>(R.id.tvPay).text = if (isGave) "" else v
            h.itemView.findViewById<TextView>(R.id.tvCredit).text = if (isGave) v else ""
        }
    }

    /**
     * If parsing throws, the day falls back to the first two characters of the raw string and the
     * month to an empty string.
     */
    private fun fmtParts(d: String) = try { val p = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d)!!
        SimpleDateFormat("dd", Locale.US).format(p) to SimpleDateFormat("MMM", Locale.US).format(p) } catch (e: Exception) { d.take(2) to "" }

    private fun share() {
        val sb = StringBuilder("📒 Statement — $custName ($shop)\n\n")
        // Reversing rows lists the lines in server order, and types other than gave are labelled
        // Payment.
        rows.reversed().forEach { t -> sb.append("${t.optString("txn_date")}  ${if (t.optString("type")=="gave") "Credit " else "Payment"}  ${Util.money(t.optDouble("amount"))}\n") }
        // A positive balance reads as Due and a negative one as Advance, both shown as an absolute
        // value, so -150 prints as 150 Advance.
        sb.append("\nBalance: ${Util.money(kotlin.math.abs(balance))} ${if (balance>0) "Due" else if (balance<0) "Advance" else "Settled"}").append("\n— NorvaLor")
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sb.toString()), "Share statement"))
    }

    private fun downloadPdf() {
        try {
            // 595 by 842 points is A4 at 72 points per inch.
            val doc = PdfDocument(); val pw = 595; val ph = 842
            var pageNo = 1
            var page = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, pageNo).create()); var c = page.canvas
            val pBold = Paint().apply { textSize = 18f; typeface = Typeface.DEFAULT_BOLD; color = 0xFF14213D.toInt() }
            val pT = Paint().apply { textSize = 12f; color = 0xFF14213D.toInt() }
            val pG = Paint().apply { textSize = 12f; color = 0xFF16A34A.toInt() }
            val pRd = Paint().apply { textSize = 12f; color = 0xFFDC2626.toInt() }
            var y = 50f
            c.drawText("Customer Statement — $custName", 40f, y, pBold); y += 22f
            c.drawText("$shop  ·  ${SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date())}", 40f, y, pT); y += 30f
            // headers
            c.drawText("Date", 40f, y, pBold); c.drawText("Payment", pw/2f, y, pBold); c.drawText("Credit", pw-120f, y, pBold); y += 8f
            c.drawLine(40f, y, pw-40f, y, pT); y += 18f
            for (t in rows.reversed()) {
                // Once y passes 782, the current page is finished and a new one starts at y = 50,
                // without repeating the column headers.
                if (y > ph - 60) { doc.finishPage(page); pageNo++; page = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, pageNo).create()); c = page.canvas; y = 50f }
                val isGave = t.optString("type") == "gave"
                c.drawText(t.optString("txn_date"), 40f, y, pT)
                // Each amount is drawn in only one column, so one of the two drawText calls writes
                // an empty string.
                c.drawText(if (isGave) "" else Util.money(t.optDouble("amount")), pw/2f, y, pG)
                c.drawText(if (isGave) Util.money(t.optDouble("amount")) else "", pw-120f, y, pRd)
                y += 20f
            }
            // Uses the server balance with the same Due, Advance and Settled wording as the shared
            // text.
            y += 14f; c.drawText("Balance: ${Util.money(kotlin.math.abs(balance))} ${if (balance>0) "Due" else if (balance<0) "Advance" else "Settled"}", 40f, y, pBold)
            doc.finishPage(page)
            // Spaces in the name become underscores, and a later export for the same name
            // overwrites this file in cacheDir.
            val f = File(cacheDir, "statement_${custName.replace(" ", "_")}.pdf")
            FileOutputStream(f).use { doc.writeTo(it) }; doc.close()
            // The read-permission flag added below lets the receiving app open this content URI.
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", f)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Download statement"))
        } catch (e: Exception) { Util.toast(this, "PDF error: ${e.message}") }
    }
}
