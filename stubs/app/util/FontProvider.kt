// Stand-in for the lookup of the device's downloadable emoji font that androidx.emoji2 does
// privately (DefaultEmojiCompatConfig and its font-request loader).
package app.util

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import app.emoji.ConfigProfile
import java.util.concurrent.Executor

/** The device's emoji font loader, or null when no font provider offers the emoji font. */
fun findFontProvider(context: Context): Lazy<FontRequestLoader>? =
    DefaultEmojiCompatConfig.create(context)?.let { lazyOf(FontRequestLoader(it)) }

/** Loader over the emoji font config of the device. */
class FontRequestLoader(private val config: FontRequestEmojiCompatConfig) : ConfigProfile, MetadataRepoLoader {
    override val lock = Any()

    override var executor: Executor? = null
        set(value) {
            field = value
            if (value != null) config.setLoadingExecutor(value)
        }

    /**
     * emoji2 keeps the config's metadata loader to itself, so no metadata can be handed over from
     * here: the callback is told the load failed.
     */
    override fun load(callback: MetadataRepoLoaderCallback) {
        callback.onFailed(IllegalStateException("emoji font metadata loader is not reachable"))
    }
}
