/*
 * Groups small helpers that activities share: a runner that does work on a fresh thread and hands
 * the result to the main looper, rupee formatting, readers for JSON result fields, a fullscreen
 * dialog that pages through image URLs, a PIN and biometric gate, and a short notification tone.
 * The image dialog fetches through bg, and auth falls back to askPin. The PIN, biometric and sound
 * settings are read from Session on every call. The view, dialog and toast helpers build UI, so
 * callers run them on the main thread.
 */
package com.norvalor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

// --------- async helpers ---------

object Util {
    /**
     * Each call starts a new thread. done runs on the main thread only if block returns, because
     * an exception from block ends the thread before anything is posted.
     */
    fun <T> bg(block: () -> T, done: (T) -> Unit) {
        Thread {
            val r = block()
            Handler(Looper.getMainLooper()).post { done(r) }
        }.start()
    }

    fun toast(act: Activity, msg: String) {
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
    }

    fun money(v: Double): String {
        val nf = NumberFormat.getNumberInstance(Locale("en", "IN"))
        // Whole values print with no decimals and others with up to two, so 40.0 gives "₹40" and
        // 12.5 gives "₹12.5".
        nf.maximumFractionDigits = if (v % 1.0 == 0.0) 0 else 2
        return "₹" + nf.format(v)
    }

    // --------- JSON result helpers ---------

    fun JSONObject.ok(): Boolean = optBoolean("ok", false)
    /**
     * A missing "error" key gives "unknown_error" rather than an empty string.
     */
    fun JSONObject.err(): String = optString("error", "unknown_error")
    /**
     * isNull is true for both a missing key and a JSON null, so either case gives "" and never the
     * text "null".
     */
    fun JSONObject.str(key: String): String =
        if (isNull(key)) "" else optString(key, "")
    // The same helpers as plain calls: Util.ok(r), err(r), str(o, key).
    @JvmName("okOf") fun ok(o: JSONObject) = o.ok()
    /**
     * The extension and this plain function would both compile to the same JVM signature taking
     * one JSONObject, so the JvmName keeps them apart.
     */
    @JvmName("errOf") fun err(o: JSONObject) = o.err()
    @JvmName("strOf") fun str(o: JSONObject, key: String) = o.str(key)

    // --------- fullscreen image viewer with prev/next ---------

    fun showImages(ctx: Context, urls: List<String>, start: Int = 0) {
        if (urls.isEmpty()) return
        val dlg = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A start outside the list is clamped, so start 7 with three URLs opens the last one and
        // -1 opens the first.
        var idx = start.coerceIn(0, urls.lastIndex)

        val iv = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        val btnPrev = navBtn(ctx, "‹")
        val btnNext = navBtn(ctx, "›")
        val btnClose = navBtn(ctx, "✕")

        fun load() {
            btnPrev.visibility = if (idx > 0) View.VISIBLE else View.INVISIBLE
            btnNext.visibility = if (idx < urls.lastIndex) View.VISIBLE else View.INVISIBLE
            // A null bitmap leaves the previous image on screen, and so does a load that ends
            // after the arrows have moved on.
            val at = idx
            bg({ Api.loadBitmap(urls[at]) }) { bmp ->
                if (bmp != null && at == idx) iv.setImageBitmap(bmp)
            }
        }

        btnPrev.setOnClickListener { if (idx > 0) { idx--; load() } }
        btnNext.setOnClickListener { if (idx < urls.lastIndex) { idx++; load() } }
        btnClose.setOnClickListener { dlg.dismiss() }
        // Tapping the image shows or hides only the close button. The arrows follow the index.
        iv.setOnClickListener {
            btnClose.visibility = if (btnClose.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        }

        val root = FrameLayout(ctx).apply {
            addView(iv)
            addView(btnPrev); addView(btnNext); addView(btnClose)
        }
        // These params replace the defaults that addView gave, putting prev at the left middle,
        // next at the right middle and close at the top right.
        btnPrev.layoutParams = lp(Gravity.START or Gravity.CENTER_VERTICAL)
        btnNext.layoutParams = lp(Gravity.END or Gravity.CENTER_VERTICAL)
        btnClose.layoutParams = lp(Gravity.END or Gravity.TOP)

        dlg.setContentView(root)
        // The first fetch starts and the arrow visibility is set before the dialog appears.
        load()
        dlg.show()
    }

    private fun navBtn(ctx: Context, txt: String) = TextView(ctx).apply {
        text = txt; textSize = 34f; setTextColor(Color.WHITE)
        setPadding(40, 30, 40, 30)
    }

    private fun lp(grav: Int) = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply { gravity = grav }

    // --------- PIN + biometric gate ---------

    fun askPin(a: Activity, onOk: () -> Unit) {
        val pin = Session.getAppPin(a)
        // With no PIN stored, onOk runs at once and no dialog is shown.
        if (pin.isEmpty()) { onOk(); return }

        val et = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            gravity = Gravity.CENTER
            textSize = 24f
            hint = "••••"
        }
        val d = AlertDialog.Builder(a)
            .setTitle("🔒 Enter PIN")
            .setView(et)
            .create()

        et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The check runs only when the fourth digit arrives. Clearing a wrong entry calls
                // back here with length 0, which does nothing. Closing the dialog never calls
                // onOk.
                if (s?.length == 4) {
                    if (s.toString() == pin) { d.dismiss(); onOk() }
                    else { et.setText(""); toast(a, a.getString(R.string.wrong_pin)) }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        d.show()
    }

    fun auth(a: AppCompatActivity, title: String, onOk: () -> Unit) {
        val pin = Session.getAppPin(a)
        val bio = Session.getBioOn(a)

        // With no PIN and biometrics off, the gate is open.
        if (pin.isEmpty() && !bio) { onOk(); return }

        val mgr = BiometricManager.from(a)
        val canBio = bio &&
            mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

        // With biometrics on but unavailable, this goes to askPin. If the PIN is also empty,
        // askPin calls onOk straight away.
        if (!canBio) { askPin(a, onOk); return }

        BiometricPrompt(a, ContextCompat.getMainExecutor(a),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onOk()
                // "Use PIN" closes the prompt and asks the PIN instead.
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // Other errors, such as a cancel or a lockout, end the prompt without calling
                    // onOk.
                    if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) askPin(a, onOk)
                }
            }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title).setSubtitle("NorvaLor")
                .apply {
                    // The prompt needs either a negative button or device credentials. Without an
                    // app PIN, the device lock screen can stand in for a fingerprint.
                    if (pin.isNotEmpty()) setNegativeButtonText("Use PIN")
                    else setDeviceCredentialAllowed(true)
                }.build()
        )
    }

    // --------- sound ---------

    fun ding(ctx: Context) {
        // When sound is off, nothing plays.
        if (!Session.getSoundOn(ctx)) return
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            tg.startTone(ToneGenerator.TONE_PROP_ACK, 250)
            // The release waits 400 ms so that the 250 ms tone can finish before the generator is
            // freed. Any failure to create or start the tone is ignored.
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 400)
        } catch (_: Exception) {}
    }
}
