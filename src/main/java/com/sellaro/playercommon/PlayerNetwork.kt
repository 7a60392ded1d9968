/*
 * Tracks the device's default network and calls onRestored on the main thread once a validated
 * network has stayed current for 350 ms. The system callback only reads capabilities and posts its
 * work to the main handler, where readyNetwork and the pending refresh change. start sets active
 * only if registration succeeded, and stop clears state before unregistering. Posted work checks
 * active or a matching network, so callbacks that arrive late have no effect.
 */
package com.sellaro.playercommon

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

class PlayerNetwork(context: Context, private val onRestored: () -> Unit) {
  private val manager = context.getSystemService(ConnectivityManager::class.java)
  private val main = Handler(Looper.getMainLooper())
  /**
   * Checks again when it runs, because the network may have been lost or tracking stopped during
   * the delay.
   */
  private val refresh = Runnable { if (active && readyNetwork != null) onRestored() }
  private var active = false
  private var readyNetwork: Network? = null

  private val callback = object : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
      val ready = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      main.post {
        if (!active) return@post
        if (!ready) {
          if (readyNetwork == network) clearNetwork()
        } else if (readyNetwork != network) {
          readyNetwork = network
          main.removeCallbacks(refresh)
          main.postDelayed(refresh, 350)
        }
      }
    }

    override fun onLost(network: Network) {
      main.post { if (readyNetwork == network) clearNetwork() }
    }
  }

  private fun clearNetwork() { readyNetwork = null; main.removeCallbacks(refresh) }

  fun start() {
    if (!active) active = runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess
  }

  fun stop() {
    if (active) { active = false; clearNetwork(); runCatching { manager.unregisterNetworkCallback(callback) } }
  }
}
