package com.norvalor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/** Ledger home: the shop's customers with their balances. */
class MainActivity : AppCompatActivity() {
    /**
     * The adapter holds this same list, so fill it in place and never reassign it.
     */
    private val customers = mutableListOf<JSONObject>()
    private lateinit var adapter: CustomerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.getToken(this) == null) { finish(); return }
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.tvShop).text = Session.shopName(this)

        adapter = CustomerAdapter(customers) { c ->
            startActivity(Intent(this, CustomerActivity::class.java).putExtra("customer_id", c.getInt("id")))
        }
        val rv = findViewById<RecyclerView>(R.id.rvCustomers)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<Button>(R.id.btnAddCustomer).setOnClickListener {
            startActivity(Intent(this, AddCustomerActivity::class.java))
        }
        NavBar.bind(this, "ledger")
    }

    /**
     * Reloading on every resume shows customers added or changed on the other screens.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        val token = Session.getToken(this) ?: return
        Util.bg({ Api.customers(token) }) { r ->
            if (!Util.ok(r)) { Util.toast(this, Util.err(r)); return@bg }
            customers.clear()
            val arr = r.optJSONArray("customers")
            if (arr != null) for (i in 0 until arr.length()) customers.add(arr.getJSONObject(i))
            adapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.tvEmpty).visibility = if (customers.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
