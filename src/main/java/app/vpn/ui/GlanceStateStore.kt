package app.vpn.ui

/** Per-receiver widget state holder; the widget draws straight from MyVpnService.isRunning. */
class GlanceStateStore
