package com.norvalor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddCustomerTest {

    /** The phone's contacts, as the contact picker's result URI reads back. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("Meena Devi", "+91 98765-43210")) }
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun open() = Robolectric.buildActivity(AddCustomerActivity::class.java).setup().get()

    @Test fun savesACustomerAndRefusesAnEmptyName() {
        val t = newShop()
        val a = open()
        a.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(a.getString(R.string.customer_name), a.findViewById<EditText>(R.id.etName).error.toString())
        settle()
        assertEquals(0, Api.customers(t).getJSONArray("customers").length())

        a.findViewById<EditText>(R.id.etName).setText(" Raju ")
        a.findViewById<EditText>(R.id.etAddress).setText("Gali 4")
        a.findViewById<Button>(R.id.btnSave).performClick()
        waitFor("saved") { a.isFinishing }
        val c = Api.customers(t).getJSONArray("customers").getJSONObject(0)
        assertEquals("Raju", c.getString("name")); assertEquals("Gali 4", c.getString("address"))
    }

    @Test fun contactPickerFillsNameAndLastTenDigits() {
        newShop()
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val a = open()
        a.findViewById<TextView>(R.id.btnContacts).performClick()
        answer(a, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        assertEquals("Meena Devi", a.findViewById<EditText>(R.id.etName).text.toString())
        assertEquals("9876543210", a.findViewById<EditText>(R.id.etMobile).text.toString())
    }

    @Test fun warnsOfAMobileThatAnotherShopMarked() {
        val other = newShop(shopName = "Verma Traders")
        val marked = addCustomer(other, "Kallu", "9900990099")
        addEntry(other, marked, "gave", 700.0)
        Api.defaulterToggle(other, marked)
        newShop()
        val a = open()
        val warn = a.findViewById<TextView>(R.id.tvDefWarn)
        a.findViewById<EditText>(R.id.etMobile).setText("9900990099")
        waitFor("warning") { warn.visibility == View.VISIBLE }
        assertTrue(warn.text.toString(), warn.text.startsWith("⚠️ Kallu — ₹700 due at Verma Traders"))
        a.findViewById<EditText>(R.id.etMobile).setText("990099009")
        assertEquals(View.GONE, warn.visibility)
        a.findViewById<EditText>(R.id.etMobile).setText("9811122233")
        settle()
        assertFalse(warn.visibility == View.VISIBLE)
    }
}
