package app.vpn

/**
 * PlaceholderMarkers — утилиты для фильтрации строк-маркеров.
 */
object PlaceholderMarkers {

    /** Известные маркеры. */
    val KNOWN_MARKERS = listOf(
        "[VPNR_UDP_PATH]",
        "[VPNR_UDP_GAP]",
        "[VPNR_HEV_EFFECTIVE]",
    )

    /** True, если строка — известный маркер (после trim). */
    fun isMarker(line: String): Boolean {
        // Trimming lets a marker match despite indentation or a trailing "\r" from CRLF content.
        val trimmed = line.trim()
        return trimmed in KNOWN_MARKERS
    }

    /**
     * Удаляет строки-маркеры из содержимого.
     * Содержимое просматривается построчно; совпавшие по [isMarker] строки пропускаются.
     */
    fun stripMarkers(content: String): String =
        content.lineSequence()
            .filterNot { isMarker(it) }
            .joinToString("\n")
}
