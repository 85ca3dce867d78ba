/*
 * Sends the app's requests to the backend over OkHttp and keeps the signed-in session. Each public
 * suspend method runs on the IO dispatcher and builds its URL from the stored base address. It
 * then goes through send, which adds the current session's bearer token and turns any non-success
 * reply into a BackendException; most methods then parse the reply as a JSON object through call.
 * signIn writes the session to both the field and shared preferences, and signOut clears both, so
 * a new instance reloads it through loadSession. Uploads first look up the hash and send bytes
 * only when no record matches.
 */
package store.cloudiva.android.supabase

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Process-wide client of the app's backend. The backend URL and the signed-in session are kept in
 * shared preferences, so both survive a restart and are seen by the background worker.
 */
class SupabaseClient private constructor(val context: Context) {
    /**
     * The base URL and the session share this one private preferences file, under the key
     * constants below.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One OkHttp client serves every request of this instance, so its connections are reused.
     */
    private val http = OkHttpClient()

    /**
     * Read again by url on every request, so a new value applies to the next call without
     * rebuilding the client. The setter only trims whitespace, and a value HttpUrl cannot parse
     * makes toHttpUrl throw when the next request is built.
     */
    var backendBaseUrl: String
        get() = prefs.getString(KEY_BACKEND_URL, null) ?: DEFAULT_BACKEND_URL
        set(value) = prefs.edit().putString(KEY_BACKEND_URL, value.trim()).apply()

    /**
     * Loaded once when the instance is built, then replaced only by signIn and cleared only by
     * signOut; send reads it for the Authorization header.
     */
    private var session: SupabaseUserSession? = loadSession()

    /**
     * True whenever a session is held; the token is not checked against the backend.
     */
    val isAuthenticated: Boolean
        get() = session != null

    /** Fails with the backend's message, or a readable one when the backend can't be reached. */
    suspend fun signIn(mobileNumber: String, password: String, whatsAppConsent: Boolean): Result<SupabaseUserSession> =
        withContext(Dispatchers.IO) {
            // runCatching also catches a JSONException from a reply missing accessToken or userId.
            // recoverCatching then rethrows a BackendException as it is and wraps everything else
            // in an IOException.
            runCatching {
                val body = JSONObject()
                    .put("mobile", mobileNumber)
                    .put("password", password)
                    .put("whatsappConsent", whatsAppConsent)
                // The session is stored before the field is set. apply updates the in-memory
                // preferences at once and writes the file in the background.
                call("POST", url("auth", "signin"), body.toJsonBody()).toSession().also {
                    prefs.edit().putString(KEY_SESSION, it.toJson().toString()).apply()
                    session = it
                }
            }.recoverCatching { e ->
                throw if (e is BackendException) e else IOException("Cannot reach the server: ${e.message}", e)
            }
        }

    /**
     * Clears both the field and the stored copy; no request is sent to the backend.
     */
    fun signOut() {
        session = null
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /** The backend's id for this user's device of that name, or null on failure. */
    suspend fun registerDevice(name: String, type: String): String? = withContext(Dispatchers.IO) {
        // An error reply, a network failure or a reply without an id are all logged and turned
        // into null, so callers must handle a missing id.
        try {
            call("POST", url("devices"), JSONObject().put("name", name).put("type", type).toJsonBody()).getString("id")
        } catch (e: Exception) {
            Log.w(TAG, "Device registration failed: ${e.message}")
            null
        }
    }

    /**
     * Unlike registerDevice, failures are not caught here and reach the caller; the parsed reply
     * is not used.
     */
    suspend fun bindDeviceSyncFolder(deviceId: String, folderUri: String, folderName: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("folderUri", folderUri).put("folderName", folderName)
            call("POST", url("devices", deviceId, "folder"), body.toJsonBody())
        }
    }

    /**
     * Asks the home vault for the hash first, so content already there is not sent again; else
     * streams the file. Failures, a full vault among them, come back with the error as message.
     */
    suspend fun syncToCloudVault(
        fileUri: Uri,
        sha256: String,
        size: Long,
        fileName: String,
        mimeType: String,
        deviceName: String,
        deviceId: String?,
        folderName: String
    ): DeduplicateResult = withContext(Dispatchers.IO) {
        // Any exception, including the BackendException for a full vault, is turned into
        // DeduplicateResult(false, message, null) instead of being thrown.
        try {
            // When a record with this hash already exists, the first match is returned and no
            // content is sent.
            val existing = call("GET", url("files", query = mapOf("sha256" to sha256))).getJSONArray("files")
            if (existing.length() > 0) {
                return@withContext DeduplicateResult(true, "Already in vault: $fileName", existing.getJSONObject(0).toFileRecord())
            }
            // url skips a null deviceId. The metadata travels in the query string, so the body
            // carries only the file content.
            val params = mapOf("name" to fileName, "deviceName" to deviceName, "deviceId" to deviceId, "folder" to folderName)
            // The body is built from the mime type, the declared size, this client and the file
            // Uri.
            val json = call("POST", url("files", query = params), UploadRequestBody(mimeType, size, this@SupabaseClient, fileUri))
            val record = json.getJSONObject("file").toFileRecord()
            // The backend's own deduplicated flag picks the message, so a match it finds at upload
            // time is reported the same way as one found by the query above.
            if (json.getBoolean("deduplicated")) {
                DeduplicateResult(true, "Already in vault: $fileName", record)
            } else {
                DeduplicateResult(false, "Uploaded $fileName", record)
            }
        } catch (e: Exception) {
            DeduplicateResult(false, e.message ?: "Upload failed", null)
        }
    }

