package com.sellaro.terminal

import android.content.Context
import android.content.SharedPreferences

object TerminalSettings {
  /** The app's one preferences file, holding the session, hub and launch state. */
  fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("terminal", Context.MODE_PRIVATE)

  /** Whether the hub detector is on; it stays on until the operator pauses it. */
  fun enabled(context: Context): Boolean = prefs(context).getBoolean("detector_enabled", true)
}
