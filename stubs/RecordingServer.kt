/*
 * Stand-in for the recording servers the SDK talks to (the recording API with its check, init,
 * identify and update calls, and the writer hosts that take events and records), which cannot be
 * had here. A small JDK HttpServer on loopback that computes every answer from the requests it
 * received and stores uploaded events and records under a data folder: <vid>/<sid>/<record>/.
 * Point the SDK at it with the system property smartlook.api.url = baseUrl.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RecordingServer(
    val dataFolder: File = Files.createTempDirectory("recording-server").toFile(),
    var recordingAllowed: Boolean = true,
    var analyticsAllowed: Boolean = true,
    var storeGroup: String = "default",
    var framerate: Int = 2,
    var bitrate: Int = 512,
    var targetHeight: Int = 720,
    /** Seconds. */
    var maxRecordDuration: Int = 60,
    var mobileData: Boolean = true,
    var consentIp: Boolean = true,
    var consentApi: Boolean = true,
    var consentForms: Boolean = true
) {

    /** Every request in arrival order: "path?query" to its body (a multipart body: its part names). */
    val received = CopyOnWriteArrayList<Pair<String, String>>()
    val checks = CopyOnWriteArrayList<JSONObject>()
    val inits = CopyOnWriteArrayList<JSONObject>()
    val identifies = CopyOnWriteArrayList<JSONObject>()
    val updates = CopyOnWriteArrayList<JSONObject>()
    /** Accepted identify bodies by vid and update bodies by "vid/sid". */
    val identified = ConcurrentHashMap<String, JSONObject>()
    val updated = ConcurrentHashMap<String, JSONObject>()
    /** Stored events by "id-type" (each kept once) and the folders of the stored records. */
    val events = ConcurrentHashMap<String, JSONObject>()
    val records = CopyOnWriteArrayList<File>()

    /** The sids issued to each vid it issued. */
    private val sids = ConcurrentHashMap<String, MutableSet<String>>()
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server!!.address.port}/"

    fun start(port: Int = 0): RecordingServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val parts = if (contentType.startsWith("multipart/form-data")) parseMultipart(body, contentType.substringAfter("boundary=")) else null
        val text = String(body, Charsets.UTF_8)
        received.add(exchange.requestURI.toString() to (parts?.joinToString(",") { it.name } ?: text))

        val answer = when (exchange.requestURI.path) {
            "/rec/check/mobile/" -> check(JSONObject(text).also { checks.add(it) })
            "/rec/init/mobile/" -> init(JSONObject(text).also { inits.add(it) }, query["sid"].orEmpty())
            "/rec/identify/" -> identify(JSONObject(text).also { identifies.add(it) })
            "/rec/update/" -> update(JSONObject(text).also { updates.add(it) })
            "/rec/events/" -> storeEvents(query, parts?.flatMap { jsonObjects(JSONArray(it.text)) } ?: jsonObjects(JSONArray(text)))
            "/rec/record/" -> storeRecord(query, parts.orEmpty())
            else -> null
        } ?: JSONObject().put("ok", false)

        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer.getBoolean("ok")) 200 else 400, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun check(request: JSONObject): JSONObject {
        val answer = JSONObject()
            .put("options", JSONObject()
                .put("storeGroup", storeGroup)
                .put("mobileFramerate", framerate)
                .put("mobileBitrate", bitrate)
                .put("mobileTargetHeight", targetHeight)
                .put("maxRecordDuration", maxRecordDuration)
                .put("mobileData", mobileData))
            .put("consent", JSONObject().put("ip", consentIp).put("api", consentApi).put("forms", consentForms))
        if (request.optString("key").isEmpty()) return answer.put("ok", false)

        val sentVid = request.optString("vid")
        val vid = if (sids.containsKey(sentVid)) sentVid else UUID.randomUUID().toString().also { sids[it] = ConcurrentHashMap.newKeySet() }
        return answer.put("ok", true)
            .put("vid", vid)
            .put("recording", JSONObject().put("ok", recordingAllowed).put("writerHost", baseUrl))
            .put("analytics", JSONObject().put("ok", analyticsAllowed).put("writerHost", baseUrl))
    }

    private fun init(request: JSONObject, sentSid: String): JSONObject {
        val vid = request.optString("vid")
        val vidSids = sids[vid] ?: return JSONObject().put("ok", false)
        val sid = if (sentSid in vidSids) sentSid else UUID.randomUUID().toString().also { vidSids.add(it) }
        return JSONObject().put("ok", true)
            .put("sid", sid)
            .put("rid", UUID.randomUUID().toString())
            .put("playUrl", "${baseUrl}play/$vid/$sid")
    }

    private fun identify(request: JSONObject): JSONObject {
        val vid = request.optString("vid")
        if (!sids.containsKey(vid)) return JSONObject().put("ok", false)
        identified[vid] = request
        return JSONObject().put("ok", true)
    }

    private fun update(request: JSONObject): JSONObject {
        val vid = request.optString("vid")
        val sid = request.optString("sid")
        if (sids[vid]?.contains(sid) != true) return JSONObject().put("ok", false)
        updated["$vid/$sid"] = request
        return JSONObject().put("ok", true)
    }

    private fun storeEvents(query: Map<String, String>, list: List<JSONObject>): JSONObject {
        val folder = recordFolder(query) ?: return JSONObject().put("ok", false)
        for (event in list) {
            // A screen's start and exit events share their id, so the type is part of the key.
            val key = "${event.getString("id")}-${event.getString("type")}"
            if (events.putIfAbsent(key, event) == null) {
                File(folder, "events").apply { mkdirs() }.resolve("$key.json").writeText(event.toString())
            }
        }
        return JSONObject().put("ok", true)
    }

    private fun storeRecord(query: Map<String, String>, parts: List<Part>): JSONObject {
        var folder = recordFolder(query) ?: return JSONObject().put("ok", false)
        // A later run of the same session numbers its records from 0 again: both are kept.
        var copy = 1
        while (File(folder, "record.json").exists()) folder = File(folder.parentFile, "${query["record"]}-${copy++}")
        folder.mkdirs()
        for (part in parts) {
            when (part.name) {
                "record" -> File(folder, "record.json").writeBytes(part.bytes)
                "recordData" -> File(folder, "data.json").writeBytes(part.bytes)
                else -> File(folder, "frames").apply { mkdirs() }.resolve(part.fileName!!).writeBytes(part.bytes)
            }
        }
        if (folder !in records) records.add(folder)
        return JSONObject().put("ok", true)
    }

    /** <data>/<vid>/<sid>/<record>/ for a sid issued to that vid, else null. */
    private fun recordFolder(query: Map<String, String>): File? {
        val vid = query["vid"].orEmpty()
        val sid = query["sid"].orEmpty()
        if (sids[vid]?.contains(sid) != true) return null
        return File(dataFolder, "$vid/$sid/${query["record"]}").apply { mkdirs() }
    }

    private fun jsonObjects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    /** Reads the SDK's multipart format: "--boundary", Content-Disposition, blank line, content, CRLF. */
    private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = ArrayList<Part>()
        var pos = indexOf(body, "--$boundary".toByteArray(), 0) + boundary.length + 2
        // after a delimiter comes "--" at the end of the body, else CRLF and the next part
        while (body[pos] != '-'.code.toByte()) {
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            val headers = String(body, pos + 2, headersEnd - pos - 2, Charsets.UTF_8)
            val end = indexOf(body, delimiter, headersEnd + 4)
            parts.add(Part(
                Regex("; name=\"([^\"]*)\"").find(headers)!!.groupValues[1],
                Regex("; filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1),
                body.copyOfRange(headersEnd + 4, end)
            ))
            pos = end + delimiter.size
        }
        return parts
    }

    private fun indexOf(array: ByteArray, what: ByteArray, from: Int): Int {
        for (i in from..array.size - what.size) {
            if (what.indices.all { array[i + it] == what[it] }) return i
        }
        return -1
    }
}

/** Starts the stand-in alone: the port is the first argument (default 8080). */
fun main(args: Array<String>) {
    val server = RecordingServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Recording server stand-in at ${server.baseUrl}, data in ${server.dataFolder}")
}
