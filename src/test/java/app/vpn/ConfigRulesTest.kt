/*
 * Calls TunnelConfigs.parseConfig and boundLogPayload directly, without the Android runtime. It
 * checks which whole-document faults give RootRejected with a ConfigError, and which item faults
 * are quarantined in order while valid items stay. It also checks how type and TYPE fields merge,
 * that configSha256 is the hex SHA-256 of a canonical json that does not depend on key order or
 * whitespace, and how a log upload is cut to a UTF-8 byte budget.
 */
package app.vpn

import java.security.MessageDigest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the config job rests on: document errors, quarantine, type conflicts, the hash; and the log budget. */
class ConfigRulesTest {
    /**
     * The cast makes the test fail if the document is rejected as a whole.
     */
    private fun accepted(json: String) = TunnelConfigs.parseConfig(json) as Accepted
    private fun uids(array: String) = JSONArray(array).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("uid") } }
    private val good = """{"uid":"ok","host":"ok.example","transport":"hysteria2","":"pw"}"""

    @Test
    fun documentErrors() {
        // Trailing text and an unclosed object both give MALFORMED_ROOT, and an array root gives
        // ROOT_NOT_OBJECT. A section of the wrong JSON type gives WRONG_SECTION_TYPE, and a path
        // without a leading slash gives INVALID_XHTTP. The octet 300 gives INVALID_PIN. When the
        // only server is quarantined, the result is NO_USABLE_ENDPOINTS instead of acceptance.
        mapOf(
            """{"app_servers":[$good]} x""" to ConfigError.MALFORMED_ROOT,
            """{"app_servers":[$good]""" to ConfigError.MALFORMED_ROOT,
            "[1]" to ConfigError.ROOT_NOT_OBJECT,
            """{"app_servers":{}}""" to ConfigError.WRONG_SECTION_TYPE,
            """{"":"x.example"}""" to ConfigError.WRONG_SECTION_TYPE,
            """{"":{"domain":"x.example","path":"x","":"s.example"}}""" to ConfigError.INVALID_XHTTP,
            """{"app_servers":[$good],"whitelist":{"apps":[1]}}""" to ConfigError.INVALID_WHITELIST,
            """{"app_servers":[$good],"submarine_pin_ip":"300.1.1.1"}""" to ConfigError.INVALID_PIN,
            """{"app_servers":[{"uid":"bad","host":"b.example","transport":"warp"}]}""" to ConfigError.NO_USABLE_ENDPOINTS,
        ).forEach { (json, error) -> assertEquals(json, RootRejected(error), TunnelConfigs.parseConfig(json)) }
    }

    @Test
    fun badServersAreQuarantinedAndTheRestKept() {
        // The 7 and the "s" are not objects. Port 70000 is above 65535, host is a number, "xh" has
        // the path "nope", forced_ip has three octets, a dual entry sets uplink_pad, and name is a
        // number.
        val result = accepted(
            """{"app_servers":[$good,7,{"uid":"port","host":"p.example","port":70000,"transport":"hysteria2","":"pw"},
               {"uid":"meta","host":5},{"uid":"xh","host":"x.example","":"k","path":"nope"}],
              "submarine_servers":[{"uid":"leg","domain":"sub.example","forced_ip":"10.0.0.9"},"s",
               {"uid":"ip","domain":"sub.example","forced_ip":"10.0.0"},
               {"uid":"dual","dual":{"version":1,"upload":{"":"10.0.0.1"},"download":{"":"10.0.0.2"},"path":"/d","min_post_interval_ms":5}},
               {"uid":"pad","dual":{"version":1,"upload":{"":"10.0.0.1"},"download":{"":"10.0.0.2"},"path":"/d","min_post_interval_ms":5,"uplink_pad":true}},
               {"uid":"name","domain":"sub.example","name":3}]}"""
        )
        // Quarantine follows array order, app_servers before submarine_servers. Items that are not
        // objects have a null uid.
        val r = ServerRejectReason.INVALID_APP_ENDPOINT
        assertEquals(
            listOf(QuarantinedConfigItem(null, "app_servers", ServerRejectReason.ITEM_NOT_OBJECT), QuarantinedConfigItem("port", "app_servers", r),
                QuarantinedConfigItem("meta", "app_servers", ServerRejectReason.INVALID_METADATA), QuarantinedConfigItem("xh", "app_servers", r),
                QuarantinedConfigItem(null, "submarine_servers", ServerRejectReason.ITEM_NOT_OBJECT),
                QuarantinedConfigItem("ip", "submarine_servers", ServerRejectReason.INVALID_LEGACY),
                QuarantinedConfigItem("pad", "submarine_servers", ServerRejectReason.INVALID_DUAL),
                QuarantinedConfigItem("name", "submarine_servers", ServerRejectReason.INVALID_METADATA)),
            result.quarantinedItems
        )
        assertEquals(listOf("ok"), uids(result.snapshot.appServersJson))
        assertEquals(listOf("leg", "dual"), result.snapshot.submarineProfiles.map { it.uid })
        // The legacy entry keeps its forced_ip, which forcedIp() returns.
        assertEquals("10.0.0.9", result.snapshot.submarineProfiles[0].forcedIp())
    }

    @Test
    fun typeConflicts() {
        // Entry a has only TYPE, b has values that differ only by case, c has vless against
        // trojan, and d has x against y in the submarine section.
        val result = accepted(
            """{"app_servers":[{"uid":"a","TYPE":"vless","host":"a.example","transport":"hysteria2","":"pw"},
               {"uid":"b","type":"Vless","TYPE":"VLESS","host":"b.example","transport":"hysteria2","":"pw"},
               {"uid":"c","type":"vless","TYPE":"trojan","host":"c.example","transport":"hysteria2","":"pw"}],
              "submarine_servers":[{"uid":"d","type":"x","TYPE":"y","domain":"d.example"}]}"""
        )
        // TYPE alone fills type; a case-only difference is no conflict.
        assertEquals("vless", JSONArray(result.snapshot.appServersJson).getJSONObject(0).getString("type"))
        assertEquals(listOf("a", "b"), uids(result.snapshot.appServersJson))
        assertEquals(listOf("c" to ServerRejectReason.TYPE_CONFLICT, "d" to ServerRejectReason.TYPE_CONFLICT),
            result.quarantinedItems.map { it.uid to it.code })
    }

    @Test
    fun canonicalHash() {
        // a and b hold the same content with different key order and whitespace, so equal json
        // shows that the snapshot is canonical.
        val a = accepted("""{"submarine_pin_host":"p.example","app_servers":[{"":"pw","uid":"ok","transport":"hysteria2","host":"ok.example"}]}""").snapshot
        val b = accepted("""{ "app_servers" : [ $good ],
            "submarine_pin_host" : "p.example" }""").snapshot
        assertEquals(a.json, b.json)
        assertEquals(a.configSha256, b.configSha256)
        // The hash is the lowercase hex digest of the json string's UTF-8 bytes.
        val sha = MessageDigest.getInstance("SHA-256").digest(a.json.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, a.configSha256)
        // Changing one value, submarine_pin_host, changes the hash.
        assertNotEquals(a.configSha256, accepted("""{"app_servers":[$good],"submarine_pin_host":"q.example"}""").snapshot.configSha256)
    }

    @Test
    fun logPayloadBudget() {
        // The budget is 98,304 UTF-8 bytes. "я" takes 2 bytes, so 49,152 of them fill it exactly
        // and come back unchanged.
        val budget = 98_304
        val exact = "я".repeat(budget / 2)
        assertEquals(exact, TunnelConfigs.boundLogPayload(exact))
        // The payload has a first line, 3,000 Cyrillic lines, a 200,000-byte line and a last line,
        // which is far over the budget.
        val payload = "first line\n" + (1..3000).joinToString("\n") { "строка $it " + "ж".repeat(20) } + "\n" + "x".repeat(200_000) + "\nlast line"
        val bounded = TunnelConfigs.boundLogPayload(payload)
        val size = bounded.toByteArray(Charsets.UTF_8).size
        // The cut text lands within 2,000 bytes under the budget. It keeps the head and the tail,
        // and ends with a marker that gives the raw size and the budget.
        assertTrue("$size bytes", size in budget - 2_000..budget)
        assertTrue(bounded.startsWith("first line\nстрока 1 "))
        assertTrue(bounded.endsWith("last line\n=== CLIENT_BOUNDED_UPLOAD raw_utf8_bytes=${payload.toByteArray().size} max_utf8_bytes=$budget ===\n"))
        // The over-long line fits no section and is dropped whole.
        assertTrue(!bounded.contains("xxxx"))
    }
}
