/*
 * Fetches referral statistics for this device and publishes them into a Compose state. A null
 * response, or a body that is not valid JSON, sets the state to null. Missing keys fall back to
 * false, empty text or zero.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ReferralStatsLoader(
    private val context: Context,
    private val state: MutableState<ReferralStats?>,
) {
    suspend operator fun invoke() {
        val s = ApiClient.requestApi("/api/apk/referral-stats?device=${ApiClient.deviceId(context)}", "")
        state.value = s?.let {
            try {
                val json = JSONObject(it)
                // cashback_percent is read as a double and narrowed to Float, so 7.5 stays 7.5
                // while long fractions lose precision.
                ReferralStats(
                    linked = json.optBoolean("linked", false),
                    links = json.optString("referral_link", ""),
                    total = json.optInt("referrals_total", 0),
                    success = json.optInt("referrals_success", 0),
                    gb = json.optInt("bonus_gb", 0),
                    days = json.optInt("bonus_days", 0),
                    percent = json.optDouble("cashback_percent", 0.0).toFloat(),
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
