/*
 * Backs up and restores the user's data. Sync asks Api.backup for a JSON payload, writes it as
 * data.json into a zip in cacheDir, adds every photo it can download, and opens the share sheet on
 * that zip. Restore reads a chosen zip into memory, shows a count summary, then posts customers,
 * transactions and Base64 photos to Api.restore. The Google account, on/off flag and synced count
 * live in Session, and render() repaints from those values plus totalPhotos. loadCounts should
 * finish before a sync, because the sync records totalPhotos as the synced count.
 */
package com.norvalor.app

import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Backup screen. */
class BackupActivity : AppCompatActivity() {

    /**
     * Length of the server's photos array from the last loadCounts. It stays 0 until that call
     * returns, and 0 is then what syncNow stores as synced.
     */
    private var totalPhotos = 0

    // Account picker — returns the chosen google account in KEY_ACCOUNT_NAME
    private val pickAccount: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val email = res.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // A cancelled picker gives null data, so nothing is stored or repainted.
        if (email != null) {
            Session.setBackupEmail(this, email)
            render()
        }
    }

    // Restore — pick a NorvaLor backup zip
    private val pickZip: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) restoreFromZip(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a token the screen closes before its layout is inflated. This compiles because
        // finish() returns Unit.
        Session.getToken(this) ?: return finish()
        setContentView(R.layout.activity_backup)
        setTitle(R.string.backup_photos)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // render shows the stored state with totalPhotos at 0 first, and loadCounts repaints once
        // the count arrives.
        render(); loadCounts()

        findViewById<android.widget.Button>(R.id.btnSync).setOnClickListener { syncNow() }
        findViewById<android.widget.LinearLayout>(R.id.rowAccount).setOnClickListener { pickGoogleAccount() }
        findViewById<android.widget.LinearLayout>(R.id.rowStorage).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com")))
        }
        findViewById<android.widget.LinearLayout>(R.id.rowRestore).setOnClickListener {
            pickZip.launch("application/zip")
        }
        findViewById<android.widget.LinearLayout>(R.id.rowOff).setOnClickListener { toggleBackup() }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun render() {
        findViewById<TextView>(R.id.tvEmail).text =
            Session.getBackupEmail(this).ifEmpty { "Not set — tap to add" }
        // Example: 10 photos and 12 synced gives -2, which is clamped to 0, so the screen shows
        // "Pending: 0/10".
        val pending = (totalPhotos - Session.getBackupSynced(this)).coerceAtLeast(0)
        findViewById<TextView>(R.id.tvPending).text =
            if (Session.getBackupOn(this)) "😐 Pending: $pending/$totalPhotos" else "🚫 Backup is off"
        findViewById<TextView>(R.id.tvOff).text =
            if (Session.getBackupOn(this)) "Turn Off Backup" else "Turn On Backup"
        // Sync stays disabled while backup is off.
        findViewById<android.widget.Button>(R.id.btnSync).isEnabled = Session.getBackupOn(this)
    }

    private fun loadCounts() {
        val token = Session.getToken(this) ?: return
        // The result of the first block is passed to the second. The data field is a JSON string
        // parsed a second time, and a parse error or a missing array gives 0.
        Util.bg({ Api.backup(token) }) { if (Util.ok(it)) {
            totalPhotos = try { JSONObject(it.optString("data")).optJSONArray("photos")?.length() ?: 0 } catch (e: Exception) { 0 }
            render()
        } }
    }

    /** Full data backup — downloads every photo plus the backup data into one
     *  zip and hands it to Android's share sheet. */
    private fun syncNow() {
        val token = Session.getToken(this) ?: return
        Util.toast(this, getString(R.string.exporting))
        Util.bg({
            val res = Api.backup(token)
            // Returning null here makes the callback show "Backup failed".
            if (!Util.ok(res)) return@bg null
            val dataJson = res.optString("data")
            val photoArr = try { JSONObject(dataJson).optJSONArray("photos") } catch (e: Exception) { null }

            // The timestamp in the name keeps each zip from overwriting an earlier one in
            // cacheDir.
            val zipFile = File(cacheDir, "norvalor_backup_${System.currentTimeMillis()}.zip")
            java.util.zip.ZipOutputStream(zipFile.outputStream().buffered()).use { zos ->
                zos.putNextEntry(java.util.zip.ZipEntry("data.json"))
                zos.write(dataJson.toByteArray())
                zos.closeEntry()
                photoArr?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val path = arr.optString(i)
                        try {
                            // The download happens before putNextEntry, so a failed fetch leaves
                            // no empty entry. Two paths with the same last segment make
                            // putNextEntry throw on a duplicate entry, and the catch skips the
                            // second photo.
                            val bytes = java.net.URL(Api.BASE_URL + path).readBytes()
                            // Only the last path segment is kept. doRestore rebuilds the full path
                            // from the photos list in data.json.
                            zos.putNextEntry(java.util.zip.ZipEntry(path.substringAfterLast('/')))
                            zos.write(bytes); zos.closeEntry()
                        } catch (e: Exception) { /* skip unreachable photo */ }
                    }
                }
            }
            zipFile
        }) { zipFile ->
            if (zipFile == null) { Util.toast(this, "Backup failed"); return@bg }
            // Records totalPhotos from loadCounts, not the number of photos that were actually
            // zipped.
            Session.setBackupSynced(this, totalPhotos)
            render()
            // The authority is the package name plus ".provider", and getUriForFile throws if no
            // provider is declared with that authority.
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", zipFile)
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the zip in cacheDir.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "NorvaLor Backup")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Backup to Google Drive"
            ))
        }
    }

    private fun pickGoogleAccount() {
        try {
            // The chooser lists only accounts of type com.google.
            val intent = AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google"), null, null, null, null
            )
            pickAccount.launch(intent)
        } catch (e: Exception) {
            // Any exception from building or launching the chooser falls back to typing the
            // address by hand.
            editAccount()   // fallback — type email manually
        }
    }

    /** Read a backup zip → show a summary → restore. */
    private fun restoreFromZip(uri: Uri) {
        Util.toast(this, "Reading backup…")
        Util.bg({
            // An unreadable uri gives null, which the callback reports as not a backup file.
            val bytes = runCatching { contentResolver.openInputStream(uri) }.getOrNull()?.use { it.readBytes() } ?: return@bg null
            val photos = LinkedHashMap<String, ByteArray>()   // file name → bytes
            java.util.zip.ZipInputStream(bytes.inputStream()).use { zis ->
                var e = zis.nextEntry
                while (e != null) {
                    // The whole zip and every entry are held in memory, and a later entry with the
                    // same name replaces an earlier one.
                    if (!e.isDirectory) photos[e.name] = zis.readBytes()
                    e = zis.nextEntry
                }
            }
            photos
        }) { photos ->
            if (photos == null || !photos.containsKey("data.json")) {
                Util.toast(this, "Ye NorvaLor backup file nahi hai"); return@bg
            }
            // The containsKey check above guarantees this entry exists.
            val data = try { JSONObject(String(photos["data.json"]!!)) }
                       catch (e: Exception) { Util.toast(this, "Backup file corrupt hai"); return@bg }
            val custN = data.optJSONArray("customers")?.length() ?: 0
            val txnN = data.optJSONArray("transactions")?.length() ?: 0
            // Counts every non-data.json entry, including names that doRestore will later drop.
            val photoN = photos.keys.count { it != "data.json" }
            AlertDialog.Builder(this)
                .setTitle("Restore Backup")
                .setMessage("$custN customers, $txnN entries, $photoN photos milenge.\n\nRestore karein?")
                .setPositiveButton("Restore") { _, _ -> doRestore(data, photos) }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    private fun doRestore(data: JSONObject, photos: Map<String, ByteArray>) {
        val token = Session.getToken(this) ?: return
        Util.toast(this, "Restoring…")
        // file name -> disk path, from the photo list in data.json
        val byDisk = LinkedHashMap<String, String>()
        // Maps each last segment to its full relative path. Paths failing isRelativePath are
        // ignored, and for a repeated file name the later path wins.
        data.optJSONArray("photos")?.let { arr ->
            for (i in 0 until arr.length()) {
                val p = arr.optString(i)
                if (isRelativePath(p)) byDisk[p.substringAfterLast('/')] = p
            }
        }
        val customers = data.optJSONArray("customers") ?: JSONArray()
        val transactions = data.optJSONArray("transactions") ?: JSONArray()
        val photoMap = JSONObject()
        for ((fileName, bytes) in photos) {
            if (fileName == "data.json") continue
            // Entry names holding a separator or colon, such as "bills/a.jpg", are skipped.
            if (!isPlainFileName(fileName)) continue
            // Example: "a.jpg" listed as "uploads/x/a.jpg" restores to that path, and an unlisted
            // "b.jpg" goes to "uploads/bills/b.jpg".
            val disk = byDisk[fileName] ?: "uploads/bills/$fileName"
            photoMap.put(disk, Base64.encodeToString(bytes, Base64.DEFAULT))
        }
        // The photos value maps each disk path to its Base64 file contents.
        val body = JSONObject().put("customers", customers).put("transactions", transactions).put("photos", photoMap)
        Util.bg({ Api.restore(token, body) }) { r ->
            if (Util.ok(r)) {
                Util.toast(this, "Restored — ${r.optInt("customers")} customers, ${r.optInt("transactions")} entries, ${r.optInt("photos")} photos")
                // Reloads totalPhotos so the pending line reflects the restored photos.
                loadCounts()
            } else Util.toast(this, Util.err(r))
        }
    }

    /**
     * Rejects empty, absolute, backslash-rooted, colon-bearing and any path with a ".." segment.
     * For example "uploads/../x" gives false, while "uploads/bills/a.jpg" gives true.
     */
    private fun isRelativePath(path: String): Boolean =
        path.isNotEmpty() && !path.startsWith("/") && !path.startsWith("\\") &&
            !path.contains(':') && path.split('/', '\\').none { it == ".." }

    /**
     * Accepts a single name only, with no separator, colon or dot-only form.
     */
    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || it == ':' }

    private fun editAccount() {
        val et = EditText(this).apply {
            hint = "name@gmail.com"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Prefills the current address so the dialog edits it rather than starting blank.
            setText(Session.getBackupEmail(this@BackupActivity))
        }
        AlertDialog.Builder(this).setTitle("Google Account").setView(et)
            .setPositiveButton(R.string.save) { _, _ ->
                Session.setBackupEmail(this@BackupActivity, et.text.toString().trim()); render()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun toggleBackup() {
        // This only chooses the message. The OK handler reads the flag again when clicked and
        // stores its opposite.
        val turningOff = Session.getBackupOn(this)
        val msg = if (turningOff)
            "Backup band hoga — nayi photos Drive pe nahi jayengi. Band karein?"
        else "Backup chalu hoga — Sync Now se photos Drive pe jayengi."
        AlertDialog.Builder(this).setTitle(R.string.backup_photos).setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Session.setBackupOn(this, !Session.getBackupOn(this)); render()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }
}
