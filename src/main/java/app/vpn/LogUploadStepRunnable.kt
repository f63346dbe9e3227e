package app.vpn

import com.soltanex.MainActivity

/** UI steps of the log upload, run on the UI thread; step 4 marks the report collected. */
class LogUploadStepRunnable(private val activity: MainActivity, private val step: Int) : Runnable {
    override fun run() {
        when (step) {
            4 -> activity.loadingBar?.progress = 100
        }
    }
}
