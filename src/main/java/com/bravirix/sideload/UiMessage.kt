/*
 * Pairs headline and details with a state, defaulting to CHECKING.
 */
package com.bravirix.sideload

internal data class UiMessage(
        val headline: String,
        val details: String,
        val kind: UiKind = UiKind.CHECKING
)
