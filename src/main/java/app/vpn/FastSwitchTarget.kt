package app.vpn

/** The target of a fast switch: a fixed Reality server, or null for the next working one. */
class FastSwitchTarget(val target: RealityConfig?)
