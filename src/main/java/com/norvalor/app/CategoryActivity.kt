/*
 * Shows shop categories in two titled sections, "popular" and then "others", each built at runtime
 * as rows of four tappable cells. onCreate adds both sections through addSection. Tapping a cell
 * calls select, which saves that category's value to the user's profile on a background call. On
 * success the screen closes with RESULT_OK.
 */
package com.norvalor.app

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CategoryActivity : AppCompatActivity() {

    /**
     * Only value is sent to the server as the category; emoji and labelRes are used only to draw
     * the cell.
     */
    private data class Cat(val value: String, val emoji: String, val labelRes: Int)

    private val popular = listOf(
        Cat("Apparels Store", "👗", R.string.cat_apparels),
        Cat("Eatery", "🍽", R.string.cat_eatery),
        Cat("Electronics", "💻", R.string.cat_electronics),
        Cat("Fruit & Vegetable & Dairy", "🥗", R.string.cat_fvd),
        Cat("Kirana", "🛒", R.string.cat_kirana),
        Cat("Medical Store", "💊", R.string.cat_medical),
        Cat("Mobile Recharge", "📱", R.string.cat_mobile),
        Cat("Pan Shop", "🍃", R.string.cat_pan)
    )
    private val others = listOf(
        Cat("Decor & Interiors", "🛋", R.string.cat_decor),
        Cat("Fancy", "🎀", R.string.cat_fancy),
        Cat("Financial Services", "💰", R.string.cat_financial),
        Cat("Hardware", "🔧", R.string.cat_hardware),
        Cat("Hotel", "🏨", R.string.cat_hotel),
        Cat("Jewellery", "💍", R.string.cat_jewellery),
        Cat("Photo Studio", "📷", R.string.cat_photo),
        Cat("Repair Services", "🛠", R.string.cat_repair),
        Cat("School", "🏫", R.string.cat_school),
        Cat("Transport", "🚚", R.string.cat_transport),
        Cat("Travel Agent", "✈", R.string.cat_travel),
        Cat("Others", "➕", R.string.cat_others)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        setTitle(R.string.select_category_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val container = findViewById<LinearLayout>(R.id.gridContainer)
        addSection(container, getString(R.string.popular), popular)
        addSection(container, getString(R.string.others), others)
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Adds a header, then one horizontal card row per group of four categories; the eight popular
     * entries make two rows and the twelve others make three.
     */
    private fun addSection(parent: LinearLayout, title: String, cats: List<Cat>) {
        val hdr = TextView(this).apply {
            text = title
            textSize = 14f
            setTextColor(0xFF64748B.toInt())
            setPadding(dp(6), dp(6), 0, dp(10))
        }
        parent.addView(hdr)

        // 4 cells per row
        cats.chunked(4).forEach { rowCats ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setBackgroundResource(R.drawable.card_bg)
                setPadding(0, dp(6), 0, dp(6))
            }
            rowCats.forEach { c ->
                val cell = layoutInflater.inflate(R.layout.cell_category, row, false)
                cell.findViewById<TextView>(R.id.tvIcon).text = c.emoji
                cell.findViewById<TextView>(R.id.tvLabel).text = getString(c.labelRes)
                cell.setOnClickListener { select(c.value) }
                row.addView(cell)
            }
            // pad incomplete rows
            repeat(4 - rowCats.size) {
                val spacer = LinearLayout(this)
                spacer.layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                row.addView(spacer)
            }
            parent.addView(row)
        }
    }

    private fun select(value: String) {
        // Without a stored token the tap is ignored and the screen stays open.
        val t = Session.getToken(this) ?: return
        // On success the caller gets RESULT_OK and this screen closes; otherwise the server's
        // error is toasted and the user can pick again.
        Util.bg({ Api.saveProfile(t, mapOf("category" to value)) }) { r ->
            if (Util.ok(r)) { setResult(Activity.RESULT_OK); finish() } else Util.toast(this, Util.err(r))
        }
    }

    /**
     * Converts dp to pixels, truncating; e.g. 6 dp at density 2.75 gives 16.5, stored as 16 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
