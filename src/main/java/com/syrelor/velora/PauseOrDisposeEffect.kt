package com.syrelor.velora

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// onPauseOrDispose result for AgendaScreen's resume/pause effect.
internal class PauseOrDisposeEffect(
    @Suppress("unused") private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Must stay a no-op unless the resume side starts work that needs stopping.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
