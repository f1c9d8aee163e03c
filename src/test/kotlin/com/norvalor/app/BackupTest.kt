package com.norvalor.app

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    private fun open() = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
    private fun text(a: BackupActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun restore(a: BackupActivity, zip: File): String {
        a.findViewById<LinearLayout>(R.id.rowRestore).performClick()
        answer(a, Intent().setData(Uri.fromFile(zip)))
        waitFor("summary") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        positive()
        waitFor("restored") { latestToast()?.startsWith("Restored") == true }
        return summary
    }

    @Test fun syncZipsDataAndPhotosAndRestoreRecreatesThem() {
        forgetFileProviderRoots()
        val t = newShop()
        val cid = addCustomer(t, "Asha", "9811111111")
        Api.uploadCustomerPhoto(t, cid, byteArrayOf(7, 7, 7), "image/jpeg")
        val tid = addEntry(t, cid, "gave", 640.0, "2026-04-02", "atta").getInt("id")
        Api.uploadTxnPhoto(t, tid, byteArrayOf(9, 9), "image/jpeg")

        val a = open()
        waitFor("count") { text(a, R.id.tvPending) == "😐 Pending: 2/2" }
        a.findViewById<Button>(R.id.btnSync).performClick()
        waitFor("shared") { shadowOf(a).peekNextStartedActivity() != null }
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.norvalor.app.provider", uri.authority)
        val zip = a.cacheDir.listFiles()!!.single { it.name.startsWith("norvalor_backup_") }
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertEquals(3, names.size); assertTrue(names.contains("data.json"))
        assertEquals("😐 Pending: 0/2", text(a, R.id.tvPending))

        val t2 = newShop()
        val b = open()
        assertEquals("1 customers, 1 entries, 2 photos milenge.\n\nRestore karein?", restore(b, zip))
        assertEquals("Restored — 1 customers, 1 entries, 2 photos", latestToast())
        val c = Api.customers(t2).getJSONArray("customers").getJSONObject(0)
        assertEquals("Asha", c.getString("name")); assertEquals(640.0, c.getDouble("balance"), 0.0)
        val e = Api.transactions(t2, c.getInt("id")).getJSONArray("transactions").getJSONObject(0)
        assertEquals("atta", e.getString("note"))
        assertEquals(listOf<Byte>(9, 9), URL(Api.BASE_URL + e.getString("bill_image")).readBytes().toList())
    }

    @Test fun restoreKeepsOnlySafePathsAndRefusesOtherZips() {
        val t = newShop()
        val a = open()
        val notBackup = File(a.cacheDir, "other.zip").also { f ->
            ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry("readme.txt")); it.write(1) }
        }
        a.findViewById<LinearLayout>(R.id.rowRestore).performClick()
        answer(a, Intent().setData(Uri.fromFile(notBackup)))
        waitFor("refused") { latestToast() == "Ye NorvaLor backup file nahi hai" }

        val data = JSONObject().put("customers", JSONArray()).put("transactions", JSONArray())
            .put("photos", JSONArray(listOf("../../evil.jpg", "uploads/customers/c.jpg", "C:/x/d.jpg")))
        val zip = File(a.cacheDir, "crafted.zip").also { f ->
            ZipOutputStream(f.outputStream()).use { z ->
                z.putNextEntry(ZipEntry("data.json")); z.write(data.toString().toByteArray())
                for (n in listOf("evil.jpg", "c.jpg", "d.jpg", "sub/e.jpg")) { z.putNextEntry(ZipEntry(n)); z.write(n.toByteArray()) }
            }
        }
        assertTrue(restore(a, zip).startsWith("0 customers, 0 entries, 4 photos"))
        assertEquals("Restored — 0 customers, 0 entries, 3 photos", latestToast())
        for ((path, body) in listOf("uploads/bills/evil.jpg" to "evil.jpg", "uploads/customers/c.jpg" to "c.jpg", "uploads/bills/d.jpg" to "d.jpg"))
            assertEquals(body, String(URL(Api.BASE_URL + path).readBytes()))
        assertFalse(File(TestBackend.backend.files.parentFile, "evil.jpg").exists())
        assertEquals(0, Api.customers(t).getJSONArray("customers").length())
    }

    @Test fun backupTurnsOffAndOnAndTakesATypedAccount() {
        newShop()
        val a = open()
        a.findViewById<LinearLayout>(R.id.rowOff).performClick(); positive()
        assertEquals("🚫 Backup is off", text(a, R.id.tvPending))
        assertFalse(a.findViewById<Button>(R.id.btnSync).isEnabled)
        a.findViewById<LinearLayout>(R.id.rowOff).performClick(); positive()
        assertTrue(a.findViewById<Button>(R.id.btnSync).isEnabled)
        assertEquals("Turn Off Backup", text(a, R.id.tvOff))

        // no account picker answers on this device: the email is typed instead
        shadowOf(a.application).checkActivities(true)
        a.findViewById<LinearLayout>(R.id.rowAccount).performClick()
        dialogEdit().setText("ravi@gmail.com"); positive()
        assertEquals("ravi@gmail.com", text(a, R.id.tvEmail))
        assertEquals("ravi@gmail.com", Session.getBackupEmail(a))
    }
}
