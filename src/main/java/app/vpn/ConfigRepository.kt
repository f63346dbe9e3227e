package app.vpn

import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

/**
 * Loads the encrypted `/vpnr_config2.enc` config. A fresh response that decrypts and parses is
 * committed through [ConfigStore]; when the fetch or its validation fails, the persisted
 * encrypted cache is used instead.
 */
class ConfigRepository internal constructor(
    private val client: RelayApiClient,
    private val hwid: String,
    private val configStore: ConfigStore,
) {
    private val lock = Any()

    internal val decryptor: (String) -> String = ConfigCipher::decrypt
    private val clock: () -> Long = System::currentTimeMillis

    /** In-memory copy of the snapshot loaded from the persisted cache or last committed fresh. */
    @Volatile var cachedConfig: AcceptedConfig? = null
        private set

    @Volatile private var inFlight: CompletableFuture<ProfileResult>? = null

    /**
     * Decrypt and parse an encrypted config blob into a snapshot marked as coming from the cache.
     * Returns null when decryption or parsing fails.
     */
    fun parseCachedConfig(encryptedPayload: String): AcceptedConfig? {
        // Any exception, or a result that is not Accepted, such as the RootRejected fallback,
        // gives null.
        val json = runCatching { TunnelConfigs.parseConfig(decryptor(encryptedPayload)) }.getOrElse { RootRejected(ConfigError.MALFORMED_ROOT) } as? Accepted ?: return null
        // The timestamp records when this load happened, not when the config was first fetched.
        return AcceptedConfig(json.snapshot, "cache", "CACHE", clock())
    }

    /** Read the last persisted config snapshot, if any. */
    fun loadCachedConfig(): ProfileResult {
        // Once a snapshot is held in memory, the persisted cache is not read or decrypted again.
        val memorySnapshot = cachedConfig
        if (memorySnapshot != null) {
            return SuccessResult(memorySnapshot)
        }

        // A missing, empty or whitespace-only stored value counts as no cache.
        val encrypted = VpnPrefs.prefs.getString("encrypted_config_cache", "")?.trim().orEmpty()
        if (encrypted.isEmpty()) return Failure("CONFIG_UNAVAILABLE")
        val snapshot = parseCachedConfig(encrypted) ?: return Failure("CONFIG_CACHE_REJECTED")
        cachedConfig = snapshot
        TunnelConfigs.logAccepted(snapshot)
        return SuccessResult(snapshot)
    }

    fun fetchConfig(): ProfileResult {
        val acceptedConfig = Ref.ObjectRef<ConfigSnapshot?>()
        val acceptedEncoded = Ref.ObjectRef<String?>()
        // The matcher accepts a body that decrypts and parses. On acceptance it keeps both the
        // parsed config and the raw encrypted text for the commit.
        val response = client.get("/vpnr_config2.enc", hwid, ConfigResponseMatcher(this, acceptedConfig, acceptedEncoded))

        val config = acceptedConfig.element
        val encoded = acceptedEncoded.element
        if (response == null || config == null || encoded == null) {
            // Fetch or validation failed: do NOT overwrite the cache; hand the
            // last persisted snapshot to the caller.
            val encrypted = VpnPrefs.prefs.getString("encrypted_config_cache", "")?.trim().orEmpty()
            if (encrypted.isEmpty()) return Failure("CONFIG_UNAVAILABLE")
            val cached = parseCachedConfig(encrypted) ?: return Failure("CONFIG_CACHE_REJECTED")
            TunnelConfigs.logAccepted(cached)
            return SuccessResult(cached)
        }

        // The snapshot is tagged with the route label, which shows which route served the fresh
        // config.
        val snapshot = AcceptedConfig(config, "fresh", response.route.label, clock())
        // Persists the encrypted blob in one synchronous commit.
        val atomicCommit = configStore.commitFreshConfig(encoded, snapshot)
        // If the commit fails, a failure is returned even though the fetch succeeded, and nothing
        // is logged as accepted.
        if (!atomicCommit) {
            return Failure("CONFIG_COMMIT_FAILED")
        }
        cachedConfig = snapshot
        TunnelConfigs.logAccepted(snapshot)
        return SuccessResult(snapshot)
    }
}
