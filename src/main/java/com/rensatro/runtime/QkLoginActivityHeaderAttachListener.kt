/*
 * Cancels the given animator when the watched view is detached from its window; attaching does
 * nothing.
 */
package com.rensatro.runtime

import android.animation.ObjectAnimator
import android.view.View

class QkLoginActivityHeaderAttachListener(private val breathe: ObjectAnimator): View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View) { breathe.cancel() }
    override fun onViewAttachedToWindow(v: View) {}
}
