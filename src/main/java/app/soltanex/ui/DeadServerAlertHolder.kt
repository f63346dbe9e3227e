package app.soltanex.ui

import androidx.compose.runtime.mutableStateOf

/** The dead-server alert on screen, by server id; null when none is shown. */
object DeadServerAlertHolder {
    val current = mutableStateOf<String?>(null)

    fun clear(value: String?) {
        current.value = value
    }
}
