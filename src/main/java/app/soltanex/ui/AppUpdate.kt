package app.soltanex.ui

/** A downloaded app update, ready to install from [apkPath]. */
class AppUpdate(val apkPath: String)
