/*
 * Stand-in for the app's PHP backend (not part of this repository), for tests and local runs.
 * It serves every endpoint that Api.kt calls under /Norvalor/, on the JDK's HTTP server, with
 * the data held in memory while it runs and stored files (bills, customer and shop photos) in a
 * temporary folder, served back at /Norvalor/<stored path>. No SMS gateway is here: a generated
 * OTP comes back as dev_otp. It also stands in for the QR image service that UpiSetupActivity
 * loads (UpiSetupActivity.QR_API), at /v1/create-qr-code/.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.BackendKt -Dexec.classpathScope=test [-Dport=8080]
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests under /Norvalor/ run one at a time, synchronized on the Backend instance, through
 * serve, which hands paths outside api/ to sendFile and the rest to route. A thrown Fail becomes a
 * JSON reply with ok false, its error and its status code, while any other result gets ok true and
 * status 200. Sign-in goes send_otp, then verify_otp, which removes the OTP once it matches and
 * either logs a known mobile in with a bearer token or hands out a reg_token that register accepts
 * once. Every other endpoint first maps the bearer token to a shop through tokens, and customer
 * and transaction calls check ownership against that shop through ownCustomer and ownTxn. Shops,
 * customers and transactions all take their ids from the one nextId counter, and QR requests
 * bypass the lock and touch no shared state.
 */
