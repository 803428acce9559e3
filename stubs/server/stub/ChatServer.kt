// A stand-in for the chat server, not the real server: an in-memory fake on localhost,
// used by the tests and the example start.
package stub

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID

/** A send request: [fields] holds its form/JSON fields; a file part adds name -> file name and nameSize -> byte count. */
data class SentMessage(val kind: String, val roomId: Long?, val fields: Map<String, String>, val id: Long = 0)
data class Room(val id: Long, val otherUserId: Long, val allowed: Boolean)
data class Transfer(val otherUserId: Long, val amount: Int)
data class Typing(val roomId: Long?, val typing: String?)
data class Read(val otherUserId: Long?, val roomId: Long?)
data class Report(val otherUserId: Long, val reasonType: String?, val reasonDetail: String?)

object ChatServer {
    private val lock = Any()
    private val gson = Gson()
    private var server: MockWebServer? = null
    private var failure: Pair<Int, String>? = null
    private var nextRoomId = 1L
    private var nextMessageId = 1L
    val rooms = linkedMapOf<Long, Room>()
    private fun <T> list(): MutableList<T> = Collections.synchronizedList(mutableListOf())

    @Volatile var premium = false
    @Volatile var viewAd = false
    @Volatile var points = 1000
    @Volatile var faceTalkPrice = 100
    @Volatile var voiceTalkPrice = 50
    /** While true, every request's connection is closed before an answer, as when the network drops. */
    @Volatile var dropConnections = false

    val messages: MutableList<SentMessage> = list()
    val transfers: MutableList<Transfer> = list()
    val typings: MutableList<Typing> = list()
    val reads: MutableList<Read> = list()
    val reports: MutableList<Report> = list()
    val authTokens: MutableList<String> = list()
    val clientErrors: MutableList<Map<String, String>> = list()
    /** The call rooms made, by name. */
    val callRooms: MutableList<String> = list()

    /** Starts the one shared server on the first call and sets `chat.api.url` to it. */
    fun start(): ChatServer = synchronized(lock) {
        if (server == null) {
            val s = MockWebServer()
            s.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            s.start(InetAddress.getByName("localhost"), 0)
            System.setProperty("chat.api.url", s.url("/").toString())
            server = s
        }
        this
    }

    /** Clears all recorded state and restores the defaults. */
    fun reset() = synchronized(lock) {
        premium = false; viewAd = false; dropConnections = false; points = 1000; faceTalkPrice = 100; voiceTalkPrice = 50
        failure = null; nextRoomId = 1; nextMessageId = 1
        listOf(rooms.keys, messages, transfers, typings, reads, reports, authTokens, clientErrors, callRooms).forEach { it.clear() }
    }

    /** Makes the next request, whatever its path, answer [code] with [body] once. */
    fun failNext(code: Int, body: String = "") = synchronized(lock) { failure = code to body }

    /** Adds a room with [otherUserId] and returns its id. */
    fun addRoom(otherUserId: Long, allowed: Boolean = true): Long = synchronized(lock) {
        val id = nextRoomId++
        rooms[id] = Room(id, otherUserId, allowed)
        id
    }

    /** The room with [roomId], or null when there is none. */
    fun room(roomId: Long): Room? = synchronized(lock) { rooms[roomId] }

