/*
 * Streams the bytes behind a content Uri as an OkHttp request body, so the file is never loaded
 * fully into memory. The declared length is the caller-supplied size and should equal the bytes
 * actually written.
 */
package store.cloudiva.android.supabase

import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

// ================================================================
// StreamRequestBody - Streams the content of a ContentUri as the request body
// ================================================================

class StreamRequestBody(
    private val mimeType: String,
    private val fileSize: Long,
    private val client: SupabaseClient,
    private val contentUri: Uri
) : RequestBody() {

    override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

    override fun contentLength(): Long = fileSize

    override fun writeTo(sink: BufferedSink) {
        // A fresh stream is opened on each call, so OkHttp can rewrite the body on retry. `use`
        // closes it, and a null stream from the resolver becomes an exception.
        client.context.contentResolver.openInputStream(contentUri)?.use { inputStream ->
            sink.writeAll(inputStream.source())
        } ?: throw Exception("Cannot open stream for URI: $contentUri")
    }
}
