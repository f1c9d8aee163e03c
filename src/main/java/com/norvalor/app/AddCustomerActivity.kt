/*
 * Collects a customer's name, mobile and address, and can fill the name and mobile from a phone
 * contact, then sends them with Api.addCustomer through Util.bg. Whenever the mobile field holds
 * exactly ten digits, it asks Api.defaulterCheck and lists any returned marks in a warning view. A
 * picked contact writes into the same mobile field that the watcher reads, so picking a contact
 * also runs this check.
 */
package com.norvalor.app

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/** Add a customer, with phone-contact picker and a cross-shop defaulter alert. */
class AddCustomerActivity : AppCompatActivity() {

    private lateinit var etName: EditText
    lateinit var etMobile: EditText

    /**
     * Registered as a field initializer, so it exists before the activity starts. Only the first
     * row of the picked phone entry is read.
     */
    private val pickContact: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data ?: return@registerForActivityResult
        val uri = data.data ?: return@registerForActivityResult
        contentResolver.query(
            uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                etName.setText(c.getString(0) ?: "")
                val raw = c.getString(1)?.filter { it.isDigit() } ?: ""
                // For example, "+91 98765 43210" filters to "919876543210", and this keeps
                // "9876543210".
                etMobile.setText(raw.takeLast(10))   // keep the last 10 digits
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a token the screen closes before any layout is set, so none of the view lookups
        // below run.
        Session.getToken(this) ?: run { finish(); return }
        setContentView(R.layout.activity_add_customer)
        setTitle(R.string.add_customer); supportActionBar?.setDisplayHomeAsUpEnabled(true)

        etName = findViewById(R.id.etName); etMobile = findViewById(R.id.etMobile)
        val etAddress = findViewById<EditText>(R.id.etAddress)

        findViewById<TextView>(R.id.btnContacts).setOnClickListener {
            pickContact.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
        }
        // as the mobile is typed, check the defaulter ledger
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val mob = s?.toString()?.filter { it.isDigit() } ?: ""
                // Only digits are counted, so "98765 43210" passes. Any other count, including 11,
                // hides the warning.
                if (mob.length == 10) checkDefaulter(mob) else findViewById<TextView>(R.id.tvDefWarn).visibility = View.GONE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val name = etName.text.toString().trim()
            // A blank name only marks the field with an error and sends nothing.
            if (name.isEmpty()) { etName.error = getString(R.string.customer_name); return@setOnClickListener }
            val token = Session.getToken(this) ?: return@setOnClickListener
            // The mobile and address are sent as typed and trimmed, with no digit filtering or
            // length check.
            Util.bg({ Api.addCustomer(token, name, etMobile.text.toString().trim(), etAddress.text.toString().trim()) }) { r ->
                if (Util.ok(r)) { Util.toast(this, getString(R.string.customer_added)); finish() }
                else Util.toast(this, Util.err(r))
            }
        }
    }

    private fun checkDefaulter(mob: String) {
        val token = Session.getToken(this) ?: return
        val warn: TextView = findViewById(R.id.tvDefWarn)
        Util.bg({ Api.defaulterCheck(token, mob) }) { r ->
            // A reply for a number that is no longer in the field is dropped.
            if (etMobile.text.filter { it.isDigit() }.toString() != mob) return@bg
            val marks = r.optJSONArray("marks")
            if (marks != null && marks.length() > 0) {
                val sb = StringBuilder()
                for (i in 0 until marks.length()) {
                    val m = marks.getJSONObject(i)
                    // Each mark becomes one line. optString gives an empty string for a missing
                    // key, so the shop and phone parts are skipped when absent.
                    sb.append("⚠️ ").append(m.optString("cust_name")).append(" — ")
                        .append(Util.money(m.optDouble("amount"))).append(" due")
                    val shop = m.optString("shop_name"); val sm = m.optString("shop_mobile")
                    if (shop.isNotEmpty()) sb.append(" at ").append(shop)
                    if (sm.isNotEmpty()) sb.append(" (").append(sm).append(")")
                    sb.append('\n')
                }
                // trim drops the trailing newline after the last mark.
                warn.text = sb.toString().trim(); warn.visibility = View.VISIBLE
            } else warn.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
