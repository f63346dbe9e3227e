package app.vpn

import java.util.concurrent.CompletableFuture

/**
 * Loads the encrypted `/vpnr_config2.enc` config. A fresh response that decrypts and parses is
 * committed through [ConfigStore]; when the fetch or its validation fails, the persisted
 * encrypted cache is used instead.
 */
class ConfigRepository(
    private val client: ApiHttpClient,
    private val baseUrl: String,
    private val configStore: ConfigStore,
) {
    private val lock = Any()

    private val decryptor: (String) -> String = ConfigCipher::decrypt
    private val clock: () -> Long = System::currentTimeMillis

    /** In-memory copy of the snapshot loaded from the persisted cache. */
    @Volatile private var cachedConfig: CachedConfig? = null

    @Volatile private var inFlight: CompletableFuture<ConfigLoadResult>? = null

    /**
     * Decrypt and parse an encrypted config blob into a snapshot marked as coming from the cache.
     * Returns null when decryption or parsing fails.
     */
    fun parseCachedConfig(encryptedPayload: String): CachedConfig? {
        // Any exception, or a result that is not a JSON object, such as the JsonError fallback,
        // gives null.
        val json = runCatching { TunnelConfigs.parseConfig(decryptor(encryptedPayload)) }.getOrElse { JsonError(ParseError.MALFORMED_ROOT) } as? JsonObject ?: return null
        // The timestamp records when this load happened, not when the config was first fetched.
        return CachedConfig(json.value, "cache", "CACHE", clock())
    }

    /** Read the last persisted config snapshot, if any. */
    fun loadCachedConfig(): ConfigLoadResult {
        // Once a snapshot is held in memory, the persisted cache is not read or decrypted again.
        val memorySnapshot = cachedConfig
        if (memorySnapshot != null) {
            return ConfigLoadResult.Loaded(memorySnapshot)
        }

        // A missing, empty or whitespace-only stored value counts as no cache.
        val encrypted = VpnPrefs.prefs.getString("encrypted_config_cache", "")?.trim().orEmpty()
        if (encrypted.isEmpty()) return ConfigLoadResult.Failure("CONFIG_UNAVAILABLE")
        val snapshot = parseCachedConfig(encrypted) ?: return ConfigLoadResult.Failure("CONFIG_CACHE_REJECTED")
        cachedConfig = snapshot
        TunnelConfigs.logConfigAccepted(snapshot)
        return ConfigLoadResult.Loaded(snapshot)
    }

    fun fetchConfig(): ConfigLoadResult {
        var acceptedConfig: RemoteConfig? = null
        var acceptedEncoded = ""
        // The validator rejects a body by returning an error string and accepts it by returning
        // null. On acceptance it keeps both the parsed config and the raw encrypted text for the
        // commit.
        val response = client.get(
            path = "/vpnr_config2.enc",
            fallbackBaseUrl = baseUrl,
            validateBody = { payload ->
                val decodedText = payload.decodeToString()
                val parsed = runCatching { TunnelConfigs.parseConfig(decryptor(decodedText)) }.getOrNull() as? JsonObject
                    ?: return@get "config decode/parse failed"
                acceptedConfig = parsed.value
                acceptedEncoded = decodedText
                null
            },
        )

        val config = acceptedConfig
        if (response == null || config == null) {
            // Fetch or validation failed: do NOT overwrite the cache; hand the
            // last persisted snapshot to the caller.
            val encrypted = VpnPrefs.prefs.getString("encrypted_config_cache", "")?.trim().orEmpty()
            if (encrypted.isEmpty()) return ConfigLoadResult.Failure("CONFIG_UNAVAILABLE")
            val cached = parseCachedConfig(encrypted) ?: return ConfigLoadResult.Failure("CONFIG_CACHE_REJECTED")
            TunnelConfigs.logConfigAccepted(cached)
            return ConfigLoadResult.Loaded(cached)
        }

        // The snapshot is tagged with the route label, which shows which route served the fresh
        // config.
        val snapshot = CachedConfig(config, "fresh", response.route.label, clock())
        // Persists the encrypted blob together with the parsed config fields in one commit.
        val atomicCommit = configStore.commitFreshConfig(acceptedEncoded, snapshot)
        // If the commit fails, a failure is returned even though the fetch succeeded, and nothing
        // is logged as accepted.
        if (!atomicCommit) {
            return ConfigLoadResult.Failure("CONFIG_COMMIT_FAILED")
        }
        TunnelConfigs.logConfigAccepted(snapshot)
        return ConfigLoadResult.Loaded(snapshot)
    }
}
