/*
 * Plays a timed, scripted intrusion animation: a header, a scrolling log fed by HackingTranscript,
 * a status line and a tappable CONFIGURATION label that calls the supplied lambda. Progress is
 * measured from a start time read from preferences, so rebuilding the view continues from the same
 * point instead of restarting. A main-thread Runnable re-renders every 80 ms and swaps in the
 * success panel once the duration has passed. The host should call pause and resume with its
 * lifecycle and dispose when dropping the view; after dispose, resume does nothing.
 */
package com.sellaro.terminal

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class HackingConsole(context: Context, configure: () -> Unit) : FrameLayout(context) {
    private val green = Color.rgb(165, 234, 182)
    private val muted = Color.rgb(85, 125, 108)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read once at construction; a value of 0 makes tick treat the sequence as already finished.
     */
    private val started = TerminalSettings.prefs(context).getLong("hack_started_at", 0L)
    private var alive = true
    private var active = true
    /**
     * Starts at -1, which no real line count can equal (the minimum is 1), so the first tick
     * always renders.
     */
    private var renderedCount = -1

    private val hacking = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        // The rapidly changing log is kept away from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    private val log = label("", 11f, green).apply {
        setPadding(dp(20), dp(12), dp(20), dp(20))
        setLineSpacing(dp(3).toFloat(), 1f)
    }

    private val status = label("PIRATAGE EN COURS…", 11f, muted)

    /**
     * Occupies the same area as the log and stays hidden until tick sees completion.
     */
    private val success = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(20), 0, dp(20), 0)
        visibility = View.GONE

        addView(label("[ ACCÈS AUTORISÉ ]", 12f, muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(24))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        addView(label("Hack succeed!", 48f, green).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.create("monospace", Typeface.BOLD)
            isSingleLine = true
            // Shrinks the single-line title from 48 sp down to 24 sp in 1 sp steps when the width
            // is too small.
            setAutoSizeTextTypeUniformWithConfiguration(
                24,
                48,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)))

        addView(label("HUB LOCARD\nINTRUSION TERMINÉE", 12f, muted).apply {
            gravity = Gravity.CENTER
            setLineSpacing(dp(8).toFloat(), 1f)
            setPadding(0, dp(24), 0, 0)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private val tick = object : Runnable {
        override fun run() {
            // Returning here ends the loop without rescheduling when paused or disposed.
            if (!alive || !active) return
            val elapsed = if (started == 0L) HackingTranscript.DURATION_MS
            else (System.currentTimeMillis() - started).coerceAtLeast(0L)

            // This branch returns before postDelayed, so the tick chain stops for good once the
            // success panel is shown.
            if (HackingTranscript.isComplete(elapsed)) {
                hacking.visibility = View.GONE
                success.visibility = View.VISIBLE
                status.text = "● ACCÈS AU HUB OBTENU"
                return
            }

            val count = HackingTranscript.visibleLineCount(elapsed)
            // The text is rebuilt only when the visible line count changes; otherwise the tick
            // just reschedules itself.
            if (count != renderedCount) {
                renderedCount = count
                val first = (count - 180).coerceAtLeast(0)
                log.text = HackingTranscript.lines.subList(first, count).joinToString("\n") + "\n_"
                // Posted so the scroll runs after the new text has been laid out.
                hacking.post { if (alive && active) hacking.fullScroll(View.FOCUS_DOWN) }
                // Integer percentage, e.g. 57,500 ms elapsed of 115,000 gives 50 %.
                status.text = "PIRATAGE EN COURS… ${100 * elapsed / HackingTranscript.DURATION_MS} %"
            }
            handler.postDelayed(this, 80)
        }
    }

    init {
        setBackgroundColor(Color.rgb(3, 9, 8))
        setPadding(0, dp(32), 0, dp(24))

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), 0)
            addView(label("RÉSEAU PRIVÉ / NŒUD 04", 10f, muted))
            addView(label(context.getString(R.string.app_name).uppercase(), 32f, green).apply {
                typeface = Typeface.create("monospace", Typeface.BOLD)
            })
            addView(label("LOCARD  /  INTRUSION DU HUB", 10f, muted).apply {
                setPadding(0, dp(8), 0, dp(14))
            })
            addView(View(context).apply { setBackgroundColor(muted) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, dp(130), Gravity.TOP))

        hacking.addView(log)
        // Log and success panels share the 140 dp top and 78 dp bottom margins, so they overlay
        // the space between the 130 dp header and the bottom rows.
        addView(hacking, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = dp(140)
            bottomMargin = dp(78)
        })
        addView(success, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = dp(140)
            bottomMargin = dp(78)
        })

        // Its 42 dp bottom margin places it directly above the 42 dp CONFIGURATION row.
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, dp(28), Gravity.BOTTOM).apply {
            leftMargin = dp(24)
            bottomMargin = dp(42)
        })
        val config = label("CONFIGURATION", 10f, green).apply {
            setPadding(dp(24), 0, dp(24), 0)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            setOnClickListener { configure() }
        }
        addView(config, LayoutParams(LayoutParams.MATCH_PARENT, dp(42), Gravity.BOTTOM))

        // The first tick runs on a later main-loop pass, after construction has finished.
        handler.post(tick)
    }

    /**
     * Converts dp to whole pixels by truncation, e.g. density 2.0 turns dp(20) into 40 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float, color: Int) = TextView(context).apply {
        text = value
        textSize = size
        typeface = Typeface.MONOSPACE
        setTextColor(color)
        includeFontPadding = false
    }

    fun resume() {
        if (!alive) return
        active = true
        // Removing first keeps a single tick chain when resume is called while the loop is already
        // running.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause() {
        active = false
        handler.removeCallbacks(tick)
    }

    fun dispose() {
        alive = false
        active = false
        // A null token clears every pending callback and message on this handler, including any
        // queued tick.
        handler.removeCallbacksAndMessages(null)
    }
}
