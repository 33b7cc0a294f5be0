/*
 * Draws two concentric rings that grow from an inner to an outer radius while fading, driven by an
 * endlessly looping 2.4-second animator that starts on construction and is cancelled on detach.
 */
package com.rensatro.runtime

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

// Logo 波纹:双环从内圈向外扩散淡出
internal class QkLogoPulseView(context: Context) : View(context) {
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var phase = 0f
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2400L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    init { animator.start() }

    override fun onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val maxR = minOf(width, height) / 2f
        // Rings travel between 72% and 96% of half the smaller side, so with a 100 px square they
        // move from radius 36 to 48.
        val innerR = maxR * 0.72f
        val outerR = maxR * 0.96f
        ringPaint.strokeWidth = resources.displayMetrics.density * 1.4f
        for (i in 0 until 2) {
            // The second ring runs half a cycle behind the first; at phase 0.7 the rings sit at t
            // 0.7 and 0.2.
            val t = (phase + i * 0.5f) % 1f
            // Alpha falls linearly from 120 at the inner radius to 0 at the outer one.
            val alpha = ((1f - t) * 120).toInt()
            ringPaint.color = Color.argb(alpha, 255, 255, 255)
            canvas.drawCircle(cx, cy, innerR + (outerR - innerR) * t, ringPaint)
        }
    }
}
