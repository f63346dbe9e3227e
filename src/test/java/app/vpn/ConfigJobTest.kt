/*
 * Runs TunnelConfigs.fetchConfig and loadCachedConfig against the harness backend. It checks a
 * fresh fetch and the encrypted cache it writes, the fallback to that cache when every route fails
 * or the document is refused, and loading the cache in a new instance. Setting
 * TunnelConfigs.instance to null makes getInstance build a new repository, and the end resets it
 * and configJson for later tests.
 */
package app.vpn

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppHarness

/** The config job through the app's own entry points, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConfigJobTest {
    /**
     * One app server is valid and one uses transport "warp". The warp one is quarantined as
     * INVALID_APP_ENDPOINT, and r1 is kept.
     */
    private val config = """{"":{"domain":"x.example","path":"/x","":"sni.example"},
        "app_servers":[{"uid":"r1","host":"r1.example","transport":"reality","":"key"},{"uid":"bad","host":"b.example","transport":"warp"}],
        "submarine_servers":[{"uid":"s1","domain":"sub.example","":true}]}"""

    @Test
    fun fetchQuarantinesPersistsAndFallsBackToTheCache() {
        val backend = AppHarness.setUp()
        backend.failNext(0)
        backend.configJson = config
        TunnelConfigs.instance = null
        val repository = TunnelConfigs.getInstance(AppHarness.context, "hw-config")

        val fresh = (repository.fetchConfig() as SuccessResult).accepted
        assertEquals("fresh", fresh.source)
        // The document gives no port, so 443 comes in as the default.
        assertEquals(XhttpServerConfig("x.example", 443, "/x", "sni.example"), fresh.snapshot.xhttp)
        assertEquals("r1", JSONArray(fresh.snapshot.appServersJson).getJSONObject(0).getString("uid"))
        assertEquals(1, JSONArray(fresh.snapshot.appServersJson).length())
        assertEquals(listOf(QuarantinedConfigItem("bad", "app_servers", ServerRejectReason.INVALID_APP_ENDPOINT)), fresh.quarantinedItems)
        assertEquals(listOf("s1"), fresh.snapshot.submarineProfiles.map { it.uid })
        // The cache holds exactly the raw document text, encrypted with ConfigCipher.
        val stored = VpnPrefs.prefs.getString("encrypted_config_cache", "")!!
        assertEquals(config, ConfigCipher.decrypt(stored))

        // Backend down (every route fails, a racing loser's late request too): the persisted snapshot comes back.
        backend.failNext(100)
        val down = (repository.fetchConfig() as SuccessResult).accepted
        assertEquals("cache" to fresh.snapshot, down.source to down.snapshot)
        backend.failNext(0)

        // A trailing-garbage document is refused and leaves the cache alone.
        backend.configJson = "$config x"
        assertEquals("cache", (repository.fetchConfig() as SuccessResult).accepted.source)
        assertEquals(stored, VpnPrefs.prefs.getString("encrypted_config_cache", ""))

        // A new process loads the same snapshot from the cache.
        TunnelConfigs.instance = null
        val loaded = (TunnelConfigs.getInstance(AppHarness.context, "hw-config").loadCachedConfig() as SuccessResult).accepted
        // A cache load reports route "CACHE", while a fetch that falls back reports source
        // "cache".
        assertEquals("CACHE" to fresh.snapshot, loaded.route to loaded.snapshot)
        backend.configJson = null
        TunnelConfigs.instance = null
    }
}
