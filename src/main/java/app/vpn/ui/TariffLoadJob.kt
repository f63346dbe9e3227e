/*
 * Loads tariffs off the main thread into the shared state, then clears the busy flag.
 */
package app.vpn.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TariffLoadJob(
  private val tariffsState: MutableState<List<Tariff>?>,
  private val busyState: MutableState<Boolean>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    withContext(Dispatchers.IO) { TariffLoader(tariffsState).load() }
    // Runs only after loading returns, back on the caller's context.
    busyState.value = false
  }
}
