package app.vpn.ui

import androidx.compose.runtime.mutableStateOf

/** The state of the current or last log upload, for the UI. */
object LogUploadState {
    val status = mutableStateOf("")
    val isSending = mutableStateOf(false)
    val isDone = mutableStateOf(false)
    val isSuccess = mutableStateOf(false)

    /** Drops the previous result and marks a new upload as sending. */
    fun clear() {
        status.value = ""
        isSending.value = true
        isDone.value = false
        isSuccess.value = false
    }
}
