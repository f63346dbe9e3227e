// Stand-in for the font-request metadata loader of androidx.emoji2, which emoji2 keeps private.
package app.emoji

import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** The emoji font loader's lock and the executor it loads on. */
interface ConfigProfile {
    val lock: Any
    var executor: Executor?
}

/** Hands the outcome on to [callback], then shuts [executor] down either way. */
class InitCallbackAdapter(
    private val callback: MetadataRepoLoaderCallback,
    private val executor: ThreadPoolExecutor,
) : MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        try {
            callback.onLoaded(metadataRepo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