    /** The signed-in user's vault, newest first. */
    suspend fun fetchVaultFiles(): List<SupabaseFileRecord> = withContext(Dispatchers.IO) {
        // Errors are not caught. The Files tab turns them into its error text.
        val files = call("GET", url("files")).getJSONArray("files")
        (0 until files.length()).map { files.getJSONObject(it).toFileRecord() }
    }

    suspend fun downloadFile(record: SupabaseFileRecord, target: File) {
        withContext(Dispatchers.IO) {
            // send is used instead of call because the body is raw content, not JSON. A failed
            // reply throws before the target is opened, so no file is created. Each use block
            // closes its own stream.
            send("GET", url("files", record.id, "content"), null).use { response ->
                target.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
        }
    }

    /**
     * Each segment is percent-encoded as a single path segment, and query entries with a null
     * value are skipped. Example: a base whose path is /api or /api/ with segments files, 42,
     * content gives /api/files/42/content, since a trailing empty segment is replaced rather than
     * kept.
     */
    private fun url(vararg segments: String, query: Map<String, String?> = emptyMap()): HttpUrl {
        val builder = backendBaseUrl.toHttpUrl().newBuilder()
        segments.forEach { builder.addPathSegment(it) }
        query.forEach { (name, value) -> if (value != null) builder.addQueryParameter(name, value) }
        return builder.build()
    }

    /**
     * Reads the whole body as text and parses it as one JSON object; a reply that is not a JSON
     * object throws JSONException.
     */
    private fun call(method: String, url: HttpUrl, body: RequestBody? = null): JSONObject =
        send(method, url, body).use { JSONObject(it.body!!.string()) }

    /** Sends with the session's token; a reply that is not a success throws with its error. */
    private fun send(method: String, url: HttpUrl, body: RequestBody?): Response {
        // OkHttp's method rejects a body on GET and requires one on POST, so callers pass null
        // only with GET.
        val request = Request.Builder().url(url).method(method, body)
        // With no session, the request carries no Authorization header.
        session?.let { request.header("Authorization", "Bearer ${it.accessToken}") }
        val response = http.newCall(request.build()).execute()
        if (!response.isSuccessful) {
            // The error reply is read and closed here, so the caller never receives it. Example: a
            // 500 with a plain-text body has no JSON error field and gives "Server error 500".
            val text = response.use { it.body?.string().orEmpty() }
            val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
            throw BackendException(message ?: "Server error ${response.code}")
        }
        // On success the open response goes to the caller, which must close it; call and
        // downloadFile both close it with use.
        return response
    }

    /**
     * A missing key gives null. A stored copy without accessToken or userId throws JSONException
     * while the instance is being built.
     */
    private fun loadSession(): SupabaseUserSession? = prefs.getString(KEY_SESSION, null)?.let { JSONObject(it).toSession() }

    /** A session from the sign-in reply or from its stored copy; absent fields are null. */
    private fun JSONObject.toSession() = SupabaseUserSession(
        accessToken = getString("accessToken"),
        refreshToken = optStringOrNull("refreshToken"),
        userId = getString("userId"),
        email = optStringOrNull("email"),
        homeId = optStringOrNull("homeId"),
        fullName = optStringOrNull("fullName")
    )

    /**
     * Writes exactly the keys toSession reads. JSONObject.put with a null value removes the key,
     * and optStringOrNull reads the missing key back as null.
     */
    private fun SupabaseUserSession.toJson() = JSONObject()
        .put("accessToken", accessToken)
        .put("refreshToken", refreshToken)
        .put("userId", userId)
        .put("email", email)
        .put("homeId", homeId)
        .put("fullName", fullName)

    /**
     * Every getString field must be present or the parse throws; only folderPath, createdAt and
     * updatedAt may be missing or null.
     */
    private fun JSONObject.toFileRecord() = SupabaseFileRecord(
        id = getString("id"),
        userId = getString("userId"),
        fileHash = getString("fileHash"),
        originalFilename = getString("originalFilename"),
        filePath = getString("filePath"),
        fileSize = getLong("fileSize"),
        mimeType = getString("mimeType"),
        deviceName = getString("deviceName"),
        deviceType = getString("deviceType"),
        folderPath = optStringOrNull("folderPath"),
        createdAt = optStringOrNull("createdAt"),
        updatedAt = optStringOrNull("updatedAt")
    )

    /**
     * isNull is true both for an absent key and for a JSON null, so either case gives null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONObject.toJsonBody() = toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /** An error reply of the backend, carrying its message. */
    class BackendException(message: String) : IOException(message)

    companion object {
        const val TAG = "SupabaseClient"
        const val PREFS_NAME = "cloudiva_client_prefs"
        const val KEY_BACKEND_URL = "backend_base_url"
        const val KEY_SESSION = "user_session"
        const val DEFAULT_BACKEND_URL = "https://cloudiva.store"

        // The volatile read skips the lock once an instance exists. The second check inside
        // synchronized stops two threads from each building one.
        @Volatile
        private var INSTANCE: SupabaseClient? = null

        fun getInstance(context: Context): SupabaseClient {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so an Activity passed in is not held for
                // the life of the process.
                INSTANCE ?: SupabaseClient(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
