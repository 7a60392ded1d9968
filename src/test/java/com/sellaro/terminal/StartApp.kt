package com.sellaro.terminal

import android.app.Activity
import android.provider.Settings
import com.sellaro.stubs.GameServerStub
import com.sellaro.terminal.Phone.prefs
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn test -Dtest=StartApp`, left out of the default test run): starts
 * the stand-in server, opens the app as the phone would, lays it on the hub, begins a new session
 * and prints what the screen shows at each step, then what the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() = GameServerStub().use { server ->
    Settings.Secure.putString(Phone.context.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a21")
    val app = Robolectric.buildActivity(TerminalActivity::class.java).setup()
    Phone.await { prefs.getString("game_session", "") == server.sessionId }
    show("app icon tapped", app.get())
    Phone.hub(true)
    Phone.await { server.events.isNotEmpty() }
    show("phone laid on the hub", app.get())
    server.newSession()
    Phone.idle(Duration.ofSeconds(3))
    app.pause().resume()
    Phone.await { Phone.screen(app.get()) is TerminalView }
    show("new session on the server, app back to the front", app.get())
    println("== the stand-in server received:\n" + server.received.joinToString("\n"))
  }

  private fun show(step: String, activity: Activity) {
    val screen = Phone.screen(activity)
    println("== $step: ${screen.javaClass.simpleName}\n${Phone.text(screen)}\n")
  }
}
