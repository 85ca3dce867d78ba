package store.cloudiva.android.ui.screens

/**
 * Reports failure as false plus a message; a null exception message appears as "null" in the text.
 */
private fun reportDownloadFailure(onResult: (Boolean, String) -> Unit, e: Exception) {
    onResult(false, "Download failed: ${e.message}")
}
