/*
 * Runs the config fetch on the IO dispatcher, then writes its marquee and notifications into the
 * two Compose states, so a null config clears the banner and empties the list.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BannerStateLoader(
    val context: Context,
    val banner: MutableState<MarqueeConfig?>,
    val items: MutableState<List<*>>
) {
    suspend fun load() {
        val appConfig = withContext(Dispatchers.IO) { BannerConfigLoader(context).load() }
        banner.value = appConfig?.marquee
        items.value = appConfig?.notifications ?: emptyList<Any>()
    }
}
