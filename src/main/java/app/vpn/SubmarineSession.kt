package app.vpn

/** One submarine start: the serialized server snapshot and the address resolved for it, if any. */
class SubmarineSession(val snapshotJson: String, val resolvedIp: String?)
