/*
 * Fills customer rows with name, mobile, a defaulter marker, an avatar and a balance. Each row
 * starts with a letter avatar and, for a non-empty profile_image, loads the picture through
 * Util.bg. The balance sign picks the wording and color.
 */
package com.norvalor.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class CustomerAdapter(
    private val items: List<JSONObject>,
    private val onClick: (JSONObject) -> Unit
) : RecyclerView.Adapter<CustomerAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.tvAvatar)
        val ivAvatar: ImageView = v.findViewById(R.id.ivAvatar)
        val name: TextView = v.findViewById(R.id.tvName)
        val mobile: TextView = v.findViewById(R.id.tvMobile)
        val balance: TextView = v.findViewById(R.id.tvBalance)
        val balLabel: TextView = v.findViewById(R.id.tvBalLabel)
        val def: TextView = v.findViewById(R.id.tvDef)
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int) =
        VH(LayoutInflater.from(p.context).inflate(R.layout.row_customer, p, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val c = items[pos]
        val bal = c.optDouble("balance", 0.0)
        h.name.text = c.optString("name")
        // org.json turns a JSON null into the text "null" through optString, so null is checked
        // first.
        h.mobile.text = if (c.isNull("mobile")) "" else c.optString("mobile")
        h.def.visibility = if (c.optInt("defaulter") > 0) View.VISIBLE else View.GONE
        // An empty name shows "?" instead of a letter.
        h.avatar.text = c.optString("name").firstOrNull()?.uppercase() ?: "?"
        // show photo if it exists
        h.avatar.visibility = View.VISIBLE
        // Clears the picture and sets the tag for this binding, because a recycled holder may
        // still show an earlier customer's image.
        h.ivAvatar.setImageDrawable(null)
        h.ivAvatar.tag = c.optInt("id")
        if (!c.isNull("profile_image") && c.optString("profile_image").isNotEmpty()) {
            val cid = c.optInt("id"); val path = c.optString("profile_image")
            Util.bg({ Api.loadBitmap(Api.BASE_URL + path) }) { bmp ->
                if (bmp != null && h.ivAvatar.tag == cid) {
                    h.ivAvatar.setImageBitmap(bmp); h.avatar.visibility = View.GONE
                }
            }
        }
        when {
            bal > 0 -> { h.balance.text = Util.money(bal); h.balance.setTextColor(0xFF16A34A.toInt())
                h.balLabel.text = h.itemView.context.getString(R.string.due); h.balLabel.setTextColor(0xFF16A34A.toInt()) }
            // A negative balance is negated for display, so -250 shows as 250 labelled advance.
            bal < 0 -> { h.balance.text = Util.money(-bal); h.balance.setTextColor(0xFFDC2626.toInt())
                h.balLabel.text = h.itemView.context.getString(R.string.advance); h.balLabel.setTextColor(0xFFDC2626.toInt()) }
            else -> { h.balance.text = h.itemView.context.getString(R.string.settled); h.balance.setTextColor(0xFF64748B.toInt()); h.balLabel.text = "" }
        }
        h.itemView.setOnClickListener { onClick(c) }
    }
}
