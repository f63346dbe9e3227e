package app.vpn

/**
 * Why one server entry was quarantined; the rest of the config stays usable.
 */
enum class ServerRejectReason {
    ITEM_NOT_OBJECT,
    TYPE_CONFLICT,
    INVALID_METADATA,
    INVALID_APP_ENDPOINT,
    INVALID_LEGACY,
    INVALID_DUAL,
}
