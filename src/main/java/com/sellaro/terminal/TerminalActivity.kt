package com.sellaro.terminal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import com.sellaro.playercommon.PlayerNetwork
import kotlin.concurrent.thread

/** Launcher: shows the terminal or the hacking console, watches the hub and keeps in step with the server. */
class TerminalActivity : Activity() {
    private var console: HackingConsole? = null
    private val network by lazy { PlayerNetwork(this) { sync(refresh = true) } }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == GameSession.ACTION_CHANGED) show()
            else hub(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_WIRELESS)
            launch()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED).apply { addAction(GameSession.ACTION_CHANGED) }
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        network.start()
        console?.resume()
        sync(refresh = true)
    }

    override fun onPause() {
        unregisterReceiver(receiver)
        network.stop()
        console?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        console?.dispose()
        super.onDestroy()
    }

    /** The console for a played session, which goes on from hack_started_at; the terminal otherwise. */
    private fun show() {
        console?.dispose()
        console = if (TerminalSettings.prefs(this).getBoolean("session_played", false)) HackingConsole(this, ::configure) else null
        setContentView(console ?: TerminalView(this, ::configure))
    }

    private fun configure() = startActivity(Intent(this, ConfigurationActivity::class.java))

    /** Laying the phone on the pad records since when; lifting it clears the wait for a lift. */
    private fun hub(wireless: Boolean) {
        val prefs = TerminalSettings.prefs(this)
        if (!wireless) prefs.edit().putBoolean("wireless_detected", false).remove("awaiting_lift").commit()
        else if (!prefs.getBoolean("wireless_detected", false)) prefs.edit().putBoolean("wireless_detected", true).putLong("wireless_since", System.currentTimeMillis()).commit()
    }

    private fun launch() {
        if (!TerminalSettings.enabled(this) || !TerminalSettings.prefs(this).getBoolean("wireless_detected", false)) return
        val token = GameSession.prepare(this) ?: return
        if (isFinishing || !GameSession.consume(this, token, induction = true)) return GameSession.cancelPending(this, token)
        show()
        sync(refresh = false)
    }

    /** Server calls run off the main thread; a failed one is logged and the app stays usable. */
    private fun sync(refresh: Boolean) = thread {
        if (refresh) runCatching { GameSession.refresh(applicationContext) }.onFailure { Log.w("Terminal", "session_refresh_failed", it) }
        runCatching { GameSession.sendPendingInduction(applicationContext) }.onFailure { Log.w("Terminal", "induction_send_failed", it) }
    }
}
