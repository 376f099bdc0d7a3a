package com.alrira.alrira.activities

// Right mouse clicks need no extra handling
internal object IgnoreMouseRightClick : (Float, Float) -> Unit {
    /**
     * Intentionally empty, so right clicks get no extra handling here.
     */
    override fun invoke(x: Float, y: Float) {
    }
}
