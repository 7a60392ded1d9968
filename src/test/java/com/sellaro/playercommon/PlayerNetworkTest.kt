/*
 * Drives the ConnectivityManager callback that PlayerNetwork registers on start, using Robolectric
 * shadows and the main looper's fake clock. It checks that two validated reports lead to a single
 * callback after 350 ms. It also checks that losing the network before the wait ends cancels the
 * call, and that stop cancels one still pending.
 */
package com.sellaro.playercommon

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PlayerNetworkTest {
  @Test
  fun callsBackOnceAfterItsWaitAndNotAfterLossOrStop() {
    val context = RuntimeEnvironment.getApplication()
    var calls = 0
    val network = PlayerNetwork(context) { calls++ }
    network.start()
    val callback = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
    val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
    fun wait(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated)
    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated)
    // At 349 ms after the reports nothing has run yet. One more millisecond reaches 350 ms and the
    // callback runs once.
    wait(349)
    assertEquals(0, calls)
    wait(1)
    assertEquals(1, calls)
    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), validated)
    // Network 2 is lost before its wait ends, so the next 1000 ms bring no call.
    callback.onLost(ShadowNetwork.newInstance(2))
    wait(1_000)
    callback.onCapabilitiesChanged(ShadowNetwork.newInstance(3), validated)
    wait(0)
    // stop comes after network 3's report but before its 350 ms are up, so calls stays at 1.
    network.stop()
    wait(1_000)
    assertEquals(1, calls)
  }
}