    private fun handle(r: RecordedRequest): MockResponse = synchronized(lock) {
        failure?.let { failure = null; return MockResponse().setResponseCode(it.first).setBody(it.second) }
        if (dropConnections) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        try { route(r) } catch (e: Exception) { fail(400, e.message ?: "bad request") }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        return when ("${r.method} $path") {
            "GET /api/v1/ranchatusers" -> json(mapOf("id" to 1, "nickname" to "me", "premium" to premium, "viewAd" to viewAd))
            "GET /api/v1/properties/point" -> json(mapOf("faceTalkPrice" to faceTalkPrice, "voiceTalkPrice" to voiceTalkPrice))
            "POST /api/v1/rooms" -> json(addRoom(form(r)["otherUserId"]?.toLong() ?: return fail(400, "otherUserId missing")))
            "GET /api/v2/rooms/count" -> json(mapOf("roomCount" to rooms.size))
            "GET /api/v2/rooms" -> json(rooms.values.map {
                mapOf("roomId" to it.id, "allow" to it.allowed, "master" to false, "userId" to it.otherUserId,
                    "nickname" to "user-${it.otherUserId}", "avatarLink" to null, "gender" to "MALE",
                    "otherFcmToken" to "token-${it.otherUserId}", "otherClientType" to "ANDROID")
            })
            "PUT /api/v1/rooms/allow" -> {
                val room = form(r)["roomId"]?.toLongOrNull()?.let { rooms[it] } ?: return fail(404, "no such room")
                rooms[room.id] = room.copy(allowed = true); ok()
            }
            "DELETE /api/v1/rooms" ->
                if (url.queryParameter("roomId")?.toLongOrNull()?.let { rooms.remove(it) } == null) fail(404, "no such room") else ok()
            "POST /api/v3/text-message/send" -> send("text", jsonFields(r))
            "POST /api/v1/voicetalk-message/send" -> send("voicetalk", jsonFields(r))
            "POST /api/v1/facetalk-message/send" -> send("facetalk", jsonFields(r))
            "POST /api/v3/image-message/send" -> sendMultipart("image", r)
            "POST /api/v2/image-timeout-message/send" -> sendMultipart("image-timeout", r)
            "POST /api/v2/video-message/send" -> sendMultipart("video", r)
            "POST /api/v3/audio-message/send" -> sendMultipart("audio", r)
            "DELETE /api/v1/messages" -> {
                val id = url.queryParameter("messageId")?.toLong()
                messages.removeAll { id == null || it.id == id }
                json(messages.map { mapOf("id" to it.id) })
            }
            "POST /api/v3/typing" -> jsonFields(r).let { typings += Typing(it["roomId"]?.toLongOrNull(), it["typing"]); ok() }
            "POST /api/v1/read-message" -> form(r).let { reads += Read(it["otherUserId"]?.toLongOrNull(), it["roomId"]?.toLongOrNull()); ok() }
            "POST /api/v3/report" -> form(r).let {
                val other = it["otherUserId"]?.toLongOrNull() ?: return fail(400, "otherUserId missing")
                reports += Report(other, it["reasonType"], it["reasonDetail"]); ok()
            }
            "POST /api/v1/ranchatusers/auth/token" -> {
                val token = jsonFields(r)["idToken"]
                if (token.isNullOrBlank()) fail(400, "idToken missing") else { authTokens += token; ok() }
            }
            "POST /api/v1/twilio/rooms" -> form(r)["type"]?.let { type ->
                val name = "call-" + UUID.randomUUID()
                callRooms += name
                json(mapOf("roomName" to name, "type" to type))
            } ?: fail(400, "type missing")
            "POST /api/v1/error" -> { clientErrors += jsonFields(r); ok() }
            else -> Regex("/api/v1/ranchatusers/(\\d+)/transfer/point").matchEntire(path)
                ?.takeIf { r.method == "POST" }?.let { transfer(it.groupValues[1].toLong(), form(r)) }
                ?: fail(404, "no such path: ${r.method} $path")
        }
    }

    private fun transfer(otherUserId: Long, form: Map<String, String>): MockResponse {
        val amount = form["amount"]?.toIntOrNull() ?: return fail(400, "amount missing")
        if (amount <= 0 || amount > points) return fail(400, "invalid amount")
        points -= amount
        transfers += Transfer(otherUserId, amount)
        return ok()
    }

    private fun send(kind: String, fields: Map<String, String>, badFile: Boolean = false): MockResponse {
        if (fields["fcmOtherToken"].isNullOrBlank()) return fail(400, "fcmOtherToken missing")
        if (badFile) return fail(400, "file missing or empty")
        messages += SentMessage(kind, fields["roomId"]?.toLongOrNull(), fields, nextMessageId++)
        return ok()
    }

    private fun sendMultipart(kind: String, r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return fail(400, "not multipart")
        val fields = linkedMapOf<String, String>()
        var files = 0
        var empty = false
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (fileName == null) fields[name] = String(bytes, Charsets.UTF_8)
                else {
                    files++
                    if (bytes.isEmpty()) empty = true
                    fields[name] = fileName; fields[name + "Size"] = bytes.size.toString()
                }
            }
        }
        return send(kind, fields, empty || files == 0)
    }

    private fun form(r: RecordedRequest): Map<String, String> =
        r.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }

    private fun jsonFields(r: RecordedRequest): Map<String, String> =
        JsonParser.parseString(r.body.readUtf8()).asJsonObject.entrySet()
            .filter { !it.value.isJsonNull }
            .associate { it.key to if (it.value.isJsonPrimitive) it.value.asString else it.value.toString() }

    private fun json(value: Any?) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun ok() = MockResponse().setResponseCode(200).setBody("")

    private fun fail(code: Int, message: String) = json(mapOf("message" to message)).setResponseCode(code)
}
