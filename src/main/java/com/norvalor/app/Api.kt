/*
 * Wraps the app's JSON-over-HTTP backend: public calls funnel into request, which sends an
 * optional JSON body, or multipart, which streams one photo as form-data, and both return the
 * reply parsed as a JSONObject. A missing or unparsable reply comes back as a JSONObject with ok
 * false and an error string rather than an exception, so callers check the "error" key. Network
 * exceptions from HttpURLConnection are not caught and reach the caller. BASE_URL is a shared
 * mutable field read on every call, and every call blocks on network I/O, which Android does not
 * allow on the main thread.
 */
package com.norvalor.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Thin HTTP client for the PHP backend. The server URL is configurable. */
object Api {
    // 10.0.2.2 = the host machine's localhost when running in the emulator.
    // Change for a real device.
    var BASE_URL = "http://10.0.2.2/Norvalor/"

    /**
     * Only JSON parsing is caught here, so connect or read failures such as timeouts propagate.
     * Status 200..299 reads inputStream; any other status reads errorStream, which may be null and
     * then yields no_response.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        val conn = URL(BASE_URL + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                // doOutput must be set before outputStream is requested, and use closes the writer
                // so the body is flushed before responseCode reads the reply.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            // Reading responseCode sends the request if it has not gone yet and blocks until the
            // status line arrives.
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s)).use { it.readText() } } ?: return err("no_response")
            return try {
                // Example: a 404 whose body is {"ok":false} becomes
                // {"ok":false,"error":"http_404"}; an "error" the server already sent is kept.
                JSONObject(text).apply { if (code !in 200..299 && !has("error")) put("error", "http_$code") }
            } catch (e: Exception) { err("bad_json") }
        } finally {
            // Runs on every exit path, including the early return of no_response.
            conn.disconnect()
        }
    }

    /**
     * Builds the same ok/error shape the server uses, so callers handle client and server failures
     * alike.
     */
    private fun err(msg: String) = JSONObject().put("ok", false).put("error", msg)

    // auth
    fun sendOtp(mobile: String) = request("api/send_otp.php", "POST", JSONObject().put("mobile", mobile))
    fun verifyOtp(mobile: String, otp: String) = request("api/verify_otp.php", "POST", JSONObject().put("mobile", mobile).put("otp", otp))
    /**
     * Fields are copied after reg_token, so a field with that key replaces it.
     */
    fun register(regToken: String, fields: Map<String, String>): JSONObject {
        val b = JSONObject().put("reg_token", regToken)
        fields.forEach { (k, v) -> b.put(k, v) }
        return request("api/register.php", "POST", b)
    }

    // data (token = session bearer token)
    fun customers(token: String) = request("api/customers.php", token = token)
    fun addCustomer(token: String, name: String, mobile: String, address: String = "") =
        request("api/customers.php", "POST", JSONObject().put("name", name).put("mobile", mobile).put("address", address), token)
    /**
     * The id travels in the query string because this DELETE sends no body.
     */
    fun deleteCustomer(token: String, id: Int) = request("api/customers.php?id=$id", "DELETE", null, token)
    fun transactions(token: String, customerId: Int) = request("api/transactions.php?customer_id=$customerId", token = token)
    /**
     * JSONObject.put throws for a NaN or infinite amount, so such a value fails before any
     * connection opens.
     */
    fun addTransaction(token: String, customerId: Int, type: String, amount: Double, note: String, date: String = "") =
        request("api/transactions.php", "POST",
            JSONObject().put("customer_id", customerId).put("type", type).put("amount", amount).put("note", note).put("txn_date", date), token)
    /**
     * transaction_id is written as a text part ahead of the photo part.
     */
    fun uploadTxnPhoto(token: String, txnId: Int, bytes: ByteArray, mime: String) =
        multipart("api/txn_photo.php", token, bytes, mime, mapOf("transaction_id" to txnId.toString()))
    fun deleteTransaction(token: String, id: Int) = request("api/transactions.php?id=$id", "DELETE", null, token)
    fun updateTransaction(token: String, id: Int, amount: Double, note: String, date: String) =
        request("api/transactions.php", "PUT", JSONObject().put("id", id).put("amount", amount).put("note", note).put("txn_date", date), token)
    fun profile(token: String) = request("api/profile.php", token = token)
    fun saveProfile(token: String, fields: Map<String, Any?>): JSONObject {
        val b = JSONObject()
        // org.json removes a key when put receives null, so null entries are left out of the body
        // instead of being sent as JSON null.
        fields.forEach { (k, v) -> b.put(k, v) }
        return request("api/profile.php", "POST", b, token)
    }
    // end the device session
    fun logout(token: String) = request("api/profile.php", "DELETE", null, token)
    // end the session with all=1
    fun logoutAll(token: String) = request("api/profile.php?all=1", "DELETE", null, token)
    // fetch the cloud backup
    fun backup(token: String) = request("api/backup.php", token = token)

