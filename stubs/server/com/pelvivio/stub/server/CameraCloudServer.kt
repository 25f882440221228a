// Stand-in for the camera cloud servers the app calls (cloud API, push/message server, IMEI
// lookup). A small HTTP server on this machine that keeps all its state in a data folder:
//   devices/<id>/info.properties        support=1|0, upload=1|0
//   devices/<id>/clips/<fileId>_<beginSec>_<endSec>.h264   recorded clips (raw video stream)
//   devices/<id>/orders/<orderId>.properties                service_id, pay_type, paid, begin, end
//   prices.properties                   <service_id>=<record_type>,<save_day>,<month_count>,<price>
//   push/tokens.properties              <token>=<comma separated device ids>
//   messages/<deviceId>/<id>.properties uploadtime, name (alarm type), lat, lon, files
//   imei/<imei>.properties              dev_id, icc_id, create_time, use_time
// Orders stay unpaid: only test code may call markOrderPaid.
package com.pelvivio.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.UUID

class CameraCloudServer(private val dataDir: File, private val requestedPort: Int = 0) {
    private var server: HttpServer? = null

    val port: Int get() = requireNotNull(server).address.port
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): CameraCloudServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (t: Throwable) {
                send(exchange, 500, "text/plain", (t.message ?: t.javaClass.name).toByteArray())
            }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Marks an order paid, as a payment provider would; only tests call this. */
    fun markOrderPaid(deviceId: String, orderId: String) {
        val file = orderFile(deviceId, orderId)
        val props = load(file)
        require(file.isFile) { "no order $orderId" }
        props["paid"] = "1"
        save(file, props)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val params = parseForm(ex.requestURI.rawQuery.orEmpty()) +
            parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        when {
            path.startsWith("/files/") -> serveClip(ex, path.removePrefix("/files/"))
            path == "/device" -> json(ex, lookupImei(params["imei"].orEmpty()))
            path == "/4gcardv/pushAction/api/uploadToken" -> json(ex, uploadToken(params))
            path == "/4gcardv/msgfileApi/api/queryMsg" -> json(ex, queryMsg(params))
            path.startsWith("/app/") -> json(ex, cloud(path.removePrefix("/app/"), params))
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun cloud(action: String, p: Map<String, String>): Any? {
        val deviceId = p["device_id"].orEmpty()
        val dir = deviceDir(deviceId)
        if (deviceId.isBlank() || !dir.isDirectory) {
            return mapOf("success" to false, "result" to "1", "return_code" to 1)
        }
        val info = load(File(dir, "info.properties"))
        return when (action) {
            "getDeviceInfo" -> mapOf(
                "is_support_service" to (info.getProperty("support", "1")).toInt(),
                "is_open_service" to if (activeOrder(deviceId) != null) 1 else 0,
            )
            "cloudIndex" -> {
                val active = activeOrder(deviceId)
                if (active == null) {
                    mapOf("service_istimeout" to 1, "user_is_open" to info.getProperty("upload", "0").toInt())
                } else {
                    val price = priceFor(active.getProperty("service_id"))
                    mapOf(
                        "end_time" to active.getProperty("end"),
                        "record_type" to price?.get(0)?.toInt(),
                        "save_day" to price?.get(1)?.toInt(),
                        "user_is_open" to info.getProperty("upload", "0").toInt(),
                        "service_istimeout" to 0,
                        "price" to price?.get(3),
                    )
                }
            }
            "cloudConfig" -> {
                info["upload"] = p["user_is_open"] ?: "0"
                save(File(dir, "info.properties"), info)
                mapOf("success" to true)
            }
            "getCloudFileRuler" -> mapOf(
                "success" to true,
                "data_list" to clipsOfDay(deviceId, p["day"].orEmpty()).map { c ->
                    mapOf(
                        "time_begin" to formatTime(c.begin), "time_end" to formatTime(c.end),
                        "timestamp_begin" to c.begin, "timestamp_end" to c.end, "type" to 1,
                    )
                },
            )
            "getCloudFileList" -> {
                val clips = clipsOfDay(deviceId, p["day"].orEmpty())
                // start is the 1-based page number.
                val limit = (p["limit"]?.toIntOrNull() ?: 20).coerceAtLeast(1)
                val start = ((p["start"]?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * limit
                mapOf(
                    "file_total_count" to clips.size,
                    "data_list" to clips.drop(start).take(limit).map { c ->
                        mapOf("file_id" to c.fileId, "file_name" to c.file.name, "title" to formatTime(c.begin),
                            "timestamp_begin" to c.begin)
                    },
                )
            }
            "deleteVideoFile" -> {
                val begin = parseTime(p["begin_time"].orEmpty())
                val end = parseTime(p["end_time"].orEmpty())
                if (begin == null || end == null) return mapOf("success" to false, "result" to "1")
                clips(deviceId).filter { it.begin in begin..end }.forEach { it.file.delete() }
                mapOf("success" to true)
            }
            "removeAllVideoFile" -> {
                if (p["is_delete_file"] == "1") clips(deviceId).forEach { it.file.delete() }
                if (p["is_delete_service"] == "1") File(dir, "orders").deleteRecursively()
                mapOf("success" to true)
            }
            "serviceList" -> mapOf(
                "success" to true,
                "data" to paidOrders(deviceId).map { (id, o) ->
                    val price = priceFor(o.getProperty("service_id"))
                    mapOf(
                        "type" to 1, "device_id" to deviceId, "record_type" to (price?.get(0)?.toInt() ?: 0),
                        "end_time" to o.getProperty("end"), "month_count" to (price?.get(2)?.toInt() ?: 0),
                        "save_day" to price?.get(1), "begin_time" to o.getProperty("begin"), "order_id" to id,
                    )
                },
            )
            "getServicePriceList" -> mapOf(
                "success" to true,
                "cloud_service_data" to prices().groupBy { it[1].toInt() }.map { (recordType, byType) ->
                    mapOf("record_type" to recordType, "data" to byType.groupBy { it[2].toInt() }.map { (saveDay, items) ->
                        mapOf("save_day" to saveDay, "data" to items.map { item ->
                            mapOf("service_id" to item[0], "month_count" to item[3].toInt(), "price" to item[4])
                        })
                    })
                },
            )
            "createOrder" -> {
                val serviceId = p["service_id"].orEmpty()
                if (priceFor(serviceId) == null) return mapOf("success" to false, "result" to "1")
                val orderId = UUID.randomUUID().toString().replace("-", "").take(20)
                val props = Properties()
                props["service_id"] = serviceId
                props["pay_type"] = p["pay_type"].orEmpty()
                props["paid"] = "0"
                val now = System.currentTimeMillis() / 1000
                props["begin"] = formatTime(now)
                props["end"] = formatTime(now + 30L * 86400L * (priceFor(serviceId)!![2].toLong()))
                save(orderFile(deviceId, orderId), props)
                mapOf("success" to true, "data" to mapOf("order_serial_number" to orderId))
            }
            "queryOrder" -> {
                val file = orderFile(deviceId, p["order_id"].orEmpty())
                if (!file.isFile) mapOf("success" to false, "return_code" to 103)
                else mapOf("success" to true, "pay_status" to load(file).getProperty("paid", "0").toInt())
            }
            // The payment provider's signature cannot be checked here, so a callback never pays.
            "paypalCallbackByAPP" -> mapOf("success" to false, "return_code" to 102)
            "saveEndPoint" -> {
                info["end_point"] = p["end_point"].orEmpty()
                info["bucket_name"] = p["bucket_name"].orEmpty()
                save(File(dir, "info.properties"), info)
                mapOf("success" to true)
            }
            "getPlayPresignedURL" -> {
                val begin = parseTime(p["begin_time"].orEmpty()) ?: 0L
                mapOf("success" to true, "data_list" to clips(deviceId).filter { it.end > begin }.map { c ->
                    mapOf("file_id" to c.fileId, "file_url" to clipUrl(deviceId, c), "file_size" to c.file.length(),
                        "timestamp_begin" to c.begin, "timestamp_end" to c.end)
                })
            }
            "getDownPresignedURL" -> {
                val clip = clips(deviceId).firstOrNull { it.fileId.toString() == p["file_id"] }
                if (clip == null) mapOf<String, Any?>()
                else mapOf("file_url" to clipUrl(deviceId, clip), "file_size" to clip.file.length())
            }
            else -> mapOf("success" to false, "result" to "2")
        }
    }

    private fun uploadToken(p: Map<String, String>): Any {
        val token = p["token"].orEmpty()
        if (token.isBlank() || p["sign"].isNullOrBlank()) return mapOf("retCode" to 1)
        val file = File(dataDir, "push/tokens.properties")
        val props = load(file)
        props[token] = p["devices"].orEmpty()
        save(file, props)
        return mapOf("retCode" to 0)
    }

    private fun queryMsg(p: Map<String, String>): Any {
        val deviceId = p["deviceid"].orEmpty()
        val pageSize = p["pageSize"]?.toIntOrNull() ?: 100
        val files = File(dataDir, "messages/$deviceId").listFiles { f -> f.name.endsWith(".properties") }
            ?: return mapOf("retCode" to 0, "data" to emptyList<Any>())
        val items = files.map { f -> f.nameWithoutExtension.toLong() to load(f) }
            .sortedByDescending { it.first }
            .take(pageSize)
            .map { (id, m) ->
                mapOf(
                    "id" to id, "uploadtime" to m.getProperty("uploadtime"), "deviceid" to deviceId,
                    "name" to m.getProperty("name", "0").toInt(), "lat" to m.getProperty("lat", "0").toDouble(),
                    "lon" to m.getProperty("lon", "0").toDouble(),
                    "list" to m.getProperty("files", "").split(',').filter { it.isNotBlank() }.map { mapOf("fileurl" to it) },
                )
            }
        return mapOf("retCode" to 0, "data" to items)
    }

    private fun lookupImei(imei: String): Any {
        val file = File(dataDir, "imei/${imei.filter { it.isLetterOrDigit() }}.properties")
        if (imei.isBlank() || !file.isFile) return mapOf("code" to 0, "status" to 1, "msg" to "not found")
        val d = load(file)
        return mapOf(
            "code" to 0, "status" to 0, "msg" to "ok",
            "data" to mapOf(
                "dev_id" to d.getProperty("dev_id"), "icc_id" to d.getProperty("icc_id"), "imei" to imei,
                "create_time" to d.getProperty("create_time")?.toLong(), "use_time" to d.getProperty("use_time")?.toLong(),
            ),
        )
    }

    private class Clip(val fileId: Int, val begin: Long, val end: Long, val file: File)

    private fun deviceDir(deviceId: String) = File(dataDir, "devices/${deviceId.filter { it.isLetterOrDigit() || it == '-' }}")

    private fun clips(deviceId: String): List<Clip> =
        (File(deviceDir(deviceId), "clips").listFiles() ?: emptyArray()).mapNotNull { f ->
            val parts = f.nameWithoutExtension.split('_')
            if (parts.size != 3) return@mapNotNull null
            Clip(parts[0].toIntOrNull() ?: return@mapNotNull null, parts[1].toLong(), parts[2].toLong(), f)
        }.sortedBy { it.begin }

    private fun clipsOfDay(deviceId: String, day: String): List<Clip> {
        val wanted = day.filter { it.isDigit() }
        return clips(deviceId).filter { formatTime(it.begin).take(10).filter { c -> c.isDigit() } == wanted }
    }

    private fun clipUrl(deviceId: String, clip: Clip) = "${url}files/$deviceId/${clip.file.name}"

    private fun serveClip(ex: HttpExchange, rest: String) {
        val parts = rest.split('/')
        val file = if (parts.size == 2) clips(parts[0]).firstOrNull { it.file.name == parts[1] }?.file else null
        if (file == null) send(ex, 404, "text/plain", "no such file".toByteArray())
        else send(ex, 200, "application/octet-stream", file.readBytes())
    }

    private fun orderFile(deviceId: String, orderId: String) =
        File(deviceDir(deviceId), "orders/${orderId.filter { it.isLetterOrDigit() }}.properties")

    private fun paidOrders(deviceId: String): List<Pair<String, Properties>> =
        (File(deviceDir(deviceId), "orders").listFiles() ?: emptyArray())
            .map { it.nameWithoutExtension to load(it) }
            .filter { it.second.getProperty("paid") == "1" }

    private fun activeOrder(deviceId: String): Properties? {
        val now = System.currentTimeMillis() / 1000
        return paidOrders(deviceId).map { it.second }.firstOrNull { (parseTime(it.getProperty("end")) ?: 0L) > now }
    }

    /** Each price line as [service_id, record_type, save_day, month_count, price]. */
    private fun prices(): List<List<String>> = load(File(dataDir, "prices.properties")).entries
        .map { (k, v) -> listOf(k.toString()) + v.toString().split(',').map { it.trim() } }
        .filter { it.size == 5 }
        .sortedBy { it[0] }

    /** [record_type, save_day, month_count, price] of one service. */
    private fun priceFor(serviceId: String?): List<String>? = prices().firstOrNull { it[0] == serviceId }?.drop(1)

    private fun utcFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun formatTime(epochSec: Long) = utcFormat().format(Date(epochSec * 1000))
    private fun parseTime(text: String): Long? = runCatching { utcFormat().parse(text.trim())!!.time / 1000 }.getOrNull()

    private fun load(file: File) = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }
    private fun save(file: File, props: Properties) {
        file.parentFile.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }

    private fun parseForm(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun json(ex: HttpExchange, body: Any?) = send(ex, 200, "application/json", toJson(body).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun toJson(v: Any?): String = when (v) {
        null -> "null"
        is String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
        is Number, is Boolean -> v.toString()
        is Map<*, *> -> v.entries.filter { it.value != null }.joinToString(",", "{", "}") { "${toJson(it.key.toString())}:${toJson(it.value)}" }
        is Iterable<*> -> v.joinToString(",", "[", "]") { toJson(it) }
        else -> toJson(v.toString())
    }

    companion object {
        /** Arguments: port (0 picks a free one) and data folder. Runs until the process is ended. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = CameraCloudServer(File(args.getOrElse(1) { "server-data" }), args.getOrElse(0) { "18080" }.toInt()).start()
            println("camera cloud stand-in listening on ${server.url}")
        }
    }
}
