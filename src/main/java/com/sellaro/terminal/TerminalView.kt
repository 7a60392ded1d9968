/*
 * Draws a green-on-black terminal screen whose status lines come from TerminalSettings preferences
 * and the public completed and note fields, and calls configure on a long press or on a tap in the
 * bottom-right corner. onDraw scales the canvas by display density, so its coordinates are in dp,
 * then schedules its own redraw every 400 ms so the clock and blinking cursors keep moving. When
 * no wireless signal is recorded, no session was played and completed is false, drawHubWarning
 * covers the screen with a red panel and the accessibility description switches to that warning.
 * The long-click listener and onTouchEvent share longPressed so that one gesture does not call
 * configure twice.
 */
package com.sellaro.terminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class TerminalView(context: Context, private val configure: () -> Unit) : View(context) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    private val green = Color.rgb(165, 234, 182)
    private val muted = Color.rgb(85, 125, 108)
    private val faint = Color.rgb(24, 49, 39)
    private val hubUnavailable = context.getString(R.string.hub_unavailable)
    var completed = false
    var note: String = ""
    /**
     * Reset on every ACTION_DOWN, set by the long-click listener and read on ACTION_UP.
     */
    private var longPressed = false

    init {
        // Initial description only; onDraw rewrites it on each frame to match what is shown.
        contentDescription = context.getString(R.string.app_name) + ". En attente d’une liaison. Maintenir pour ouvrir les réglages."
        isClickable = true
        isLongClickable = true
        setOnLongClickListener {
            longPressed = true
            configure()
            true
        }
    }

    /**
     * Sets colour, typeface and size on the shared Paint before drawing but leaves textAlign
     * alone, so it relies on drawHubWarning restoring LEFT alignment.
     */
    private fun text(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int = green, bold: Boolean = false) {
        ink.color = color
        ink.typeface = if (bold) Typeface.create("monospace", Typeface.BOLD) else Typeface.MONOSPACE
        ink.textSize = size
        canvas.drawText(text, x, y, ink)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(3, 9, 8))
        val scale = resources.displayMetrics.density
        canvas.save()
        canvas.scale(scale, scale)
        // w and h are the view size in dp, e.g. 1080 px at density 3 gives w = 360.
        val w = width / scale
        val h = height / scale
        val left = 25f
        val right = w - 25f
        val prefs = TerminalSettings.prefs(context)
        val active = TerminalSettings.enabled(context)
        val wireless = prefs.getBoolean("wireless_detected", false)
        val played = prefs.getBoolean("session_played", false)
        val time = SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(Date())
        text(canvas, "RÉSEAU PRIVÉ / NŒUD 04", left, 46f, 10f, muted)
        val title = context.getString(R.string.app_name).uppercase(Locale.FRANCE)
        ink.typeface = Typeface.create("monospace", Typeface.BOLD)
        ink.textSize = 40f
        val available = right - left - 36f
        // The title is measured at 40 and shrunk to fit, never enlarged; with w = 360, available
        // is 335 - 25 - 36 = 274, so a title measuring 400 is drawn at 40 × 0.685 ≈ 27.4.
        val size = 40f * (available / ink.measureText(title)).coerceAtMost(1f)
        text(canvas, title, left, 107f, size, green, true)
        // Blinking cursor: visible during half of each 1.4 s cycle
        if (System.currentTimeMillis() % 1400L < 700L) text(canvas, "_", right - 29f, 107f, 36f)
        ink.color = green
        canvas.drawRect(left, 131f, left + 37f, 134f, ink)
        ink.color = faint
        canvas.drawRect(left + 47f, 132f, right, 133f, ink)
        text(canvas, "SESSION  001", left, 166f, 10f, muted)
        text(canvas, time, right - 76f, 166f, 10f, muted)
        // The log starts at 31% of the height but never above 225 dp; its four lines end at logY +
        // 87, leaving room before the command line at logY + 168.
        val logY = (h * 0.31f).coerceAtLeast(225f)
        listOf("> Initialisation du système", "  noyau sécurisé ........... OK", "  mémoire .................. OK", "  canal de transmission .... OK").forEachIndexed { i, item ->
            text(canvas, item, left, logY + i * 29f, 12f, if (i == 0) green else muted)
        }
        val commandY = logY + 168f
        text(canvas, if (played || completed) "> Accès au réseau obtenu." else "> En attente d’une liaison", left, commandY, 13f)
        // Checked in order: a played session outranks pause, and pause outranks the wireless flag.
        text(canvas, if (played) "  SESSION VERROUILLÉE" else if (!active) "  DÉTECTEUR EN PAUSE" else if (wireless) "  SIGNAL REÇU" else "  ÉCOUTE DU CANAL…", left, commandY + 31f, 10f, muted)
        // Only the first 37 characters of note are drawn.
        if (note.isNotBlank()) text(canvas, note.take(37), left, commandY + 68f, 10f, green)
        if (System.currentTimeMillis() % 1400L < 700L) { ink.color = green; canvas.drawRect(left, commandY + 86f, left + 8f, commandY + 101f, ink) }
        ink.color = faint; canvas.drawRect(left, h - 92f, right, h - 91f, ink)
        text(canvas, if (active) "● SYSTÈME EN VEILLE" else "○ SYSTÈME EN PAUSE", left, h - 61f, 10f, muted)
        text(canvas, "CONFIGURATION", right - 109f, h - 29f, 10f, green)
        text(canvas, "ACCÈS RESTREINT", left, h - 29f, 9f, muted)
        // Faint scanlines over the whole screen
        ink.color = Color.argb(10, 100, 170, 130)
        var y = 0f
        // One half-dp line every 4 dp, drawn after the text so it tints everything beneath.
        while (y < h) { canvas.drawRect(0f, y, w, y + 0.5f, ink); y += 4f }
        val showHubWarning = !wireless && !played && !completed
        if (showHubWarning) drawHubWarning(canvas, w, h)
        val description = if (showHubWarning) context.getString(R.string.app_name) + ". " + hubUnavailable.replace('\n', ' ') + ". Maintenir pour ouvrir les réglages." else context.getString(R.string.app_name) + ". En attente d’une liaison. Maintenir pour ouvrir les réglages."
        // Assigned only when the text changes, since onDraw runs every 400 ms.
        if (contentDescription != description) contentDescription = description
        canvas.restore()
        // Each frame queues the next one, so the 700 ms on/off blink shows for about two frames at
        // a time.
        postInvalidateDelayed(400L)
    }

    private fun drawHubWarning(canvas: Canvas, w: Float, h: Float) {
        canvas.drawColor(Color.argb(185, 0, 0, 0))
        val margin = 20f
        val panelW = (w - margin * 2f).coerceAtLeast(1f)
        // The panel takes 56% of the height, capped at 450 dp, and is centred vertically by top.
        val panelH = (h * 0.56f).coerceAtMost(450f)
        val top = (h - panelH) / 2f
        val center = w / 2f
        ink.style = Paint.Style.FILL
        ink.color = Color.rgb(181, 24, 39)
        canvas.drawRoundRect(margin, top, w - margin, top + panelH, 12f, 12f, ink)
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = 1.5f
        ink.color = Color.rgb(255, 91, 100)
        canvas.drawRoundRect(margin, top, w - margin, top + panelH, 12f, 12f, ink)
        ink.style = Paint.Style.FILL
        ink.color = Color.WHITE
        ink.typeface = Typeface.create("monospace", Typeface.BOLD)
        ink.textAlign = Paint.Align.CENTER
        ink.textSize = 34f
        val lines = hubUnavailable.split('\n')
        // Shrink the text so the longest line fits inside the panel
        val longest = lines.maxOf { ink.measureText(it) }.coerceAtLeast(1f)
        // E.g. with panelW = 320 and a longest line of 400 at size 34, the factor is 280 / 400 =
        // 0.7, giving 23.8; it never grows past 34.
        ink.textSize *= ((panelW - 40f) / longest).coerceAtMost(1f)
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, center, top + panelH * 0.23f + ink.textSize * i * 1.35f, ink)
        }
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = 3f
        // The circle radius is 19% of the panel's smaller side.
        val radius = min(panelW * 0.19f, panelH * 0.19f)
        canvas.drawCircle(center, top + panelH * 0.70f, radius, ink)
        ink.style = Paint.Style.FILL
        // Restores fill and left alignment so text() in the next frame draws from the left edge as
        // onDraw expects.
        ink.textAlign = Paint.Align.LEFT
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Reports the click as handled whatever the base call returns.
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Clearing the flag here keeps an earlier long press from blocking this gesture's tap.
        if (event.action == MotionEvent.ACTION_DOWN) longPressed = false
        // A release in the bottom 70 dp of the right half opens the settings, matching where the
        // CONFIGURATION label is drawn, unless a long press already opened them. The base handler
        // still sees the release, which cancels a pending long press. Other touches fall through,
        // so long-press still works.
        if (event.action == MotionEvent.ACTION_UP && event.y > height - 70 * resources.displayMetrics.density && event.x > width / 2) {
            super.onTouchEvent(event); if (!longPressed) configure(); return true
        }
        return super.onTouchEvent(event)
    }
}
