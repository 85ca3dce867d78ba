/*
 * Holds a user session's tokens and identity; only accessToken and userId are non-null.
 */
package store.cloudiva.android.supabase

data class SupabaseUserSession(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String,
    val email: String?,
    val homeId: String? = null,
    val fullName: String? = null
)
