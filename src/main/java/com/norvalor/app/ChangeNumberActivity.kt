/*
 * Changes the account's mobile number in two steps driven by one button. The first tap sends the
 * new number with step "send". Once the server accepts it, sent becomes true and later taps send
 * the typed OTP with step "verify" to the same endpoint. The fields sent and newMobile carry state
 * between taps, and updateInfo rewrites the info text from them.
 */
package com.norvalor.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class ChangeNumberActivity : AppCompatActivity() {

    /**
     * Set only after the send step succeeds and never reset, so it picks which branch the button
     * runs.
     */
    private var sent = false
    /**
     * Digits-only number captured at the send step and reused unchanged for the verify step.
     */
    private var newMobile = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_number)
        setTitle(R.string.change_mobile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val etNew = findViewById<EditText>(R.id.etNew)
        val etOtp = findViewById<EditText>(R.id.etOtp)
        val tvDev = findViewById<TextView>(R.id.tvDevOtp)
        val btn = findViewById<Button>(R.id.btnVerify)

        // The old number is only displayed here; it is not sent in either request.
        val old = intent.getStringExtra("mobile").orEmpty()
        findViewById<TextView>(R.id.tvOld).text = "Old Number\n+91 $old"
        updateInfo()

        btn.setOnClickListener {
            val t = Session.getToken(this) ?: return@setOnClickListener
            if (!sent) {
                // Non-digits are stripped, so "98765 43210" passes; a typed "+91" prefix makes
                // twelve digits and is rejected.
                newMobile = etNew.text.toString().filter { it.isDigit() }
                if (newMobile.length != 10) { etNew.error = "10-digit number"; return@setOnClickListener }
                Util.bg({ changeMobileCall(t, newMobile, "send", "") }) { r ->
                    if (Util.ok(r)) {
                        sent = true
                        // Disabling the field keeps the shown number equal to newMobile, which the
                        // verify step uses.
                        etNew.isEnabled = false
                        etOtp.visibility = View.VISIBLE
                        // The code is shown only when the response carries a non-empty dev_otp.
                        r.optString("dev_otp").takeIf { it.isNotEmpty() }?.let { otp ->
                            tvDev.text = "Dev OTP: $otp"; tvDev.visibility = View.VISIBLE
                        }
                        updateInfo()
                        etOtp.requestFocus()
                    } else Util.toast(this, Util.err(r))
                }
            } else {
                val otp = etOtp.text.toString().trim()
                if (otp.isEmpty()) { etOtp.error = "OTP"; return@setOnClickListener }
                Util.bg({ changeMobileCall(t, newMobile, "verify", otp) }) { r ->
                    if (Util.ok(r)) { Util.toast(this, "✓ " + getString(R.string.saved)); finish() }
                    else Util.toast(this, Util.err(r))
                }
            }
        }
    }

    /**
     * Both steps post the same JSON shape; the send step passes an empty otp.
     */
    private fun changeMobileCall(t: String, mobile: String, step: String, otp: String) =
        Api.post("api/change_mobile.php",
            JSONObject().put("mobile", mobile).put("step", step).put("otp", otp), t)

    private fun updateInfo() {
        findViewById<TextView>(R.id.tvInfo).text =
            "Changing number will migrate all your data to the new number.\n\n" +
            "Make sure, you are able to receive SMS on new number.\n\n" +
            if (sent) "An OTP has been sent on $newMobile to verify the user."
            else "An OTP will be send on new number to verify the user."
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
