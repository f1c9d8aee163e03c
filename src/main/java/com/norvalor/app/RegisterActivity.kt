/*
 * RegisterActivity completes signup for a mobile number that already has a "reg_token" handed over
 * in the launching intent. It requires owner and shop names, collects the optional profile fields,
 * and sends them with the token through Api.register. On success it stores the returned auth
 * token, shop details and sound preference in Session. It then starts MainActivity and ends this
 * task's activities so that Back cannot reach registration again.
 */
package com.norvalor.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Without a reg_token the screen closes at once, and the return leaves onCreate before any
        // views are wired.
        val regToken = intent.getStringExtra("reg_token") ?: run { finish(); return }
        findViewById<TextView>(R.id.tvMobile).text = "+91 " + intent.getStringExtra("mobile")

        val etOwner = findViewById<EditText>(R.id.etOwner)
        val etShop = findViewById<EditText>(R.id.etShop)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etBusiness = findViewById<EditText>(R.id.etBusiness)
        val etAddress = findViewById<EditText>(R.id.etAddress)
        val etCity = findViewById<EditText>(R.id.etCity)
        val etState = findViewById<EditText>(R.id.etState)
        val etPin = findViewById<EditText>(R.id.etPin)
        val btn = findViewById<Button>(R.id.btnCreate)

        btn.setOnClickListener {
            val owner = etOwner.text.toString().trim()
            val shop = etShop.text.toString().trim()
            // Only owner and shop are mandatory; a blank one gets an error marker and no request
            // is sent.
            if (owner.isEmpty()) { etOwner.error = getString(R.string.owner_name); return@setOnClickListener }
            if (shop.isEmpty()) { etShop.error = getString(R.string.shop_name); return@setOnClickListener }
            // The button stays disabled until the response callback re-enables it, which stops
            // duplicate registrations from repeated taps.
            btn.isEnabled = false
            Util.bg({
                // Optional fields go as trimmed strings, so an untouched field is sent as "". Only
                // a Hindi system locale sends "hi"; a Marathi locale, for example, sends "en".
                Api.register(regToken, mapOf(
                    "owner_name" to owner, "shop_name" to shop,
                    "email" to etEmail.text.toString().trim(),
                    "business_type" to etBusiness.text.toString().trim(),
                    "address" to etAddress.text.toString().trim(),
                    "city" to etCity.text.toString().trim(),
                    "state" to etState.text.toString().trim(),
                    "pincode" to etPin.text.toString().trim(),
                    // default language from the phone's system language
                    "language" to (if (resources.configuration.locales[0].language == "hi") "hi" else "en")
                ))
            }) { r ->
                btn.isEnabled = true
                if (Util.ok(r)) {
                    // Session's Context extensions only resolve inside Session.run, so
                    // this@RegisterActivity supplies the Context receiver.
                    Session.run { this@RegisterActivity.token = r.optString("token") }
                    r.optJSONObject("shopkeeper")?.let {
                        Session.saveShop(this, it.optString("shop_name"), it.optString("owner_name"), it.optString("mobile"))
                        // A missing sound_enabled counts as 1, so sound is on unless the server
                        // says 0.
                        Session.run { this@RegisterActivity.soundOn = it.optInt("sound_enabled", 1) == 1 }
                    }
                    Util.toast(this, getString(R.string.account_created))
                    startActivity(Intent(this, MainActivity::class.java))
                    // finishAffinity closes this screen and any login screens below it in the
                    // task, leaving MainActivity as the root.
                    finishAffinity()
                } else Util.toast(this, Util.err(r))
            }
        }
    }
}
