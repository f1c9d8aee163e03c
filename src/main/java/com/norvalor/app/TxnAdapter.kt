/*
 * Binds a list of JSON transaction records to chat-style RecyclerView rows inflated from row_txn.
 * Each bind reads one record: it shows a date pill when its txn_date differs from the previous
 * item's, places and colours the bubble by whether type is "gave", loads the first bill image in
 * the background and recomputes a running balance from the items before it. Tapping a row opens
 * TxnDetailActivity with the record's fields plus custName and custPhoto.
 */
package com.norvalor.app

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class TxnAdapter(private val items: List<JSONObject>) : RecyclerView.Adapter<TxnAdapter.VH>() {

    /**
     * These are read inside the click listener when a row is tapped, so values assigned after
     * binding still reach the detail page.
     */
    var custName: String = ""
    var custPhoto: String = ""

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val datePill: TextView = v.findViewById(R.id.tvDatePill)
        val rowWrap: LinearLayout = v.findViewById(R.id.rowWrap)
        val bubble: LinearLayout = v.findViewById(R.id.bubble)
        val arrow: TextView = v.findViewById(R.id.tvArrow)
        val amt: TextView = v.findViewById(R.id.tvAmt)
        val time: TextView = v.findViewById(R.id.tvTime)
        val note: TextView = v.findViewById(R.id.tvNote)
        val bill: ImageView = v.findViewById(R.id.ivBill)
        val runBal: TextView = v.findViewById(R.id.tvRunBal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.row_txn, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val t = items[pos]
        val ctx = holder.itemView.context
        val amt = t.optDouble("amount", 0.0)
        val isGave = t.optString("type") == "gave"
        val green = 0xFF16A34A.toInt()
        val red = 0xFFDC2626.toInt()
        val muted = 0xFF64748B.toInt()

        // date group divider
        val date = t.optString("txn_date")
        // Adjacent items with the same date share one pill; for example, dates A, A, B show pills
        // at positions 0 and 2 only.
        val prevDate = if (pos > 0) items[pos - 1].optString("txn_date") else ""
        if (date != prevDate) {
            holder.datePill.visibility = View.VISIBLE
            holder.datePill.text = dateLabel(ctx, date)
        } else holder.datePill.visibility = View.GONE

        // alignment + colors
        holder.rowWrap.gravity = if (isGave) Gravity.END else Gravity.START
        holder.bubble.setBackgroundResource(
            if (isGave) R.drawable.bubble_gave else R.drawable.bubble_got
        )
        holder.arrow.text = if (isGave) "↑" else "↓"
        holder.arrow.setTextColor(if (isGave) red else green)
        holder.amt.text = Util.money(amt)
        holder.amt.setTextColor(0xFF14213D.toInt())
        holder.time.text = timeOf(t.optString("created_at"))
        // org.json's optString turns a JSON null into the text "null", so null is checked first
        // and mapped to an empty, hidden note.
        val note = if (t.isNull("note")) "" else t.optString("note")
        holder.note.text = note
        holder.note.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE

        // bill images
        holder.bill.visibility = View.GONE
        // Holders are recycled, so the old image is cleared and the holder is tagged with this
        // record's id for the async load to check against.
        holder.bill.setImageDrawable(null)
        holder.bill.tag = t.optInt("id")
        // bill_image holds comma-separated paths with empty pieces dropped, so "a.jpg,,b.jpg"
        // yields two bills.
        val bills = if (t.isNull("bill_image")) emptyList()
            else t.optString("bill_image").split(",").filter { it.isNotEmpty() }
        if (bills.isNotEmpty()) {
            val tid = t.optInt("id"); val url = Api.BASE_URL + bills.first()
            holder.bill.visibility = View.VISIBLE
            holder.bill.setOnClickListener { Util.showImages(ctx, bills.map { Api.BASE_URL + it }) }
            // Appends an attachment count to the time only when there is more than one bill.
            if (bills.size > 1) holder.time.text = "${holder.time.text}  📎×${bills.size}"
            // The bitmap is applied only if the holder's tag still equals this record's id, so a
            // late load is not drawn onto a row that was rebound to another record.
            Util.bg({ Api.loadBitmap(url) }) { bmp ->
                if (bmp != null && holder.bill.tag == tid) holder.bill.setImageBitmap(bmp)
            }
        }

        // running balance (sum of items 0..pos)
        var run = 0.0
        // The balance is rebuilt on every bind by summing items 0 through pos, adding "gave"
        // amounts and subtracting all others, so the work grows with position.
        for (i in 0..pos) {
            val row = items[i]
            run += if (row.optString("type") == "gave") row.optDouble("amount") else -row.optDouble("amount")
        }
        when {
            // For example, gave 100 then got 30 gives run 70, shown green as due. Got 50 alone
            // gives -50, shown muted as 50 advance.
            run > 0 -> { holder.runBal.text = "${Util.money(run)} ${ctx.getString(R.string.due)}"; holder.runBal.setTextColor(green) }
            run < 0 -> { holder.runBal.text = "${Util.money(-run)} ${ctx.getString(R.string.advance)}"; holder.runBal.setTextColor(muted) }
            else -> { holder.runBal.text = Util.money(0.0); holder.runBal.setTextColor(muted) }
        }
        // The cast requires the balance view's parent to be a LinearLayout; the gravity aligns the
        // balance with the same side as the bubble.
        holder.runBal.layoutParams = (holder.runBal.layoutParams as LinearLayout.LayoutParams).apply {
            gravity = if (isGave) Gravity.END else Gravity.START
        }

        // tap → transaction detail page
        holder.itemView.setOnClickListener {
            // Extras are read from the record at tap time, with null note and bill_image sent as
            // empty strings.
            ctx.startActivity(
                Intent(ctx, TxnDetailActivity::class.java)
                    .putExtra("id", t.optInt("id"))
                    .putExtra("type", t.optString("type"))
                    .putExtra("amount", t.optDouble("amount"))
                    .putExtra("note", if (t.isNull("note")) "" else t.optString("note"))
                    .putExtra("txn_date", t.optString("txn_date"))
                    .putExtra("created_at", t.optString("created_at"))
                    .putExtra("bill_image", if (t.isNull("bill_image")) "" else t.optString("bill_image"))
                    .putExtra("name", custName)
                    .putExtra("photo", custPhoto)
            )
        }
    }

    /**
     * Matches yyyy-MM-dd strings for today and yesterday first. Any other date is reformatted as
     * day, short month and year in the device locale, and an unparseable value is returned
     * unchanged.
     */
    private fun dateLabel(ctx: Context, date: String): String {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val cal = Calendar.getInstance(); cal.add(Calendar.DATE, -1)
        val yest = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        return when (date) {
            today -> ctx.getString(R.string.today)
            yest -> ctx.getString(R.string.yesterday)
            else -> try {
                val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)
                SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(d)
            } catch (e: Exception) { date }
        }
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a 12-hour time with an AM/PM marker, and
     * returns empty text on any parse failure.
     */
    private fun timeOf(created: String): String = try {
        val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(created)
        SimpleDateFormat("hh:mm a", Locale.getDefault()).format(d)
    } catch (e: Exception) { "" }
}