class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val files: File = kotlin.io.path.createTempDirectory("norvalor-files").toFile()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/Norvalor/"

    private val random = SecureRandom()
    private var nextId = 1
    private val shops = mutableListOf<JSONObject>()
    private val customers = mutableListOf<JSONObject>()
    private val txns = mutableListOf<JSONObject>()
    private val marks = mutableListOf<JSONObject>()       // shop_id, customer_id, note
    private val otps = HashMap<String, String>()          // mobile (or change:<shop>:<mobile>) -> OTP
    private val regTokens = HashMap<String, String>()     // reg_token -> mobile
    private val tokens = HashMap<String, Int>()           // bearer token -> shop id

    private class Fail(val code: Int, val error: String) : Exception(error)

    init {
        server.createContext("/Norvalor/") { ex -> synchronized(this) { serve(ex) } }
        server.createContext("/v1/create-qr-code/") { ex -> qrImage(ex) }
    }

    fun start() = apply { server.start() }
    fun stop() { server.stop(0); files.deleteRecursively() }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/Norvalor/")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes()
        var code = 200
        val reply = try {
            if (!path.startsWith("api/")) return sendFile(ex, path)
            val json = if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json") && body.isNotEmpty())
                JSONObject(String(body, Charsets.UTF_8)) else JSONObject()
            route(ex, path, ex.requestMethod, query, json, body).put("ok", true)
        } catch (f: Fail) {
            code = f.code; JSONObject().put("ok", false).put("error", f.error)
        }
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, 0)
        ex.responseBody.use { it.write(reply.toString().toByteArray()) }
    }

    /** The QR image service that UpiSetupActivity loads: a PNG of the "data" parameter. */
    private fun qrImage(ex: HttpExchange) {
        val data = (ex.requestURI.rawQuery ?: "").split("&").firstOrNull { it.startsWith("data=") }
            ?.let { URLDecoder.decode(it.removePrefix("data="), "UTF-8") }.orEmpty()
        val out = qrPng(data, 400)
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun sendFile(ex: HttpExchange, path: String) {
        val f = stored(path)
        if (!f.isFile) { ex.sendResponseHeaders(404, -1); ex.close(); return }
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { it.write(f.readBytes()) }
    }

    /** A stored path inside the files folder; anything leading out of it is refused. */
    private fun stored(path: String): File {
        val f = File(files, path).canonicalFile
        if (!f.path.startsWith(files.canonicalPath + File.separator)) throw Fail(400, "bad_path")
        return f
    }

    private fun route(ex: HttpExchange, path: String, method: String, q: Map<String, String>, b: JSONObject, raw: ByteArray): JSONObject =
        when (path) {
            "api/send_otp.php" -> JSONObject().put("dev_otp", newOtp(mobileOf(b)))
            "api/verify_otp.php" -> verify(b)
            "api/register.php" -> register(b)
            else -> {
                val shop = shopOf(ex)
                when (path) {
                    "api/customers.php" -> customersApi(shop, method, q, b)
                    "api/transactions.php" -> transactionsApi(shop, method, q, b)
                    "api/txn_photo.php" -> multipart(ex, raw).let { parts ->
                        val t = ownTxn(shop, parts["transaction_id"]?.let { String(it).toIntOrNull() } ?: 0)
                        val p = store("uploads/bills", parts)
                        t.put("bill_image", if (t.isNull("bill_image")) p else t.getString("bill_image") + "," + p)
                        JSONObject().put("bill_image", p)
                    }
                    "api/customer_photo.php" -> multipart(ex, raw).let { parts ->
                        val c = ownCustomer(shop, parts["customer_id"]?.let { String(it).toIntOrNull() } ?: 0)
                        val p = store("uploads/customers", parts); c.put("profile_image", p)
                        JSONObject().put("url", baseUrl + p)
                    }
                    "api/upload_photo.php" -> multipart(ex, raw).let { parts ->
                        val p = store("uploads/shops", parts); shop.put("profile_image", p)
                        JSONObject().put("url", baseUrl + p)
                    }
                    "api/profile.php" -> profileApi(ex, shop, method, q, b)
                    "api/backup.php" -> JSONObject().put("data", backup(shop).toString())
                    "api/restore.php" -> restore(shop, b)
                    "api/defaulter.php" -> defaulterApi(shop, method, q, b)
                    "api/change_mobile.php" -> changeMobile(shop, b)
                    else -> throw Fail(404, "not_found")
                }
            }
        }

    // ---- auth ----

    private fun mobileOf(b: JSONObject): String =
        b.optString("mobile").takeIf { it.length == 10 && it.all(Char::isDigit) } ?: throw Fail(400, "invalid_mobile")

    private fun newOtp(key: String): String = "%06d".format(random.nextInt(1_000_000)).also { otps[key] = it }

    private fun checkOtp(key: String, otp: String) {
        if (otp.isEmpty() || otps[key] != otp) throw Fail(400, "invalid_otp")
        otps.remove(key)
    }

    private fun newToken(shop: JSONObject) = UUID.randomUUID().toString().also { tokens[it] = shop.getInt("id") }

    private fun shopkeeper(s: JSONObject) = JSONObject().put("shop_name", s.optString("shop_name"))
        .put("owner_name", s.optString("owner_name")).put("mobile", s.optString("mobile")).put("sound_enabled", s.optInt("sound_enabled", 1))

    private fun verify(b: JSONObject): JSONObject {
        val mobile = mobileOf(b)
        checkOtp(mobile, b.optString("otp"))
        val shop = shops.firstOrNull { it.optString("mobile") == mobile }
            ?: return JSONObject().put("status", "register").put("reg_token", UUID.randomUUID().toString().also { regTokens[it] = mobile })
        return JSONObject().put("status", "login").put("token", newToken(shop)).put("shopkeeper", shopkeeper(shop))
    }

    private fun register(b: JSONObject): JSONObject {
        val mobile = regTokens.remove(b.optString("reg_token")) ?: throw Fail(400, "invalid_reg_token")
        if (b.optString("owner_name").isBlank() || b.optString("shop_name").isBlank()) throw Fail(400, "name_required")
        val shop = JSONObject().put("id", nextId++).put("mobile", mobile).put("sound_enabled", 1)
        for (k in listOf("owner_name", "shop_name", "email", "business_type", "address", "city", "state", "pincode", "language"))
            shop.put(k, b.optString(k))
        shops.add(shop)
        return JSONObject().put("token", newToken(shop)).put("shopkeeper", shopkeeper(shop))
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    private fun shopOf(ex: HttpExchange): JSONObject {
        val id = tokens[bearer(ex)] ?: throw Fail(401, "unauthorized")
        return shops.first { it.getInt("id") == id }
    }

    // ---- ledger ----

    private fun ownCustomer(shop: JSONObject, id: Int) =
        customers.firstOrNull { it.getInt("id") == id && it.getInt("shop_id") == shop.getInt("id") } ?: throw Fail(404, "customer_not_found")

    private fun ownTxn(shop: JSONObject, id: Int): JSONObject {
        val t = txns.firstOrNull { it.getInt("id") == id } ?: throw Fail(404, "transaction_not_found")
        ownCustomer(shop, t.getInt("customer_id"))
        return t
    }

    private fun balance(c: JSONObject) = txns.filter { it.getInt("customer_id") == c.getInt("id") }
        .sumOf { if (it.getString("type") == "gave") it.getDouble("amount") else -it.getDouble("amount") }

    private fun customerJson(c: JSONObject) = JSONObject(c.toString()).apply { remove("shop_id") }
        .put("balance", balance(c)).put("defaulter", marks.count { it.getInt("customer_id") == c.getInt("id") })

    private fun customersApi(shop: JSONObject, method: String, q: Map<String, String>, b: JSONObject): JSONObject = when (method) {
        "GET" -> JSONObject().put("customers", JSONArray(customers.filter { it.getInt("shop_id") == shop.getInt("id") }.map { customerJson(it) }))
        "POST" -> {
            if (b.optString("name").isBlank()) throw Fail(400, "name_required")
            val c = JSONObject().put("id", nextId++).put("shop_id", shop.getInt("id")).put("name", b.optString("name"))
                .put("mobile", b.optString("mobile")).put("email", "").put("address", b.optString("address")).put("profile_image", JSONObject.NULL)
            customers.add(c); JSONObject().put("id", c.getInt("id"))
        }
        "PUT" -> {
            val c = ownCustomer(shop, b.optInt("id"))
            if (b.optString("name").isBlank()) throw Fail(400, "name_required")
            for (k in listOf("name", "mobile", "email", "address")) c.put(k, b.optString(k))
            JSONObject()
        }
        "DELETE" -> {
            val c = ownCustomer(shop, q["id"]?.toIntOrNull() ?: 0)
            customers.remove(c); txns.removeAll { it.getInt("customer_id") == c.getInt("id") }; marks.removeAll { it.getInt("customer_id") == c.getInt("id") }
            JSONObject()
        }
        else -> throw Fail(405, "method_not_allowed")
    }

    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun amountOf(b: JSONObject) = b.optDouble("amount", 0.0).takeIf { it > 0 } ?: throw Fail(400, "invalid_amount")

    private fun transactionsApi(shop: JSONObject, method: String, q: Map<String, String>, b: JSONObject): JSONObject = when (method) {
        "GET" -> {
            val c = ownCustomer(shop, q["customer_id"]?.toIntOrNull() ?: 0)
            val list = txns.filter { it.getInt("customer_id") == c.getInt("id") }
                .sortedWith(compareBy<JSONObject>({ it.getString("txn_date") }, { it.getString("created_at") }, { it.getInt("id") })).reversed()
            JSONObject().put("customer", customerJson(c)).put("transactions", JSONArray(list)).put("balance", balance(c))
        }
        "POST" -> {
            val c = ownCustomer(shop, b.optInt("customer_id"))
            val type = b.optString("type").takeIf { it == "gave" || it == "got" } ?: throw Fail(400, "invalid_type")
            val t = JSONObject().put("id", nextId++).put("customer_id", c.getInt("id")).put("type", type).put("amount", amountOf(b))
                .put("note", b.optString("note")).put("txn_date", b.optString("txn_date").ifEmpty { today() })
                .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).put("bill_image", JSONObject.NULL)
            txns.add(t); JSONObject().put("id", t.getInt("id")).put("sound", shop.optInt("sound_enabled", 1) == 1)
        }
        "PUT" -> {
            val t = ownTxn(shop, b.optInt("id"))
            t.put("amount", amountOf(b)).put("note", b.optString("note"))
            b.optString("txn_date").takeIf { it.isNotEmpty() }?.let { t.put("txn_date", it) }
            JSONObject()
        }
        "DELETE" -> { txns.remove(ownTxn(shop, q["id"]?.toIntOrNull() ?: 0)); JSONObject() }
        else -> throw Fail(405, "method_not_allowed")
    }

    // ---- files ----

    /** The parts of a multipart/form-data body, by field name. */
    private fun multipart(ex: HttpExchange, raw: ByteArray): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw Fail(400, "multipart_expected")
        val text = String(raw, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun store(folder: String, parts: Map<String, ByteArray>): String {
        val bytes = parts["photo"]?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "photo_required")
        val path = "$folder/${UUID.randomUUID()}.jpg"
        stored(path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return path
    }

    // ---- profile, backup ----

    private fun profileApi(ex: HttpExchange, shop: JSONObject, method: String, q: Map<String, String>, b: JSONObject): JSONObject = when (method) {
        "GET" -> JSONObject().put("profile", shop)
        "POST" -> { for (k in b.keys()) if (k != "id" && k != "mobile") shop.put(k, b.get(k)); JSONObject() }
        "DELETE" -> {
            if (q["all"] == "1") tokens.values.removeAll { it == shop.getInt("id") }
            else tokens.remove(bearer(ex))
            JSONObject()
        }
        else -> throw Fail(405, "method_not_allowed")
    }

    private fun backup(shop: JSONObject): JSONObject {
        val own = customers.filter { it.getInt("shop_id") == shop.getInt("id") }
        val ownTxns = txns.filter { t -> own.any { it.getInt("id") == t.getInt("customer_id") } }
        val photos = own.filterNot { it.isNull("profile_image") }.map { it.getString("profile_image") } +
            ownTxns.filterNot { it.isNull("bill_image") }.flatMap { it.getString("bill_image").split(",") }
        return JSONObject().put("customers", JSONArray(own.map { customerJson(it) })).put("transactions", JSONArray(ownTxns))
            .put("photos", JSONArray(photos))
    }

    private fun restore(shop: JSONObject, b: JSONObject): JSONObject {
        val photos = b.optJSONObject("photos") ?: JSONObject()
        for (p in photos.keys()) stored(p).apply { parentFile.mkdirs() }.writeBytes(Base64.getMimeDecoder().decode(photos.getString(p)))
        val ids = HashMap<Int, Int>()   // backed-up customer id -> new id
        val cs = b.optJSONArray("customers") ?: JSONArray()
        for (i in 0 until cs.length()) {
            val o = cs.getJSONObject(i)
            val c = JSONObject().put("id", nextId++).put("shop_id", shop.getInt("id"))
            for (k in listOf("name", "mobile", "email", "address", "profile_image")) c.put(k, o.opt(k) ?: JSONObject.NULL)
            customers.add(c); ids[o.optInt("id")] = c.getInt("id")
        }
        val ts = b.optJSONArray("transactions") ?: JSONArray()
        var n = 0
        for (i in 0 until ts.length()) {
            val o = ts.getJSONObject(i)
            val cid = ids[o.optInt("customer_id")] ?: continue
            val t = JSONObject(o.toString()).put("id", nextId++).put("customer_id", cid)
            txns.add(t); n++
        }
        return JSONObject().put("customers", cs.length()).put("transactions", n).put("photos", photos.length())
    }

    // ---- defaulters, change of mobile ----

    private fun defaulterApi(shop: JSONObject, method: String, q: Map<String, String>, b: JSONObject): JSONObject = when (method) {
        "GET" -> {
            val mobile = q["mobile"].orEmpty()
            val list = marks.mapNotNull { m ->
                val c = customers.firstOrNull { it.getInt("id") == m.getInt("customer_id") } ?: return@mapNotNull null
                if (mobile.isEmpty() || c.optString("mobile") != mobile) return@mapNotNull null
                val s = shops.first { it.getInt("id") == m.getInt("shop_id") }
                JSONObject().put("shop_name", s.optString("shop_name")).put("shop_mobile", s.optString("mobile"))
                    .put("cust_name", c.optString("name")).put("amount", balance(c))
            }
            JSONObject().put("marks", JSONArray(list))
        }
        "POST" -> {
            val c = ownCustomer(shop, b.optInt("customer_id"))
            val mine = marks.firstOrNull { it.getInt("customer_id") == c.getInt("id") && it.getInt("shop_id") == shop.getInt("id") }
            if (mine != null) marks.remove(mine)
            else marks.add(JSONObject().put("shop_id", shop.getInt("id")).put("customer_id", c.getInt("id")).put("note", b.optString("note")))
            JSONObject().put("defaulter", mine == null)
        }
        else -> throw Fail(405, "method_not_allowed")
    }

    private fun changeMobile(shop: JSONObject, b: JSONObject): JSONObject {
        val mobile = mobileOf(b)
        val key = "change:${shop.getInt("id")}:$mobile"
        return when (b.optString("step")) {
            "send" -> {
                if (shops.any { it.optString("mobile") == mobile }) throw Fail(400, "mobile_in_use")
                JSONObject().put("dev_otp", newOtp(key))
            }
            "verify" -> { checkOtp(key, b.optString("otp")); shop.put("mobile", mobile); JSONObject() }
            else -> throw Fail(400, "invalid_step")
        }
    }
}

/** A PNG of a QR code holding text, size pixels square. */
fun qrPng(text: String, size: Int): ByteArray {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun main() {
    val b = Backend(System.getProperty("port", "8080").toInt()).start()
    println("NorvaLor backend stand-in at ${b.baseUrl}")
    Thread.currentThread().join()
}
