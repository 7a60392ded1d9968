/*
 * Builds a fixed 1024-line intrusion log once, when the object is first used, and maps elapsed
 * time to how much of it is visible. The lines form 32 blocks of 32: a numbered phase heading, 30
 * operation lines and a closing block line, with the very last line replaced by an access message.
 * HackingConsole calls isComplete and visibleLineCount with the time since the stored start.
 */
package com.sellaro.terminal

/** Scripted transcript shown during the hub intrusion sequence. */
internal object HackingTranscript {
    const val DURATION_MS = 115_000L
    const val LINE_COUNT = 1024

    private val phases = listOf(
        "INDUCTION / SIGNAL", "HUB / DÉTECTION", "RÉSEAU / ANALYSE", "NŒUD / LOCARD",
        "CANAL / SYNCHRONISATION", "TUNNEL / OUVERTURE", "CLÉS / ÉCHANGE", "SIGNATURE / CONTRÔLE",
        "TRAME / DÉCODAGE", "MÉMOIRE / LECTURE", "INDEX / RECONSTRUCTION", "BLOC / EXTRACTION",
        "PROTOCOLE / ANALYSE", "SESSION / NÉGOCIATION", "VERROU / IDENTIFICATION", "ACCÈS / VÉRIFICATION",
        "CACHE / INSPECTION", "ADRESSES / RÉSOLUTION", "FLUX / DÉCHIFFREMENT", "NOYAU / CONNEXION",
        "PAQUETS / ASSEMBLAGE", "REGISTRE / LECTURE", "EMPREINTE / VALIDATION", "CANAL / STABILISATION",
        "BARRIÈRE / CONTOURNEMENT", "PASSERELLE / LIAISON", "DONNÉES / CONTRÔLE", "SESSION / CONFIRMATION",
        "TUNNEL / VALIDATION", "AUTORISATION / OBTENTION", "HUB / ACCÈS", "INTRUSION / FINALISATION",
    )

    private val operations = listOf(
        "scan.signal", "read.frame", "decode.header", "verify.hash", "map.segment", "read.buffer",
        "trace.channel", "sync.clock", "parse.signature", "resolve.node", "check.key", "decode.block",
        "inspect.cache", "read.register", "join.packet", "verify.sequence", "map.address", "check.gateway",
        "sync.session", "read.index", "decode.payload", "trace.route", "verify.buffer", "check.frame",
        "resolve.channel", "parse.block", "join.segment", "verify.signature", "sync.node", "check.session",
    )

    /**
     * Each index splits into phase = index / 32, which selects one of the 32 phases, and an offset
     * from 0 to 31; offsets 1 to 30 select one of the 30 operations.
     */
    val lines: List<String> = List(LINE_COUNT) { index ->
        val phase = index / 32
        val offset = index % 32
        when {
            // Tested first, so the final line (phase 31, offset 31) replaces that block's closing
            // line.
            index == LINE_COUNT - 1 -> "> HUB LOCARD : ACCÈS OBTENU"
            // e.g. index 32 gives "> 02 / HUB / DÉTECTION".
            offset == 0 -> "> ${(phase + 1).toString().padStart(2, '0')} / ${phases[phase]}"
            // Address is 0xA000 + 13 × index in uppercase hex, e.g. index 1 gives [A00D].
            offset == 31 -> "[${(0xa000 + index * 13).toString(16).uppercase().padStart(4, '0')}] " +
                "bloc.${phase.toString().padStart(2, '0')} ........ OK"
            else -> "[${(0xa000 + index * 13).toString(16).uppercase().padStart(4, '0')}] " +
                "${operations[offset - 1]} 0x${((index * 7919 + 137).toString(16).uppercase().padStart(6, '0'))} OK"
        }
    }

    /**
     * Grows linearly and shows one line at 0 ms, e.g. 57,500 ms gives 513 lines; the full duration
     * yields 1025, which is capped at 1024, and clamping elapsed keeps negative or overlong times
     * in range.
     */
    fun visibleLineCount(elapsedMs: Long): Int =
        (LINE_COUNT.toLong() * elapsedMs.coerceIn(0L, DURATION_MS) / DURATION_MS + 1L)
            .toInt().coerceAtMost(LINE_COUNT)

    fun isComplete(elapsedMs: Long): Boolean = elapsedMs >= DURATION_MS
}
