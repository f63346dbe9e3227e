/*
 * Holds the hev tunnel tuning presets and turns a stored profile name into a preset and its YAML
 * config text. findProfile passes the name through resolveProfileName, so a null or unknown name
 * lands on upstream-default. buildConfig renders the chosen preset's UDP timeout, receive buffer
 * and copy-buffer count into the misc block.
 */
package app.vpn

internal object TunnelProfiles {
    /**
     * Each id must match a name that resolveProfileName can return, or the first() call in
     * findProfile throws NoSuchElementException.
     */
    val PROFILES = listOf(
        HevProfile(60_000, 10, 512 * 1024, "upstream-default", "Upstream default", "UDP 60 s · copy 10 · RX 512 KiB"),
        HevProfile(60_000, 4, 64 * 1024, "ios-udp-parity", "iOS UDP parity", "UDP 60 s · copy 4 · RX 64 KiB"),
        HevProfile(5_000, 4, 64 * 1024, "ios-udp-ice5", "iOS UDP + ICE 5 s", "UDP 5 s · copy 4 · RX 64 KiB"),
        HevProfile(60_000, 4, 512 * 1024, "copy4-rx512", "Split: copy 4 / RX 512", "UDP 60 s · copy 4 · RX 512 KiB"),
        HevProfile(60_000, 10, 64 * 1024, "copy10-rx64", "Split: copy 10 / RX 64", "UDP 60 s · copy 10 · RX 64 KiB")
    )

    /**
     * Current ids pass through unchanged, and medium-yield and ice-5s map to other ids; e.g.
     * "ice-5s" gives "ios-udp-ice5".
     */
    fun resolveProfileName(value: String?): String =
        when (value) {
            "upstream-default",
            "ios-udp-parity",
            "ios-udp-ice5",
            "copy4-rx512",
            "copy10-rx64" -> value
            "medium-yield" -> "copy4-rx512"
            "ice-5s" -> "ios-udp-ice5"
            else -> "upstream-default"
        }

    /**
     * trimIndent drops the blank first and last lines, and since misc starts at column zero the
     * block stays top-level with its keys two spaces in.
     */
    fun buildConfig(profile: HevProfile, logFile: String): String =
        """
misc:
  connect-timeout: 5000
  tcp-read-write-timeout: 60000
  udp-read-write-timeout: ${profile.udpTimeoutMillis}
  tcp-buffer-size: 65536
  task-stack-size: 86016
  max-session-count: 0
  udp-recv-buffer-size: ${profile.udpRecvBufferSize}
  udp-copy-buffer-nums: ${profile.copyBufferNums}
  log-level: warn
  log-file: $logFile
""".trimIndent()

    /**
     * e.g. "medium-yield" resolves to copy4-rx512 and returns the preset with copy 4 and RX 512
     * KiB.
     */
    fun findProfile(name: String): HevProfile =
        PROFILES.first { it.id == resolveProfileName(name) }
}
