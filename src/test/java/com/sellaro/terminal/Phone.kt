package com.sellaro.terminal

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's part under Robolectric: the charging pad, the main looper and what the screen shows. */
internal object Phone {
  val context get() = RuntimeEnvironment.getApplication()
  val prefs get() = TerminalSettings.prefs(context)

  /** The hub is a wireless charger: laying the phone on it changes the battery's plugged state. */
  fun hub(on: Boolean) {
    context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, if (on) BatteryManager.BATTERY_PLUGGED_WIRELESS else 0))
    idle(Duration.ZERO)
  }

  fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

  /** Waits for the app's background calls, running the main looper meanwhile. */
  fun await(condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!condition() && System.nanoTime() < end) { Thread.sleep(20); idle(Duration.ZERO) }
    assertTrue("timed out", condition())
  }

  fun screen(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

  /** The text that a view shows: drawn by TerminalView, or held by the shown TextViews. */
  fun text(view: View): String = when {
    view is TerminalView -> Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).let { canvas ->
      view.draw(canvas)
      val drawn = shadowOf(canvas)
      (0 until drawn.textHistoryCount).joinToString("\n") { drawn.getDrawnTextEvent(it).text }
    }
    !view.isShown -> ""
    view is TextView -> view.text.toString()
    view is ViewGroup -> (0 until view.childCount).map { text(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
    else -> ""
  }
}
