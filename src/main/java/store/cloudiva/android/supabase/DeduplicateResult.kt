package store.cloudiva.android.supabase

// ================================================================
// Type definitions
// ================================================================

data class DeduplicateResult(
    val deduplicated: Boolean,
    val message: String,
    val fileRecord: SupabaseFileRecord?
)
