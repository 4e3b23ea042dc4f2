/*
 * The three outcomes of evaluating a natural end of playback.
 */
package com.melnemex.app.engine

/**
 * Resultado da avaliação de fim natural.
 */
enum class NaturalEndResult {
    REJECTED,

    ACCEPTED_ADVANCE,

    ACCEPTED_TERMINAL,
}
