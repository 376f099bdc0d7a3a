package com.alrira.alrira.activities

// Left mouse clicks need no extra handling
internal object IgnoreMouseLeftClick : (Float, Float) -> Unit {
    /**
     * Intentionally empty, so left clicks get no extra handling here.
     */
    override fun invoke(x: Float, y: Float) {
    }
}
