/*
 * Holds one stored file's metadata as an immutable value: owner, content hash, name, path, size,
 * MIME type, source device, optional folder and timestamps, and OCR fields that default to null.
 */
package store.cloudiva.android.supabase

data class SupabaseFileRecord(
    val id: String,
    val userId: String,
    val fileHash: String,
    val originalFilename: String,
    val filePath: String,
    val fileSize: Long,
    val mimeType: String,
    val deviceName: String,
    val deviceType: String,
    val folderPath: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val ocrStatus: String? = null,
    val ocrText: String? = null
)