    // generic: POST a prepared JSON body to any endpoint with the bearer token
    fun post(endpoint: String, body: JSONObject, token: String) = request(endpoint, "POST", body, token)

    // defaulter registry: check by customer mobile, toggle by customer id
    fun defaulterCheck(token: String, mobile: String) =
        request("api/defaulter.php?mobile=" + URLEncoder.encode(mobile, "UTF-8"), token = token)
    fun restore(token: String, body: JSONObject) = request("api/restore.php", "POST", body, token)
    /**
     * Sends only the customer id and note; the server decides the new state from the current one.
     */
    fun defaulterToggle(token: String, customerId: Int, note: String = "") =
        request("api/defaulter.php", "POST", JSONObject().put("customer_id", customerId).put("note", note), token)
    fun updateCustomer(token: String, id: Int, name: String, mobile: String, email: String, address: String) =
        request("api/customers.php", "PUT",
            JSONObject().put("id", id).put("name", name).put("mobile", mobile).put("email", email).put("address", address), token)

    /**
     * Passes no extra fields, so the body holds only the photo part.
     */
    fun uploadPhoto(token: String, bytes: ByteArray, mime: String) =
        multipart("api/upload_photo.php", token, bytes, mime, emptyMap())

    /** Upload a customer's profile photo. */
    fun uploadCustomerPhoto(token: String, customerId: Int, bytes: ByteArray, mime: String) =
        multipart("api/customer_photo.php", token, bytes, mime, mapOf("customer_id" to customerId.toString()))

    /**
     * Unlike request, a non-2xx reply gets no http_ error added, and the read timeout is 30
     * seconds rather than 15.
     */
    private fun multipart(endpoint: String, token: String, bytes: ByteArray, mime: String, fields: Map<String, String>): JSONObject {
        // The boundary changes with each call because it ends in the current time in milliseconds.
        val boundary = "UK" + System.currentTimeMillis()
        val conn = URL(BASE_URL + endpoint).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 30000
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer $token")
            }
            // Each text field becomes its own part, then comes the file part named photo, then the
            // closing delimiter ending in two dashes; Kotlin's toByteArray encodes the headers as
            // UTF-8.
            conn.outputStream.use { os ->
                for ((k, v) in fields) {
                    os.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
                }
                // The filename is always photo.jpg, while the declared Content-Type comes from
                // mime.
                os.write("--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
                os.write(bytes)
                os.write("\r\n--$boundary--\r\n".toByteArray())
            }
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s)).use { it.readText() } } ?: return err("no_response")
            return try { JSONObject(text) } catch (e: Exception) { err("bad_json") }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any exception, including a malformed url, yields null, and decodeStream also returns null
     * when the bytes are not an image.
     */
    fun loadBitmap(url: String): Bitmap? = try {
        // cache-bust so a re-uploaded photo at the same URL actually refreshes
        val u = URL(if (url.contains("?")) "$url&cb=${System.currentTimeMillis()}" else "$url?cb=${System.currentTimeMillis()}")
        // Example: a.jpg?v=2 is fetched as a.jpg?v=2&cb= followed by the current milliseconds,
        // while a.jpg becomes a.jpg?cb= followed by them.
        u.openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) { null }
}
