/*
 * Keeps the terminal's stored game-session state in step with the server and lets each session be
 * launched only once. refresh fetches the player's current session at most once every two seconds
 * and, when update reports a reset, broadcasts ACTION_CHANGED inside the app package. prepare
 * issues a one-time token as launch_pending, consume marks the session played when that token
 * comes back, and cancelPending withdraws it. An induction launch also queues an event, which
 * sendPendingInduction posts to the server.
 */
package com.sellaro.terminal

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object GameSession {
  const val ACTION_CHANGED = "com.sellaro.terminal.SESSION_CHANGED"
  private val refreshLock = Any()
  /**
   * The start value lets the first call pass even just after boot: at now=500, 500-(-2000)=2500,
   * which is not below 2000.
   */
  private var lastRefreshAt = -2000L

  data class RemoteSession(val id: String, val startedAt: Long, val serverTime: Long)

  fun refresh(context: Context) {
    synchronized(refreshLock) {
      val now = SystemClock.elapsedRealtime()
      if (now - lastRefreshAt < 2000L) return
      // The time is recorded before fetching, so a failed fetch also blocks retries for two
      // seconds, and its exception propagates to the caller.
      lastRefreshAt = now
      if (update(context, fetch(context))) {
        Log.i("Terminal", "init_session_received")
        context.sendBroadcast(Intent(ACTION_CHANGED).setPackage(context.packageName))
      }
    }
  }

  @Synchronized
  fun prepare(context: Context): String? {
    val prefs = TerminalSettings.prefs(context)
    // No token is issued while the session is played, awaiting_lift is set or another token is
    // pending, so at most one launch is outstanding.
    if (prefs.getBoolean("session_played", false) || prefs.getBoolean("awaiting_lift", false) || !prefs.getString("launch_pending", "").isNullOrEmpty()) return null
    return UUID.randomUUID().toString().also { prefs.edit().putString("launch_pending", it).commit() }
  }

  @Synchronized
  fun consume(context: Context, token: String, induction: Boolean = false): Boolean {
    val prefs = TerminalSettings.prefs(context)
    if (token.isBlank() || prefs.getBoolean("session_played", false) || prefs.getString("launch_pending", "") != token) return false
    val edit = prefs.edit().putBoolean("session_played", true).remove("launch_pending").putLong("hack_started_at", System.currentTimeMillis())
    if (!induction) return edit.commit()
    // The token becomes the event id and is tied to the current game_session, which
    // sendPendingInduction reads.
    return edit.putString("legame_pending_event", token).putString("legame_pending_session", prefs.getString("game_session", "").orEmpty()).commit()
  }

  @Synchronized
  fun cancelPending(context: Context, token: String) {
    val prefs = TerminalSettings.prefs(context)
    // Clears only a matching token, so a stale cancel cannot drop a newer launch.
    if (prefs.getString("launch_pending", "") == token) prefs.edit().remove("launch_pending").commit()
  }

  @Synchronized
  fun update(context: Context, session: RemoteSession): Boolean {
    val id = session.id
    val prefs = TerminalSettings.prefs(context)
    val old = prefs.getString("game_session", "").orEmpty()
    if (id.isBlank() || old == id) return false
    val edit = prefs.edit().putString("game_session", id)
    val now = System.currentTimeMillis()
    // Compares local time since the hack with the server's age of the session: a 60000 ms old
    // session and a hack 300000 ms ago gives 300000 >= 60000, so the hack predates the session.
    val hackPredatesSession = session.startedAt > 0 && prefs.getLong("hack_started_at", 0) > 0 && now - prefs.getLong("hack_started_at", 0) >= session.serverTime - session.startedAt
    // A first session (old blank) resets state only when a recorded hack predates it.
    val shouldReset = old.isNotBlank() || hackPredatesSession
    if (shouldReset) {
      // With wireless_since unset, now-0 exceeds any session age, so the device counts as already
      // connected.
      val alreadyConnected = now - prefs.getLong("wireless_since", 0) >= session.serverTime - session.startedAt
      edit.putBoolean("session_played", false).remove("launch_pending").remove("hack_started_at").putBoolean("awaiting_lift", prefs.getBoolean("wireless_detected", false) && alreadyConnected)
        .remove("legame_pending_event").remove("legame_pending_session")
    } else if (!prefs.getString("legame_pending_event", "").isNullOrBlank()) {
      // Without a reset, a queued induction event is moved to the new session id.
      edit.putString("legame_pending_session", id)
    }
    // Returns true only when a reset was written, which is when refresh broadcasts.
    return edit.commit() && shouldReset
  }

  private fun fetch(context: Context): RemoteSession {
    val prefs = TerminalSettings.prefs(context)
    // The player id is derived from ANDROID_ID once and then stored; require throws if that id is
    // blank.
    val playerId = prefs.getString("native_player_id", "").orEmpty().ifBlank {
      val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
      require(device.isNotBlank())
      "phone_$device".also { prefs.edit().putString("native_player_id", it).commit() }
    }
    val url = URL("https://escape-game.example/api/player/session?room=BASE&playerId=$playerId")
    val connection = (url.openConnection() as HttpURLConnection).apply {
      connectTimeout = 5000
      readTimeout = 5000
      useCaches = false
    }
    try {
      check(connection.responseCode == HttpURLConnection.HTTP_OK)
      val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
      // A missing startedAt of 0 disables hackPredatesSession, and a missing serverTime falls back
      // to the device clock.
      return RemoteSession(json.getString("sessionId"), json.optLong("startedAt", 0), json.optLong("serverTime", System.currentTimeMillis()))
    } finally {
      connection.disconnect()
    }
  }

  fun sendPendingInduction(context: Context) {
    val prefs = TerminalSettings.prefs(context)
    val event = prefs.getString("legame_pending_event", "").orEmpty()
    val session = prefs.getString("legame_pending_session", "").orEmpty()
    val player = prefs.getString("native_player_id", "").orEmpty()
    if (event.isBlank() || session.isBlank() || player.isBlank()) return
    val payload = JSONObject().put("room", "BASE").put("playerId", player).put("sessionId", session).put("eventId", event)
    val connection = (URL("https://escape-game.example/api/player/terminal-induction").openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 5000
      readTimeout = 12000
      setRequestProperty("Content-Type", "application/json; charset=utf-8")
      doOutput = true
    }
    try {
      connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
      // A conflict response also clears the event but is logged as expired; other codes keep it
      // for a later retry.
      if (connection.responseCode != HttpURLConnection.HTTP_OK && connection.responseCode != HttpURLConnection.HTTP_CONFLICT) return
      // Uses the same monitor as the @Synchronized methods, and clears only if the event is
      // unchanged, so an event queued during the POST is kept.
      synchronized(this) {
        if (prefs.getString("legame_pending_event", "") == event) prefs.edit().remove("legame_pending_event").remove("legame_pending_session").commit()
      }
      Log.i("Terminal", if (connection.responseCode == HttpURLConnection.HTTP_OK) "legame_induction_dispatched" else "legame_induction_expired")
    } finally {
      connection.disconnect()
    }
  }
}
