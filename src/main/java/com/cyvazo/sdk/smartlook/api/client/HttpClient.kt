/*
 * Runs each request as a POST. post() builds the URL, appends URL-encoded queries, then writes
 * either a multipart body with a random boundary or a JSON body. It reads the response or error
 * stream as text. Any exception, including a failed cast or an I/O error, reaches onError instead
 * of onResponse.
 */
package com.cyvazo.sdk.smartlook.api.client

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.http.model.HttpResult
import com.cyvazo.sdk.smartlook.http.request.BodyRequest
import com.cyvazo.sdk.smartlook.http.request.MultipartRequest
import com.cyvazo.sdk.smartlook.http.request.Request
import com.cyvazo.sdk.smartlook.locator.NetworkLocator
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Posts each request on a background thread and delivers the result, whatever its status code, or
 * the exception on the main looper.
 */
internal class HttpClient {

    interface ApiCallback {
        fun onResponse(result: HttpResult)
        fun onError(e: Exception)
    }

    /**
     * Two daemon threads, so at most two requests run at once and queued work does not keep the
     * process alive.
     */
    private val executor = Executors.newFixedThreadPool(2) { Thread(it).apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun send(request: Request, callback: ApiCallback) {
        executor.execute {
            try {
                val result = post(request)
                mainHandler.post { callback.onResponse(result) }
            } catch (e: Exception) {
                mainHandler.post { callback.onError(e) }
            }
        }
    }

    private fun post(request: Request): HttpResult {
        // Suffix URLs are appended to the base URL, which ApiConfig ends with "/", so a suffix
        // should not start with a slash.
        val url = if (request.hasUrlSuffix) NetworkLocator.config.baseUrl + request.url else request.url
        // Names and values are form-encoded: for example, name "a b" with value "x&y" becomes
        // "a+b=x%26y".
        val query = request.queries.orEmpty().joinToString("&") { "${URLEncoder.encode(it.name, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // No "?" is added when there are no queries.
        val connection = URL(if (query.isEmpty()) url else "$url?$query").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            request.headers?.forEach { connection.setRequestProperty(it.name, it.value) }
            // contentType 1 means multipart. Any other value is cast to BodyRequest, and a
            // mismatch throws ClassCastException, which send() routes to onError.
            if (request.contentType == 1) {
                val boundary = UUID.randomUUID().toString()
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connection.outputStream.use { writeParts(it, request as MultipartRequest, boundary) }
            } else {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write((request as BodyRequest).body.toByteArray()) }
            }
            val code = connection.responseCode
            // Codes of 400 and above are read from errorStream, which can be null and then gives a
            // null body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return HttpResult(code, stream?.bufferedReader()?.use { it.readText() })
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect()
        }
    }

    /**
     * Writes each part as a boundary line, a Content-Disposition header (with a filename for file
     * parts), a blank line, the content and CRLF. A final boundary line ending in "--" closes the
     * body.
     */
    private fun writeParts(out: OutputStream, request: MultipartRequest, boundary: String) {
        for (part in request.parts) {
            val fileName = if (part.isFile) "; filename=\"${part.fileName}\"" else ""
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"$fileName\r\n\r\n".toByteArray())
            // File content is streamed unchanged; text is encoded as UTF-8.
            if (part.isFile) part.file!!.inputStream().use { it.copyTo(out) } else out.write(part.text!!.toByteArray())
            out.write("\r\n".toByteArray())
        }
        out.write("--$boundary--\r\n".toByteArray())
    }

}
