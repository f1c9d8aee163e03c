/*
 * Runs a two-step phone login: sendOtp validates the number and requests a code, then verifyOtp
 * submits the code for that number. A stored session token skips the screen straight to
 * MainActivity. The server's status then either saves the token and shop profile and opens the
 * main screen, or passes a registration token to RegisterActivity.
 */
package com.norvalor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    private lateinit var etMobile: EditText
    private lateinit var etOtp: EditText
    private lateinit var btnSend: Button
    private lateinit var btnVerify: Button
    private lateinit var btnResend: TextView
    private lateinit var tvDevOtp: TextView
    private lateinit var progress: ProgressBar

    /**
     * Captured in sendOtp and reused by verifyOtp, so editing the field after sending does not
     * change the number that is verified.
     */
    private var mobile = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves the lateinit views unset, which is fine because
        // no handler is attached on this path.
        if (Session.getToken(this) != null) { goMain(); return }
        setContentView(R.layout.activity_login)

        etMobile = findViewById(R.id.etMobile)
        etOtp = findViewById(R.id.etOtp)
        btnSend = findViewById(R.id.btnSend)
        btnVerify = findViewById(R.id.btnVerify)
        btnResend = findViewById(R.id.btnResend)
        tvDevOtp = findViewById(R.id.tvDevOtp)
        progress = findViewById(R.id.progress)

        btnSend.setOnClickListener { sendOtp() }
        btnVerify.setOnClickListener { verifyOtp() }
        btnResend.setOnClickListener { sendOtp() }
    }

    private fun loading(on: Boolean) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
        btnSend.isEnabled = !on
        btnVerify.isEnabled = !on
    }

    private fun sendOtp() {
        mobile = etMobile.text.toString().trim()
        // Only length is checked: a 9-character entry shows the error and makes no request, while
        // any 10 characters pass.
        if (mobile.length != 10) { etMobile.error = getString(R.string.invalid_mobile); return }
        loading(true)
        Util.bg({ Api.sendOtp(mobile) }) { r ->
            loading(false)
            if (Util.ok(r)) {
                // On success the screen switches to the code step, and resend runs sendOtp again,
                // re-reading the number field.
                etOtp.visibility = View.VISIBLE
                btnVerify.visibility = View.VISIBLE
                btnResend.visibility = View.VISIBLE
                btnSend.visibility = View.GONE
                Util.toast(this, getString(R.string.otp_sent))
                // optString yields an empty string for a missing key, so the label stays hidden
                // unless the response carries a value.
                r.optString("dev_otp").takeIf { it.isNotEmpty() }?.let {
                    tvDevOtp.text = "DEV OTP: $it"
                    tvDevOtp.visibility = View.VISIBLE
                }
                etOtp.requestFocus()
            } else Util.toast(this, Util.err(r))
        }
    }

    private fun verifyOtp() {
        val otp = etOtp.text.toString().trim()
        if (otp.length < 4) { etOtp.error = getString(R.string.enter_otp); return }
        loading(true)
        Util.bg({ Api.verifyOtp(mobile, otp) }) { r ->
            loading(false)
            if (!Util.ok(r)) { Util.toast(this, getString(R.string.invalid_otp)); return@bg }
            // A "register" result opens RegisterActivity without finishing this screen, while
            // "login" finishes it via goMain.
            when (r.optString("status")) {
                "login" -> {
                    Session.setToken(this, r.optString("token"))
                    r.optJSONObject("shopkeeper")?.let {
                        Session.saveShop(this, it.optString("shop_name"),
                            it.optString("owner_name"), it.optString("mobile"))
                        // A missing key counts as 1, so sound stays on, while any other number
                        // turns it off.
                        Session.setSoundOn(this, it.optInt("sound_enabled", 1) == 1)
                    }
                    goMain()
                }
                "register" -> startActivity(
                    Intent(this, RegisterActivity::class.java)
                        .putExtra("reg_token", r.optString("reg_token"))
                        .putExtra("mobile", mobile)
                )
                else -> Util.toast(this, Util.err(r))
            }
        }
    }

    /**
     * Finishing removes this screen from the back stack, so Back from MainActivity does not return
     * to login.
     */
    private fun goMain() { startActivity(Intent(this, MainActivity::class.java)); finish() }
}
