package com.alrira.alrira.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.alrira.alrira.R
import com.alrira.alrira.utilities.LauncherUtils
import kotlin.random.Random

/**
 * The launcher's background: a few dots drifting slowly and wrapping round the edges. It only
 * animates between resume() and pause(), so a hidden screen draws no frames.
 */
class ParticleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val count = 24
    // Positions are fractions of the view size, so a rotation keeps the dots spread out.
    private val xs = FloatArray(count) { Random.nextFloat() }
    private val ys = FloatArray(count) { Random.nextFloat() }
    private val dxs = FloatArray(count) { (Random.nextFloat() - 0.5f) * 0.001f }
    private val dys = FloatArray(count) { (Random.nextFloat() - 0.5f) * 0.001f }
    private val radii = FloatArray(count) { (1f + Random.nextFloat() * 2f) * resources.displayMetrics.density }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var running = false

    init {
        // The dots take the theme's primary color, faint so the list stays readable over them.
        paint.color = LauncherUtils.getColorFromTheme(context, R.attr.primaryColor)
        paint.alpha = 60
    }

    fun pause() {
        running = false
    }

    fun resume() {
        running = true
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (i in 0 until count) canvas.drawCircle(xs[i] * width, ys[i] * height, radii[i], paint)

        if (!running) return

        for (i in 0 until count) {
            // Adding 1 before the remainder keeps a dot leaving one edge coming back at the other.
            xs[i] = (xs[i] + dxs[i] + 1f) % 1f
            ys[i] = (ys[i] + dys[i] + 1f) % 1f
        }

        // Each frame asks for the next one until pause() clears the flag.
        postInvalidateOnAnimation()
    }
}
