package com.soltanex

import android.app.Activity
import android.os.Bundle
import app.dispatch.SwitchRunnable

/** Internal fixture: starts the submarine profile whose uid comes in the "profile_uid" extra. */
class InternalDualFixtureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading the cached config reads storage, so the start runs off the main thread; it posts
        // its result back with runOnUiThread.
        Thread(SwitchRunnable(4, this, intent.getStringExtra("profile_uid").orEmpty())).start()
    }
}
