/**
 * Stand-in for the app's backend API (JSON under /api/v1): a small in-memory replacement served by
 * MockWebServer on 127.0.0.1, for tests and the start only — never shipped with the app.
 *
 * It keeps accounts, sessions, places, things, an append-only change log, chat messages, files and
 * file links, and computes every answer from that state: sign-in (with an optional second step),
 * catalog pages, sync push and changes, chat text and voice messages, file upload and download, and
 * file links. Everything except login, two-factor and register needs a live `Bearer` session.
 * [failNext] makes the next call under a path fail once, and [answerNext] gives it another answer
 * once, to exercise the app's error handling.
 */
package online.zenlevik.stubs

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn : Closeable {
    private val server = MockWebServer()
    private var started = false
    private val accounts = mutableMapOf<String, Account>() // by lowercase email
    private val sessions = mutableMapOf<String, Account>() // by bearer token
    private val challenges = mutableMapOf<String, Account>() // by two-factor challenge token
    private val places = linkedMapOf<String, Place>() // by uuid, in id order
    private val things = linkedMapOf<String, Thing>() // by uuid, in id order
    private val changeLog = mutableListOf<JSONObject>()
    private val chat = mutableListOf<JSONObject>()
    private val storedFiles = linkedMapOf<Long, StoredFile>()
    private val links = mutableListOf<JSONObject>()
    private val forcedAnswers = mutableListOf<Pair<String, MockResponse>>()
    private val sequences = mutableMapOf<String, Long>()

    private val routes = listOf(
        Route("POST", "/auth/login", isPublic = true, handle = ::login),
        Route("POST", "/auth/two-factor", isPublic = true, handle = ::twoFactor),
        Route("POST", "/auth/register", isPublic = true, handle = ::register),
        Route("POST", "/auth/logout") { sessions.remove(it.token); MockResponse().setResponseCode(204) },
        Route("GET", "/auth/me") { data(200, it.account!!.json()) },
        Route("GET", "/things") { page(it, "things", things.values.filterNot { t -> t.deleted }.map(Entity::json)) },
        Route("GET", "/places") { page(it, "places", places.values.map(Entity::json)) },
        Route("POST", "/sync/push", handle = ::push),
        Route("GET", "/sync/changes", handle = ::changes),
        Route("POST", "/chat/topics/{id}/messages", handle = ::postMessage),
        Route("POST", "/chat/topics/{id}/messages/voice", handle = ::postVoice),
        Route("POST", "/files", handle = ::uploadFile),
        Route("GET", "/files") { call ->
            data(200, JSONArray(storedFiles.values.filter { call.matches("family_id", it.familyId) }.map { it.json() }))
        },
        Route("GET", "/files/{id}/download") { storedFiles[it.id]?.let(::fileBody) ?: notFound() },
        Route("GET", "/files/{id}/preview") { storedFiles[it.id]?.takeIf { f -> f.isImage }?.let(::fileBody) ?: notFound() },
        Route("GET", "/file-links", handle = ::listLinks),
        Route("POST", "/file-links", handle = ::createLink),
    )

    /** "http://127.0.0.1:PORT/api/v1", the base URL that ApiClient and AuthApi take; set by [start]. */
    val baseUrl: String
        get() {
            check(started) { "BackendStandIn.start() has not been called" }
            return "http://127.0.0.1:${server.port}$API"
        }

    fun start(): BackendStandIn = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = this@BackendStandIn.dispatch(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        started = true
    }

    override fun close() = server.shutdown()

    // --- Seeding and inspection, for tests and the launcher ---------------------------------------

    /** Registers an account; with a [twoFactorCode], login asks for that code as a second step. */
    @Synchronized
    fun addAccount(email: String, password: String, name: String, twoFactorCode: String? = null): JSONObject =
        newAccount(email, password, name, twoFactorCode).json()

    /** Adds a place (logged as a change) and returns its JSON, which carries the new id and uuid. */
    @Synchronized
    fun addPlace(
        name: String,
        familyId: Long = 1,
        homeId: Long = 1,
        parentId: Long? = null,
        description: String? = null,
        labelCode: String? = null,
        uuid: String = UUID.randomUUID().toString(),
    ): JSONObject {
        require(parentId == null || placeById(parentId) != null) { "No place with id $parentId" }
        return newPlace(uuid, familyId, homeId, parentId, name, description, labelCode).json()
    }

    /** Adds a thing (logged as a change) and returns its JSON, which carries the new id and uuid. */
    @Synchronized
    fun addThing(
        name: String,
        placeId: Long?,
        familyId: Long = 1,
        notes: String? = null,
        barcode: String? = null,
        custodyStatus: String? = null,
        uuid: String = UUID.randomUUID().toString(),
    ): JSONObject {
        require(placeId == null || placeById(placeId) != null) { "No place with id $placeId" }
        return newThing(uuid, familyId, placeId, name, notes, barcode, custodyStatus).json()
    }

    /** Stores a file as if uploaded and returns its metadata JSON ("id", "sha256_hash", ...). */
    @Synchronized
    fun addFile(familyId: Long, name: String, mimeType: String, bytes: ByteArray): JSONObject =
        newFile(familyId, name, mimeType, bytes).json()

    /** Links a stored file to a thing or place by its server id and returns the link JSON. */
    @Synchronized
    fun addFileLink(fileId: Long, entityType: String, entityId: Long, role: String, sortOrder: Int = 0): JSONObject {
        require(fileId in storedFiles) { "No file with id $fileId" }
        return newLink(fileId, entityType, entityId, role, sortOrder)
    }

    /** The next request whose path (after /api/v1, query included) starts with [pathPrefix] gets [status]. */
    fun failNext(pathPrefix: String, status: Int) = answerNext(pathPrefix, error(status, "Forced failure (HTTP $status)"))

    /** The next request whose path (after /api/v1, query included) starts with [pathPrefix] gets [response]. */
    @Synchronized
    fun answerNext(pathPrefix: String, response: MockResponse) {
        forcedAnswers += pathPrefix to response
    }

    /** The server's copy of a thing, with a "deleted" flag; null if unknown. */
    @Synchronized
    fun thing(uuid: String): JSONObject? = things[uuid]?.snapshot()

    /** The server's copy of a place, with a "deleted" flag; null if unknown. */
    @Synchronized
    fun place(uuid: String): JSONObject? = places[uuid]?.snapshot()

    /** Messages received in a topic, oldest first, as the API answered them. */
    @Synchronized
    fun messages(topicId: Long): List<JSONObject> = chat.filter { it.getLong("topic_id") == topicId }

    /** Metadata of every stored file, as GET /files answers it. */
    @Synchronized
    fun files(): List<JSONObject> = storedFiles.values.map { it.json() }

    /** Every file link, as GET /file-links answers it. */
    @Synchronized
    fun fileLinks(): List<JSONObject> = links.toList()

    // --- Dispatch ---------------------------------------------------------------------------------

    @Synchronized
    private fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        if (!url.encodedPath.startsWith("$API/")) return notFound()
        val path = url.encodedPath.removePrefix(API)
        val target = path + (url.encodedQuery?.let { "?$it" } ?: "")
        forcedAnswers.firstOrNull { target.startsWith(it.first) }?.let { forced ->
            forcedAnswers -= forced
            return forced.second
        }
        for (route in routes) {
            val match = route.regex.matchEntire(path) ?: continue
            if (route.method != request.method) continue
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            val account = token?.let(sessions::get)
            if (!route.isPublic && account == null) return error(401, "Unauthenticated")
            val id = match.groupValues.getOrNull(1)?.toLongOrNull()
            return try {
                route.handle(Call(request, url, id, token, account))
            } catch (_: JSONException) {
                error(400, "Malformed JSON body")
            }
        }
        return notFound()
    }

    // --- Auth -------------------------------------------------------------------------------------

    private fun login(call: Call): MockResponse {
        val account = call.json.text("email")?.lowercase()?.let(accounts::get)
            ?.takeIf { it.password == call.json.optString("password") }
            ?: return error(422, "These credentials do not match our records.")
        if (account.twoFactorCode == null) return data(200, session(account))
        val challenge = newToken()
        challenges[challenge] = account
        return data(200, JSONObject().put("two_factor", true).put("challenge_token", challenge))
    }

    private fun twoFactor(call: Call): MockResponse {
        val challenge = call.json.text("challenge_token")
        val account = challenge?.let(challenges::get) ?: return error(422, "The two-factor challenge is invalid or expired.")
        if (call.json.text("code") != account.twoFactorCode) {
            return error(422, "The provided two factor authentication code was invalid.")
        }
        challenges.remove(challenge)
        return data(200, session(account))
    }

    private fun register(call: Call): MockResponse {
        val body = call.json
        val name = body.text("name")
        val email = body.text("email")
        val password = body.text("password")
        if (name == null || email == null || password == null || body.text("password_confirmation") == null) {
            return error(422, "The name, email, password and password confirmation fields are required.")
        }
        if (body.optString("password") != body.optString("password_confirmation")) {
            return error(422, "The password field confirmation does not match.")
        }
        if (email.lowercase() in accounts) return error(422, "The email has already been taken.")
        return data(201, session(newAccount(email, body.optString("password"), name, null)))
    }

    private fun session(account: Account): JSONObject {
        val token = newToken()
        sessions[token] = account
        return JSONObject().put("token", token).put("user", account.json())
    }

    private fun newAccount(email: String, password: String, name: String, twoFactorCode: String?): Account {
        val key = email.trim().lowercase()
        require(key !in accounts) { "Account $email already exists" }
        return Account(nextId("account"), email.trim(), name, password, twoFactorCode).also { accounts[key] = it }
    }

    // --- Catalog and sync -------------------------------------------------------------------------

    private fun page(call: Call, resource: String, rows: List<JSONObject>): MockResponse {
        val perPage = (call.query("per_page")?.toIntOrNull() ?: 15).coerceIn(1, 500)
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val from = ((page - 1L) * perPage).coerceAtMost(rows.size.toLong()).toInt()
        val to = minOf(rows.size, from + perPage)
        val next = if (to < rows.size) "$baseUrl/$resource?per_page=$perPage&page=${page + 1}" else JSONObject.NULL
        return json(200, JSONObject().put("data", JSONArray(rows.subList(from, to))).put("links", JSONObject().put("next", next)))
    }

    private fun push(call: Call): MockResponse {
        val operations = call.json.optJSONArray("operations") ?: return error(422, "The operations field is required.")
        val results = JSONArray()
        for (i in 0 until operations.length()) {
            val op = operations.optJSONObject(i) ?: JSONObject()
            val result = try {
                applyOperation(op)
            } catch (e: OperationError) {
                JSONObject().put("status", "ERROR").put("error", JSONObject().put("code", e.code).put("message", e.message))
            }
            results.put(result.put("operation_id", op.opt("operation_id") ?: JSONObject.NULL))
        }
        return json(200, JSONObject().put("results", results))
    }

    private fun applyOperation(op: JSONObject): JSONObject {
        val uuid = op.text("entity_uuid") ?: invalid("entity_uuid is required")
        val payload = op.optJSONObject("payload") ?: JSONObject()
        val entityType = op.optString("entity_type")
        val operationType = op.optString("operation_type")
        val entities: Map<String, Entity> = when (entityType) {
            "thing" -> things
            "place" -> places
            else -> invalid("Unknown entity_type")
        }
        if (operationType !in OPERATIONS.getValue(entityType)) invalid("Unknown operation_type for $entityType")
        val existing = entities[uuid]
        if (operationType == "create") {
            // A create that was already applied answers with the entity it made (idempotent retry).
            return synced(existing ?: if (entityType == "thing") createThing(uuid, payload) else createPlace(uuid, payload))
        }
        existing ?: throw OperationError("NOT_FOUND", "No $entityType with uuid $uuid")
        if (op.optInt("base_version", -1) != existing.version) return conflict(existing, payload)
        if (existing.deleted) throw OperationError("NOT_FOUND", "The $entityType was deleted")
        when (existing) {
            is Thing -> changeThing(existing, operationType, payload)
            is Place -> changePlace(existing, payload)
        }
        existing.version++
        record(existing)
        return synced(existing)
    }

    private fun createThing(uuid: String, payload: JSONObject): Thing {
        val name = payload.text("name") ?: invalid("name is required")
        val place = placeRef(payload, "place_uuid", "place_id")
        val familyId = payload.optLong("family_id").takeIf { it > 0 } ?: place?.familyId ?: invalid("family_id is required")
        return newThing(uuid, familyId, place?.id, name, payload.text("notes"), null, null)
    }

    private fun createPlace(uuid: String, payload: JSONObject): Place {
        val name = payload.text("name") ?: invalid("name is required")
        val parent = placeRef(payload, "parent_uuid", "parent_id")
        val homeId = payload.optLong("home_id").takeIf { it > 0 } ?: parent?.homeId ?: invalid("home_id is required")
        val familyId = payload.optLong("family_id").takeIf { it > 0 } ?: parent?.familyId ?: invalid("family_id is required")
        return newPlace(uuid, familyId, homeId, parent?.id, name, payload.text("description"), payload.text("label_code"))
    }

    /** Validates before changing anything, so a rejected operation leaves the thing as it was. */
    private fun changeThing(thing: Thing, operationType: String, payload: JSONObject) {
        when (operationType) {
            "update" -> {
                thing.name = if (payload.has("name")) payload.text("name") ?: invalid("name must not be blank") else thing.name
                if (payload.has("notes")) thing.notes = payload.text("notes")
            }
            "move" -> thing.placeId = (placeRef(payload, "place_uuid", "place_id") ?: invalid("place_uuid or place_id is required")).id
            "delete" -> thing.deleted = true
        }
    }

    private fun changePlace(place: Place, payload: JSONObject) {
        val name = if (payload.has("name")) payload.text("name") ?: invalid("name must not be blank") else place.name
        // Both parent keys present as null clear the parent.
        val parentId = if (payload.has("parent_uuid") || payload.has("parent_id")) {
            placeRef(payload, "parent_uuid", "parent_id")?.id
        } else place.parentId
        place.name = name
        place.parentId = parentId
        if (payload.has("description")) place.description = payload.text("description")
        if (payload.has("label_code")) place.labelCode = payload.text("label_code")
    }

    /**
     * The place a payload names: by uuid first (a place created earlier in the same batch is known to
     * the client by uuid, with a negative local id), then by id. Null when neither key has a value.
     */
    private fun placeRef(payload: JSONObject, uuidKey: String, idKey: String): Place? {
        val uuid = payload.text(uuidKey)
        val id = payload.text(idKey)?.toLongOrNull()
        if (uuid == null && id == null) return null
        return uuid?.let(places::get) ?: id?.let(::placeById) ?: throw OperationError("NOT_FOUND", "Place not found")
    }

    private fun synced(entity: Entity): JSONObject = JSONObject()
        .put("status", "SYNCED")
        .put("entity_uuid", entity.uuid)
        .put("entity_id", entity.id)
        .put("version", entity.version)
        .apply { if (entity.deleted) put("deleted", true) }

    private fun conflict(entity: Entity, payload: JSONObject): JSONObject = JSONObject()
        .put("status", "CONFLICT")
        .put("error", JSONObject().put("code", "VERSION_CONFLICT"))
        .put("server", entity.snapshot())
        .put("conflict_reason", "stale_base_version")
        .put("conflict_fields", JSONArray(payload.keys().asSequence().sorted().toList()))

    private fun changes(call: Call): MockResponse {
        val cursor = call.query("cursor")?.takeIf { it.isNotBlank() }
        val from = if (cursor == null) 0 else {
            cursor.takeIf { it.startsWith(CURSOR_PREFIX) }?.removePrefix(CURSOR_PREFIX)?.toIntOrNull()
                ?.takeIf { it in 0..changeLog.size }
                ?: return json(
                    409,
                    JSONObject().put("code", "SYNC_CURSOR_INVALID").put("message", "The sync cursor is invalid.")
                        .put("needs_full_sync", true),
                )
        }
        val limit = (call.query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val to = minOf(changeLog.size, from + limit)
        return json(
            200,
            JSONObject().put("changes", JSONArray(changeLog.subList(from, to)))
                .put("next_cursor", "$CURSOR_PREFIX$to")
                .put("has_more", to < changeLog.size),
        )
    }

    private fun newPlace(
        uuid: String, familyId: Long, homeId: Long, parentId: Long?, name: String, description: String?, labelCode: String?,
    ): Place = Place(nextId("place"), uuid, familyId, homeId, parentId, name, description, labelCode)
        .also { places[uuid] = it; record(it) }

    private fun newThing(
        uuid: String, familyId: Long, placeId: Long?, name: String, notes: String?, barcode: String?, custodyStatus: String?,
    ): Thing = Thing(nextId("thing"), uuid, familyId, placeId, name, notes, barcode, custodyStatus)
        .also { things[uuid] = it; record(it) }

    /** Appends the entity's current state to the change log that GET /sync/changes pages through. */
    private fun record(entity: Entity) {
        changeLog += JSONObject()
            .put("entity_type", entity.type)
            .put("entity_uuid", entity.uuid)
            .put("version", entity.version)
            .put("deleted", entity.deleted)
            .put("data", entity.json())
    }

    private fun placeById(id: Long): Place? = places.values.firstOrNull { it.id == id }

    // --- Chat -------------------------------------------------------------------------------------

    private fun postMessage(call: Call): MockResponse {
        val text = call.json.text("text") ?: return error(422, "The text field is required.")
        return saveMessage(call.id!!, call.json.text("client_message_id")) { it.put("kind", "text").put("text", text) }
    }

    private fun postVoice(call: Call): MockResponse {
        val form = formParts(call.request)
        val audio = form["audio"]?.takeIf { it.bytes.isNotEmpty() } ?: return error(422, "The audio field is required.")
        return saveMessage(call.id!!, form["client_message_id"]?.text()) {
            it.put("kind", "voice").put("mime_type", audio.mimeType).put("size_bytes", audio.bytes.size)
        }
    }

    /** A client_message_id seen before answers 200 with the message it made instead of a duplicate. */
    private fun saveMessage(topicId: Long, clientMessageId: String?, fill: (JSONObject) -> JSONObject): MockResponse {
        chat.firstOrNull { clientMessageId != null && it.opt("client_message_id") == clientMessageId }
            ?.let { return data(200, it) }
        val message = fill(
            JSONObject().put("id", nextId("message")).put("topic_id", topicId)
                .put("client_message_id", clientMessageId ?: JSONObject.NULL),
        )
        chat += message
        return data(201, message)
    }

    // --- Files and links --------------------------------------------------------------------------

    private fun uploadFile(call: Call): MockResponse {
        val form = formParts(call.request)
        val familyId = form["family_id"]?.text()?.toLongOrNull()?.takeIf { it > 0 }
            ?: return error(422, "The family id field is required.")
        val file = form["file"]?.takeIf { it.bytes.isNotEmpty() } ?: return error(422, "The file field is required.")
        return data(201, newFile(familyId, file.fileName ?: "file", file.mimeType, file.bytes).json())
    }

    private fun newFile(familyId: Long, name: String, mimeType: String, bytes: ByteArray): StoredFile =
        StoredFile(nextId("file"), familyId, name, mimeType, bytes).also { storedFiles[it.id] = it }

    private fun fileBody(file: StoredFile): MockResponse =
        MockResponse().setHeader("Content-Type", file.mimeType).setBody(Buffer().write(file.bytes))

    private fun listLinks(call: Call): MockResponse = data(
        200,
        JSONArray(
            links.filter { link ->
                call.matches("family_id", storedFiles[link.getLong("file_id")]?.familyId) &&
                    listOf("file_id", "entity_type", "entity_id").all { call.matches(it, link.get(it)) }
            },
        ),
    )

    private fun createLink(call: Call): MockResponse {
        val body = call.json
        val file = storedFiles[body.optLong("file_id")] ?: return error(404, "File not found")
        val entityType = body.optString("entity_type")
        val entityId = body.optLong("entity_id")
        val entities = when (entityType) {
            "thing" -> things.values
            "place" -> places.values
            else -> emptyList()
        }
        if (entities.none { it.id == entityId && !it.deleted }) return error(422, "The selected entity is invalid.")
        val role = body.text("role") ?: return error(422, "The role field is required.")
        return data(201, newLink(file.id, entityType, entityId, role, body.optInt("sort_order")))
    }

    private fun newLink(fileId: Long, entityType: String, entityId: Long, role: String, sortOrder: Int): JSONObject =
        JSONObject().put("id", nextId("link")).put("file_id", fileId).put("entity_type", entityType)
            .put("entity_id", entityId).put("role", role).put("sort_order", sortOrder)
            .also { links += it }

    /** The parts of a multipart/form-data body by field name; empty when the body is not multipart. */
    private fun formParts(request: RecordedRequest): Map<String, FormPart> {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return emptyMap()
        val parts = mutableMapOf<String, FormPart>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = PART_NAME.find(disposition)?.groupValues?.get(1) ?: continue
                parts[name] = FormPart(
                    fileName = PART_FILE_NAME.find(disposition)?.groupValues?.get(1),
                    mimeType = part.headers["Content-Type"]?.substringBefore(';')?.trim() ?: "application/octet-stream",
                    bytes = part.body.readByteArray(),
                )
            }
        }
        return parts
    }

    // --- Helpers and model ------------------------------------------------------------------------

    private fun nextId(kind: String): Long = sequences.merge(kind, 1L) { last, step -> last + step }!!

    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    private fun invalid(message: String): Nothing = throw OperationError("INVALID", message)

    private fun json(status: Int, body: JSONObject): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun data(status: Int, data: Any): MockResponse = json(status, JSONObject().put("data", data))

    private fun error(status: Int, message: String): MockResponse = json(status, JSONObject().put("message", message))

    private fun notFound(): MockResponse = error(404, "Not found")

    /** Trimmed text of a key; null when the key is absent, JSON null or blank. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }

    private class Route(val method: String, pattern: String, val isPublic: Boolean = false, val handle: (Call) -> MockResponse) {
        val regex = Regex(pattern.replace("{id}", "([0-9]+)"))
    }

    private class Call(val request: RecordedRequest, val url: HttpUrl, val id: Long?, val token: String?, val account: Account?) {
        val json: JSONObject by lazy { JSONObject(request.body.readUtf8().ifBlank { "{}" }) }

        fun query(name: String): String? = url.queryParameter(name)

        /** True when the query has no [name] parameter or it equals [value]. */
        fun matches(name: String, value: Any?): Boolean = query(name)?.let { it == value.toString() } ?: true
    }

    private class OperationError(val code: String, message: String) : Exception(message)

    private class Account(val id: Long, val email: String, val name: String, val password: String, val twoFactorCode: String?) {
        fun json(): JSONObject = JSONObject().put("id", id).put("email", email).put("name", name)
    }

    private abstract class Entity(val type: String, val id: Long, val uuid: String, val familyId: Long) {
        var version = 1
        var deleted = false

        abstract fun json(): JSONObject

        fun snapshot(): JSONObject = json().put("deleted", deleted)
    }

    private inner class Thing(
        id: Long, uuid: String, familyId: Long,
        var placeId: Long?, var name: String, var notes: String?, val barcode: String?, val custodyStatus: String?,
    ) : Entity("thing", id, uuid, familyId) {
        override fun json(): JSONObject = JSONObject()
            .put("id", id).put("uuid", uuid).put("version", version).put("family_id", familyId)
            .put("place_id", placeId ?: JSONObject.NULL).put("name", name).put("notes", notes ?: JSONObject.NULL)
            .put("custody_status", custodyStatus ?: JSONObject.NULL).put("barcode", barcode ?: JSONObject.NULL)
            .put("place", placeId?.let(::placeById)?.let { JSONObject().put("name", it.name) } ?: JSONObject.NULL)
    }

    private class Place(
        id: Long, uuid: String, familyId: Long,
        val homeId: Long, var parentId: Long?, var name: String, var description: String?, var labelCode: String?,
    ) : Entity("place", id, uuid, familyId) {
        override fun json(): JSONObject = JSONObject()
            .put("id", id).put("uuid", uuid).put("version", version).put("family_id", familyId)
            .put("home_id", homeId).put("parent_id", parentId ?: JSONObject.NULL).put("name", name)
            .put("description", description ?: JSONObject.NULL).put("label_code", labelCode ?: JSONObject.NULL)
    }

    private class StoredFile(val id: Long, val familyId: Long, val name: String, val mimeType: String, val bytes: ByteArray) {
        val isImage get() = mimeType.startsWith("image/")

        fun json(): JSONObject = JSONObject()
            .put("id", id).put("family_id", familyId)
            .put("sha256_hash", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("mime_type", mimeType).put("original_name", name)
            .put("file_type", if (isImage) "image" else "document").put("size_bytes", bytes.size)
    }

    private class FormPart(val fileName: String?, val mimeType: String, val bytes: ByteArray) {
        fun text(): String? = bytes.decodeToString().trim().ifEmpty { null }
    }

    private companion object {
        const val API = "/api/v1"
        const val CURSOR_PREFIX = "log-"
        val OPERATIONS = mapOf("thing" to setOf("create", "update", "move", "delete"), "place" to setOf("create", "update"))
        val PART_NAME = Regex("""(?:^|;)\s*name="([^"]*)"""")
        val PART_FILE_NAME = Regex("""(?:^|;)\s*filename="([^"]*)"""")
    }
}
