/*
 * Pins HackingTranscript at its bounds. One line is visible at 0 ms, 513 at 57_500 ms and all 1024
 * at DURATION_MS, which is also the first moment isComplete is true. The first and last lines are
 * fixed text.
 */
package com.sellaro.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HackingTranscriptTest {
  @Test
  fun transcriptAtItsBounds() {
    assertEquals(1, HackingTranscript.visibleLineCount(0))
    assertEquals(513, HackingTranscript.visibleLineCount(57_500))
    assertEquals(1024, HackingTranscript.visibleLineCount(HackingTranscript.DURATION_MS))
    assertFalse(HackingTranscript.isComplete(HackingTranscript.DURATION_MS - 1))
    assertTrue(HackingTranscript.isComplete(HackingTranscript.DURATION_MS))
    assertEquals("> 01 / INDUCTION / SIGNAL", HackingTranscript.lines.first())
    assertTrue(HackingTranscript.lines[1].startsWith("[A00D] scan.signal 0x"))
    assertEquals("> HUB LOCARD : ACCÈS OBTENU", HackingTranscript.lines.last())
  }
}
