/*
 * Builds one screen in code, stacked vertically: a title, a switch for the hub detector flag in
 * the shared preferences, and a back link that closes the activity. The switch starts from
 * TerminalSettings.enabled, so a flag that was never set shows as on. Each toggle is committed at
 * once, so the terminal sees the new value the next time it checks.
 */
package com.sellaro.terminal

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** Operator screen: pauses or resumes the hub detector that TerminalSettings.enabled reads. */
class ConfigurationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val green = Color.rgb(165, 234, 182)
        val prefs = TerminalSettings.prefs(this)
        val detector = Switch(this).apply {
            text = "DÉTECTEUR DU HUB"
            typeface = Typeface.MONOSPACE
            setTextColor(green)
            isChecked = TerminalSettings.enabled(this@ConfigurationActivity)
            // commit writes synchronously, so the flag is stored before the listener returns. The
            // key must be the same one that TerminalSettings.enabled reads.
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("detector_enabled", on).commit() }
        }
        val back = TextView(this).apply {
            text = "< RETOUR"
            typeface = Typeface.MONOSPACE
            setTextColor(green)
            setPadding(0, 48, 0, 0)
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(3, 9, 8))
            setPadding(48, 96, 48, 48)
            addView(TextView(this@ConfigurationActivity).apply { text = "CONFIGURATION"; typeface = Typeface.MONOSPACE; textSize = 24f; setTextColor(green) })
            addView(detector)
            addView(back)
        })
    }
}
