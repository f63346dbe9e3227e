package app.soltanex.ui

/** A downloaded app update, ready to install from its apkPath: the sheets' pending update. */
typealias AppUpdate = app.vpn.ui.Config
