/*
 * Runs TerminalActivity under Robolectric, using Phone to fake the wireless pad, step the main
 * looper and read what the screen draws. The tests cover which view is shown at start and opening
 * ConfigurationActivity from the terminal. They also cover how laying and lifting update the hub
 * keys, when laying launches the console, and a full sync against GameServerStub. Preferences are
 * written directly between steps to put the app in a chosen state before each broadcast.
 */
package com.sellaro.terminal

import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Switch
import com.sellaro.stubs.GameServerStub
import com.sellaro.terminal.Phone.prefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalActivityTest {
  /**
   * setup runs the activity through create, start and resume, so the receiver is registered and
   * the network started before the test acts.
   */
  private fun start() = Robolectric.buildActivity(TerminalActivity::class.java).setup()

  @Test
  fun startShowsTheTerminalOrTheConsoleOfAPlayedSession() {
    val terminal = Phone.text(Phone.screen(start().get()))
    assertTrue(terminal, terminal.contains("TERMINAL") && terminal.contains("HUB INDISPONIBLE") && terminal.contains("ÉCOUTE DU CANAL…"))
    // With a played session and hack_started_at set to now, a newly started activity shows the
    // console with a progress percentage.
    prefs.edit().putBoolean("session_played", true).putLong("hack_started_at", System.currentTimeMillis()).commit()
    val console = Phone.screen(start().get())
    assertTrue(console is HackingConsole && Regex("PIRATAGE EN COURS… \\d+ %").containsMatchIn(Phone.text(console)))
    // Moving the start back by DURATION_MS puts the hack at its end, so the console shows its
    // success text.
    prefs.edit().putLong("hack_started_at", System.currentTimeMillis() - HackingTranscript.DURATION_MS).commit()
    assertTrue(Phone.text(Phone.screen(start().get())).contains("Hack succeed!"))
  }

  @Test
  fun configurationPausesTheDetectorAndTheTerminalShowsIt() {
    val activity = start().get()
    val terminal = Phone.screen(activity)
    // A long press on the terminal opens the settings, and so does a tap on its bottom-right
    // pixel. Each start is read back as the next started activity.
    terminal.performLongClick()
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(ConfigurationActivity::class.java.name, opened.component!!.className)
    terminal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, terminal.width - 1f, terminal.height - 1f, 0))
    terminal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, terminal.width - 1f, terminal.height - 1f, 0))
    assertEquals(opened.component, shadowOf(activity).nextStartedActivity.component)
    val configuration = Robolectric.buildActivity(ConfigurationActivity::class.java, opened).setup().get()
    ((Phone.screen(configuration) as ViewGroup).getChildAt(1) as Switch).performClick()
    assertFalse(TerminalSettings.enabled(activity))
    val shown = Phone.text(terminal)
    assertTrue(shown, shown.contains("DÉTECTEUR EN PAUSE") && shown.contains("○ SYSTÈME EN PAUSE"))
  }

  @Test
  fun aTapOrALongPressInTheCornerOpensTheSettingsOnce() {
    val activity = start().get()
    val terminal = Phone.screen(activity)
    // A quick tap and a one-second hold in the corner must each start the settings exactly once.
    // The null check rules out a second start from the same touch.
    for (held in listOf(Duration.ZERO, Duration.ofSeconds(1))) {
      terminal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, terminal.width - 1f, terminal.height - 1f, 0))
      Phone.idle(held)
      terminal.dispatchTouchEvent(MotionEvent.obtain(0, held.toMillis(), MotionEvent.ACTION_UP, terminal.width - 1f, terminal.height - 1f, 0))
      Phone.idle(Duration.ofSeconds(1))
      assertEquals(ConfigurationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
      assertNull(shadowOf(activity).nextStartedActivity)
    }
  }

  @Test
  fun layingAndLiftingStoreTheHubState() {
    start()
    // With the detector off, laying only records the hub state and launches nothing. The second
    // laying keeps the first wireless_since.
    prefs.edit().putBoolean("detector_enabled", false).commit()
    Phone.hub(true)
    val since = prefs.getLong("wireless_since", 0)
    assertTrue(prefs.getBoolean("wireless_detected", false) && since > 0)
    Phone.hub(true)
    assertEquals(since, prefs.getLong("wireless_since", 0))
    prefs.edit().putBoolean("awaiting_lift", true).commit()
    // Lifting clears wireless_detected as well as a stored awaiting_lift.
    Phone.hub(false)
    assertFalse(prefs.getBoolean("wireless_detected", true) || prefs.contains("awaiting_lift"))
  }

  @Test
  fun layingOnTheHubLaunchesTheHack() {
    val activity = start().get()
    Phone.hub(true)
    assertTrue(Phone.screen(activity) is HackingConsole)
    // After the launch the token has been consumed, so launch_pending is gone and an induction
    // event waits to be sent.
    assertTrue(prefs.getBoolean("session_played", false) && !prefs.contains("launch_pending"))
    assertTrue(prefs.getString("legame_pending_event", "")!!.isNotEmpty())
  }

  @Test
  fun noLaunchWithTheDetectorOffOrWhileAwaitingALift() {
    val activity = start().get()
    prefs.edit().putBoolean("detector_enabled", false).commit()
    // Laying with the detector off, and then laying while awaiting_lift is set, both leave the
    // terminal in place. Only a lift, which clears awaiting_lift, followed by a new laying
    // launches the hack.
    Phone.hub(true)
    Phone.hub(false)
    prefs.edit().putBoolean("detector_enabled", true).putBoolean("awaiting_lift", true).commit()
    Phone.hub(true)
    assertTrue(Phone.screen(activity) is TerminalView)
    assertFalse(prefs.getBoolean("session_played", false) || prefs.contains("launch_pending"))
    Phone.hub(false)
    Phone.hub(true)
    assertTrue(Phone.screen(activity) is HackingConsole)
  }

  @Test
  fun sessionSyncDeliversTheInductionAndANewSessionFreesThePlayedTerminal() = GameServerStub().use { server ->
    // A new process on the phone: GameSession's refresh throttle starts over.
    GameSession::class.java.getDeclaredField("lastRefreshAt").apply { isAccessible = true }.setLong(null, -2000L)
    Settings.Secure.putString(Phone.context.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a21")
    val app = start()
    Phone.await { prefs.getString("game_session", "") == server.sessionId }
    Phone.hub(true)
    // The induction counts as delivered once the stub holds an event and the pending key has been
    // removed.
    Phone.await { server.events.isNotEmpty() && !prefs.contains("legame_pending_event") }
    assertTrue(Phone.screen(app.get()) is HackingConsole)
    server.newSession()
    Phone.idle(Duration.ofSeconds(3))
    // Pausing and resuming runs onResume again, which refreshes the session. The new session id
    // frees the played terminal, so the view switches back to TerminalView.
    app.pause().resume()
    Phone.await { Phone.screen(app.get()) is TerminalView }
    assertFalse(prefs.getBoolean("session_played", true))
  }
}
