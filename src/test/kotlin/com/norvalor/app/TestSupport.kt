package com.norvalor.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.Backend

/** The backend stand-in, started once on a free port of this machine; Api.BASE_URL points at it. */
object TestBackend {
    val backend: Backend by lazy { Backend().start() }
    fun use() {
        Api.BASE_URL = backend.baseUrl
        UpiSetupActivity.QR_API = backend.baseUrl.removeSuffix("Norvalor/") + "v1/create-qr-code/"
    }
}

val ctx: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until cond holds, letting Util.bg's worker threads finish meanwhile. */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Lets every pending background call finish and its result land. */
fun settle() { repeat(3) { Thread.sleep(150); ShadowLooper.idleMainLooper() } }

/** A shop made through the backend as the login and register screens make it; the session holds its token. */
fun newShop(mobile: String = randomMobile(), shopName: String = "Sharma Stores"): String {
    TestBackend.use()
    val otp = Api.sendOtp(mobile).getString("dev_otp")
    val reg = Api.verifyOtp(mobile, otp).getString("reg_token")
    val r = Api.register(reg, mapOf("owner_name" to "Ravi", "shop_name" to shopName))
    val token = r.getString("token")
    Session.setToken(ctx, token)
    Session.saveShop(ctx, shopName, "Ravi", mobile)
    return token
}

fun randomMobile() = "9" + (100_000_000 + (Math.random() * 899_999_999).toLong()).toString()

fun addCustomer(token: String, name: String, mobile: String = ""): Int =
    Api.addCustomer(token, name, mobile).getInt("id")

fun addEntry(token: String, cid: Int, type: String, amount: Double, date: String = "", note: String = ""): JSONObject =
    Api.addTransaction(token, cid, type, amount, note, date)

fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

fun nextStarted(a: Activity) = shadowOf(a).nextStartedActivity

/** An image file as a picker hands it back, by a file URI. */
fun imageUri(name: String = "photo.png"): android.net.Uri {
    val f = java.io.File(ctx.cacheDir, name)
    val bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
    f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    return android.net.Uri.fromFile(f)
}

/** Answers the activity's latest started-for-result intent, as the picker or screen would. */
fun answer(a: Activity, data: android.content.Intent?, result: Int = Activity.RESULT_OK) {
    val req = shadowOf(a).nextStartedActivityForResult ?: throw AssertionError("nothing was started for a result")
    shadowOf(a).receiveResult(req.intent, result, data)
}

/** The latest dialog's own view, as set by setView. */
fun dialogView(): android.view.View = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).view
fun dialogEdit() = dialogView() as android.widget.EditText

/** Presses the latest dialog's positive button; its handler runs on the main looper. */
fun positive(d: android.app.AlertDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) {
    d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * FileProvider keeps each authority's roots for the life of the process; Robolectric gives each
 * test a new data folder, so the roots a previous test cached are forgotten first.
 */
fun forgetFileProviderRoots() {
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as HashMap<*, *>).clear() }
}
