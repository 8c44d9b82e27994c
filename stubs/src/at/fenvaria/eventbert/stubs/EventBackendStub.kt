/*
 * A stand-in for the event backend, which can't be had. It is no part of the app: tests start it
 * on a free loopback port and point the app at it through the "current_host_url" setting.
 *
 * It serves the paths that apiclient.MyJsonService declares and the OAuth token endpoint, from the
 * event data in a folder: event_apps.json (the host's event apps) and one folder per event code
 * holding <path>.json for each GET of the event, <path>_<id>.json for one item (blog_1.json);
 * user.json is the user signed in to its one session. A posting's DELETE marks it deleted in its
 * timeline_<id>.json.
 * stubs/sample-event is a small sample event with the code "demo". It issues tokens to the
 * configured OAuth client, keeps the FCM devices and logged beacons posted to it, answers 401 to
 * an unknown or expired token and 404 to unknown event codes and paths, and its licence check
 * always refuses (license_valid false).
 */
package at.fenvaria.eventbert.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class EventBackendStub(
    private val dataDir: File,
    /** client id to secret of the clients that get tokens */
    private val clients: Map<String, String> = configuredClients()
) {
    /** FCM devices by id, as posted and updated */
    val fcmDevices = ConcurrentHashMap<Long, JsonObject>()
    /** logged beacons posted, of any event */
    val loggedBeacons = CopyOnWriteArrayList<JsonObject>()
    private val tokens = ConcurrentHashMap<String, Long>()
    private val nextDeviceId = AtomicLong(1)
    private lateinit var server: HttpServer

    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/"

    /** Starts serving on port of the loopback address, 0 for a free one. */
    fun start(port: Int = 0): EventBackendStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Makes every token issued so far stale. */
    fun expireTokens() = tokens.clear()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        when {
            method == "POST" && path == listOf("o", "token") -> issueToken(exchange)
            path == listOf("api", "event_apps") -> respond(exchange, 200, read(File(dataDir, "event_apps.json")))
            path.take(2) == listOf("api", "fcm_devices") -> if (authorized(exchange)) fcmDevice(exchange, path.getOrNull(2))
            path.size >= 3 && path[1] == "api" -> event(exchange, path[0].substringAfterLast('.'), path.drop(2))
            else -> respond(exchange, 404, null)
        }
    }

    private fun issueToken(exchange: HttpExchange) {
        val basic = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
        val (id, secret) = basic?.let { String(Base64.getDecoder().decode(it)).split(':', limit = 2) } ?: listOf("", "")
        val grant = form(exchange)["grant_type"]
        if (grant != "client_credentials" || clients[id] == null || clients[id] != secret) return respond(exchange, 401, null)
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000
        respond(exchange, 200, Gson().toJsonTree(mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to TOKEN_LIFETIME_SECONDS)))
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val valid = (token?.let { tokens[it] } ?: 0L) > System.currentTimeMillis()
        if (!valid) respond(exchange, 401, null)
        return valid
    }

    private fun fcmDevice(exchange: HttpExchange, id: String?) {
        val device = body(exchange).asJsonObject
        when {
            exchange.requestMethod == "POST" && id == null -> {
                device.addProperty("id", nextDeviceId.getAndIncrement())
                fcmDevices[device["id"].asLong] = device
                respond(exchange, 201, device)
            }
            exchange.requestMethod == "PUT" && fcmDevices.containsKey(id?.toLongOrNull() ?: -1L) -> {
                device.addProperty("id", id!!.toLong())
                fcmDevices[id.toLong()] = device
                respond(exchange, 200, device)
            }
            else -> respond(exchange, 404, null)
        }
    }

    private fun event(exchange: HttpExchange, code: String, path: List<String>) {
        val eventDir = File(dataDir, code)
        if (!eventDir.isDirectory) return respond(exchange, 404, null)
        if (path == listOf("license")) return license(exchange, code)
        if (!authorized(exchange)) return
        if (exchange.requestMethod == "POST" && path == listOf("logged_beacons")) {
            body(exchange).asJsonArray.forEach { loggedBeacons.add(it.asJsonObject) }
            return respond(exchange, 201, null)
        }
        if (exchange.requestMethod == "DELETE" && path.take(2) == listOf("timeline", "posting")) return deletePosting(exchange, eventDir, path.getOrNull(2))
        val file = File(eventDir, path.joinToString("_") + ".json")
        respond(exchange, if (file.isFile) 200 else 404, if (file.isFile) read(file) else null)
    }

    private fun deletePosting(exchange: HttpExchange, eventDir: File, id: String?) {
        eventDir.listFiles { file -> file.name.startsWith("timeline_") }.orEmpty().forEach { file ->
            val timeline = read(file).asJsonObject
            val posting = timeline["postings"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
            if (posting != null) {
                posting.addProperty("deleted", true)
                file.writeText(timeline.toString())
                return respond(exchange, 204, null)
            }
        }
        respond(exchange, 404, null)
    }

    private fun license(exchange: HttpExchange, code: String) {
        val eventApp = read(File(dataDir, "event_apps.json")).asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["eventCode"].asString == code } ?: return respond(exchange, 404, null)
        eventApp.addProperty("license_valid", false)
        respond(exchange, 200, eventApp)
    }

    private fun read(file: File): JsonElement = JsonParser.parseString(file.readText())

    private fun body(exchange: HttpExchange): JsonElement =
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun respond(exchange: HttpExchange, status: Int, json: JsonElement?) {
        val bytes = json?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    companion object {
        const val TOKEN_LIFETIME_SECONDS = 3600L

        /** The app's OAuth clients, from the flavorConfig.properties on the class path. */
        fun configuredClients(): Map<String, String> {
            val properties = Properties()
            EventBackendStub::class.java.classLoader.getResourceAsStream("flavorConfig.properties")?.use { properties.load(it) }
            return mapOf(
                properties.getProperty("CLIENT_ID", "") to properties.getProperty("CLIENT_SECRET", ""),
                properties.getProperty("CLIENT_ID_DEV", "") to properties.getProperty("CLIENT_SECRET_DEV", "")
            )
        }
    }
}

/** Serves the event data folder args[0] (default stubs/sample-event) on loopback port args[1] (default 8080). */
fun main(args: Array<String>) {
    val stub = EventBackendStub(File(args.getOrElse(0) { "stubs/sample-event" })).start(args.getOrElse(1) { "8080" }.toInt())
    println("Event backend stand-in serving ${stub.url}")
}
