/*
 * Fetches the tariff list from the server and parses it into the shared state.
 */
package app.vpn.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class TariffLoader(private val tariffsState: MutableState<List<Tariff>?>) {
  suspend fun load() {
    val raw = ApiClient.requestApi("/api/apk/tariffs", "")
    tariffsState.value =
      try {
        // A null response or any parse error sets the state to null, not to an empty list.
        if (raw == null) {
          null
        } else {
          val array = JSONObject(raw).getJSONArray("tariffs")
          (0 until array.length()).map {
            // A missing price, sku or title throws and voids the whole list; days and gb default
            // to 0 and badge to empty, and the JSON title becomes the name.
            array.getJSONObject(it).run {
              Tariff(
                price = getInt("price"),
                days = optInt("days", 0),
                gb = optInt("gb", 0),
                sku = getString("sku"),
                name = getString("title"),
                badge = optString("badge", ""),
              )
            }
          }
        }
      } catch (_: Exception) {
        null
      }
  }
}
