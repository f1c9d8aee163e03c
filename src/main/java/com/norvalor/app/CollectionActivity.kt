/*
 * Shows customers whose balance is above zero, largest first, with their combined total and count.
 * onCreate hands the shared due list to a CustomerAdapter, whose row tap opens CustomerActivity
 * with the customer id. onResume calls load each time the screen comes back, so returning from a
 * customer screen refetches the list.
 */
package com.norvalor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class CollectionActivity : AppCompatActivity() {
    private val due = mutableListOf<JSONObject>()
    private lateinit var adapter: CustomerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no token from Session the activity closes before any layout is set.
        if (Session.getToken(this) == null) { finish(); return }
        setContentView(R.layout.activity_collection)
        setTitle(R.string.collection)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter holds this same due list, so load must change it in place rather than assign
        // a new list.
        adapter = CustomerAdapter(due) { c ->
            startActivity(Intent(this, CustomerActivity::class.java).putExtra("customer_id", c.getInt("id")))
        }
        val rv = findViewById<RecyclerView>(R.id.rvDue)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        NavBar.bind(this, "collection")
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        val token = Session.getToken(this) ?: return
        Util.bg({ Api.customers(token) }) { r ->
            if (!Util.ok(r)) { Util.toast(this, Util.err(r)); return@bg }
            // Only balances above zero are kept and summed; for balances 50, 0 and -20 the list
            // holds one customer and the total is 50.
            due.clear(); var total = 0.0
            val arr = r.optJSONArray("customers")
            if (arr != null) for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i); val b = c.optDouble("balance", 0.0)
                if (b > 0) { due.add(c); total += b }
            }
            due.sortByDescending { it.optDouble("balance", 0.0) }
            adapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.tvTotal).text = Util.money(total)
            findViewById<TextView>(R.id.tvCount).text = "${due.size} ${getString(R.string.due)}"
            // The empty message shows only when no customer has a positive balance or the response
            // had no customers array.
            findViewById<TextView>(R.id.tvEmpty).visibility = if (due.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
