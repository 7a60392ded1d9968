/*
 * Exercises GameSession's launch token, session binding and induction delivery against the app's
 * shared preferences, under Robolectric. prepare hands out a token only when no session is played,
 * no lift is awaited and no token is pending. consume accepts that token once and records an
 * induction, and update binds or replaces the server session. sendPendingInduction keeps the event
 * while the server cannot be reached and drops it on a 409. Each test sets the preference keys it
 * relies on.
 */
package com.sellaro.terminal

import com.sellaro.stubs.GameServerStub
import com.sellaro.terminal.GameSession.RemoteSession
import com.sellaro.terminal.Phone.context
import com.sellaro.terminal.Phone.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameSessionTest {
  /**
   * The getter reads the clock at each use, so offsets such as now - 1_000 are taken from the
   * moment of that call.
   */
  private val now get() = System.currentTimeMillis()

  @Test
  fun prepareGivesNoTokenWhilePlayedAwaitingALiftOrPending() {
    for (key in listOf("session_played", "awaiting_lift")) {
      prefs.edit().clear().putBoolean(key, true).commit()
      assertNull(GameSession.prepare(context))
    }
    prefs.edit().clear().commit()
    assertNotNull(GameSession.prepare(context))
    // A second prepare without consume or cancel gets null, because the first token is still
    // pending.
    assertNull(GameSession.prepare(context))
  }

  @Test
  fun consumeTakesOnlyThePendingTokenOnceAndRecordsTheInduction() {
    prefs.edit().putString("game_session", "s1").commit()
    val token = GameSession.prepare(context)!!
    assertFalse(GameSession.consume(context, "other", induction = true))
    assertTrue(GameSession.consume(context, token, induction = true))
    assertFalse(GameSession.consume(context, token, induction = true))
    // The induction is stored as the token itself plus the session bound at consume time, "s1"
    // here.
    assertEquals(token, prefs.getString("legame_pending_event", null))
    assertEquals("s1", prefs.getString("legame_pending_session", null))
    assertTrue(prefs.getBoolean("session_played", false) && prefs.getLong("hack_started_at", 0) > 0)
  }

  @Test
  fun cancelPendingReleasesOnlyItsOwnToken() {
    val token = GameSession.prepare(context)!!
    GameSession.cancelPending(context, "other")
    assertEquals(token, prefs.getString("launch_pending", null))
    GameSession.cancelPending(context, token)
    assertNotNull(GameSession.prepare(context))
  }

  @Test
  fun updateBindsTheFirstSessionAndANewOneResetsThePlayedState() {
    prefs.edit().putBoolean("session_played", true).putLong("hack_started_at", now - 1_000).putString("legame_pending_event", "e1").commit()
    // For the first session seen, update returns false and keeps the played state; it only binds
    // "s1" to the pending induction.
    assertFalse(GameSession.update(context, RemoteSession("s1", 1_000, 61_000)))
    assertEquals("s1", prefs.getString("legame_pending_session", null))
    assertTrue(prefs.getBoolean("session_played", false))
    // The pad has held the phone for two minutes, longer than the new session's minute.
    prefs.edit().putBoolean("wireless_detected", true).putLong("wireless_since", now - 120_000).commit()
    // Switching to "s2" returns true and clears the played state. The 120 s on the pad exceed the
    // 60 s between 1_000 and 61_000, so awaiting_lift is set.
    assertTrue(GameSession.update(context, RemoteSession("s2", 1_000, 61_000)))
    assertFalse(prefs.getBoolean("session_played", true) || prefs.contains("legame_pending_event") || prefs.contains("hack_started_at"))
    assertTrue(prefs.getBoolean("awaiting_lift", false))
    prefs.edit().putBoolean("session_played", true).putLong("wireless_since", now - 1_000).commit()
    // With only 1 s on the pad, the switch to "s3" clears the played state and leaves
    // awaiting_lift unset.
    assertTrue(GameSession.update(context, RemoteSession("s3", 1_000, 61_000)))
    assertFalse(prefs.getBoolean("session_played", true) || prefs.getBoolean("awaiting_lift", true))
    // Seeing the same session id again changes nothing and returns false.
    assertFalse(GameSession.update(context, RemoteSession("s3", 1_000, 61_000)))
  }

  @Test
  fun inductionIsClearedOnAStaleSessionAndKeptWhenTheServerCannotBeReached() {
    prefs.edit().putString("native_player_id", "phone_1").putString("legame_pending_event", "e1").putString("legame_pending_session", "stale").commit()
    // No server is running yet, so the send fails and the event stays stored for a later try.
    assertTrue(runCatching { GameSession.sendPendingInduction(context) }.isFailure)
    assertEquals("e1", prefs.getString("legame_pending_event", null))
    GameServerStub().use { server ->
      GameSession.sendPendingInduction(context)
      // The stub holds a fresh session id, so "stale" is answered with 409, and after that both
      // induction keys are removed.
      assertTrue(server.received.single().endsWith("-> 409"))
    }
    assertFalse(prefs.contains("legame_pending_event") || prefs.contains("legame_pending_session"))
  }
}
