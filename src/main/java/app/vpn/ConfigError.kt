package app.vpn

/**
 * Why a whole config document was refused.
 */
enum class ConfigError {
    ROOT_NOT_OBJECT,
    MALFORMED_ROOT,
    WRONG_SECTION_TYPE,
    INVALID_XHTTP,
    INVALID_WHITELIST,
    INVALID_OBFS,
    INVALID_PIN,
    NO_USABLE_ENDPOINTS,
}
