/*
 * Result of a deduplication check, with an optional matched file record.
 */
package store.cloudiva.android.supabase

data class DeduplicateResult(
    val deduplicated: Boolean,
    val message: String,
    val fileRecord: SupabaseFileRecord?
)
