package com.norvalor.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

// Lets the shopkeeper set up their UPI QR three ways:
//   1. Scan a UPI QR with the camera
//   2. Upload an image of that QR from the gallery
//   3. Type the UPI ID manually
// Each path ends with a upi_id + payee name being saved to the profile, then a QR for it is shown.
class UpiSetupActivity : AppCompatActivity() {

    private var shopName = ""
    private var currentUpi = ""

    /**
     * The launchers are registered as property initializers because the Activity Result API
     * requires registration before the activity starts.
     */
    private val scanner: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { res ->
        res.contents?.let { onQrText(it) }
    }

    private val pickQr: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        val bytes = runCatching { contentResolver.openInputStream(uri) }.getOrNull()?.use { it.readBytes() } ?: return@registerForActivityResult
        Util.bg({ decodeQr(bytes) }) { text -> if (text != null) onQrText(text) else Util.toast(this@UpiSetupActivity, "No QR found — try a clearer image") }
    }

    private val camPerm: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) launchScanner() else Util.toast(this, "Camera permission needed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session token, the activity closes before its layout is inflated.
        if (Session.getToken(this) == null) { finish(); return }
        setContentView(R.layout.activity_upi_setup)
        setTitle(R.string.upi_qr)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        shopName = intent.getStringExtra("shop") ?: ""
        currentUpi = intent.getStringExtra("upi") ?: ""

        findViewById<LinearLayout>(R.id.optScan).setOnClickListener {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchScanner()
            else camPerm.launch(Manifest.permission.CAMERA)
        }
        findViewById<LinearLayout>(R.id.optUpload).setOnClickListener { pickQr.launch("image/*") }
        findViewById<LinearLayout>(R.id.optManual).setOnClickListener { manualDialog() }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        /** The QR image service; a run or test points it at the stand-in on this machine. */
        var QR_API = "https://api.qrserver.com/v1/create-qr-code/"
    }

    private fun launchScanner() {
        scanner.launch(ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Point camera at the UPI QR")
            setBeepEnabled(false)
            setOrientationLocked(true)
        })
    }

    /**
     * Returns null on any Exception, such as bytes that are not an image (a null bitmap) or an
     * image with no readable code, or when the pixels don't fit in memory, so the caller shows the
     * "No QR found" toast.
     */
    private fun decodeQr(bytes: ByteArray): String? = try {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // One Int per pixel, so a 4000x3000 photo needs 12,000,000 Ints, about 48 MB.
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val bin = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))
        MultiFormatReader().decode(bin).text
    } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null }

    // Parse a upi://pay?... QR string, extract pa (payee address) + pn (payee name), then confirm.
    private fun onQrText(text: String) {
        // An opaque text such as WIFI:S:x;; has no query; it reads as an empty URI.
        val uri = Uri.parse(text.trim()).takeIf { it.isHierarchical } ?: Uri.EMPTY
        // getQueryParameter is case-sensitive, so the lowercase key is tried first and the
        // uppercase one second.
        val upiId = uri.getQueryParameter("pa") ?: uri.getQueryParameter("PA")
        // With no pn in the QR, the shop name passed in is used, which may be empty.
        val payee = uri.getQueryParameter("pn") ?: uri.getQueryParameter("PN") ?: shopName
        if (upiId.isNullOrEmpty()) { Util.toast(this, "This is not a UPI QR"); return }
        confirmSave(upiId, payee)
    }

    private fun confirmSave(upiId: String, payee: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.upi_qr)
            .setMessage("UPI ID: $upiId\nName: $payee\n\nSave this?")
            .setPositiveButton(R.string.save) { _, _ ->
                val t = Session.getToken(this) ?: return@setPositiveButton
                // Only upi_id is sent. The payee name is used just for the QR and the share text.
                Util.bg({ Api.saveProfile(t, mapOf("upi_id" to upiId)) }) { res ->
                    if (Util.ok(res)) { Util.toast(this, getString(R.string.saved)); showQr(upiId, payee) }
                    else Util.toast(this, Util.err(res))
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun manualDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 10, 40, 10) }
        val etUpi = EditText(this).apply { hint = "UPI ID (shop@upi)"; setText(currentUpi) }
        val etName = EditText(this).apply { hint = "Merchant Name"; setText(shopName) }
        box.addView(etUpi); box.addView(etName)
        AlertDialog.Builder(this)
            .setTitle(R.string.upi_qr).setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val u = etUpi.text.toString().trim(); val p = etName.text.toString().trim()
                // An empty UPI ID closes the dialog without saving or any message.
                if (u.isEmpty()) return@setPositiveButton
                val t = Session.getToken(this) ?: return@setPositiveButton
                Util.bg({ Api.saveProfile(t, mapOf("upi_id" to u)) }) { res ->
                    if (Util.ok(res)) { Util.toast(this, getString(R.string.saved)); showQr(u, p) }
                    else Util.toast(this, Util.err(res))
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun showQr(upi: String, payee: String) {
        // An empty payee falls back to "NorvaLor". The pa value goes into the link unencoded.
        val pn = java.net.URLEncoder.encode(payee.ifEmpty { "NorvaLor" }, "UTF-8")
        val link = "upi://pay?pa=$upi&pn=$pn&cu=INR"
        // The whole link is encoded again so its ? and & stay inside the single data parameter.
        // The payee gets encoded twice: "Ram Stores" becomes "Ram+Stores" in the link and
        // "Ram%2BStores" here.
        val chartUrl = QR_API + "?size=400x400&data=" + java.net.URLEncoder.encode(link, "UTF-8")
        val iv = ImageView(this).apply { setPadding(30, 30, 30, 10) }
        // Cancel finishes the whole activity, while Share leaves it open.
        AlertDialog.Builder(this)
            .setTitle(R.string.upi_qr).setView(iv)
            .setPositiveButton(R.string.share_app) { _, _ ->
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Pay $payee via UPI: $link")
                }, getString(R.string.upi_qr)))
            }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .show()
        // The dialog opens with an empty ImageView that is filled once the image loads. If loading
        // returns null it stays blank, but sharing the link still works.
        Util.bg({ Api.loadBitmap(chartUrl) }) { bmp -> if (bmp != null) iv.setImageBitmap(bmp) }
    }
}
