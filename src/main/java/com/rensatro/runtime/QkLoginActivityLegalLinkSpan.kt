/*
 * A clickable text span that opens a web page titled by title, resolving the URL only at click
 * time, and draws in the palette's secondary text color without underline.
 */
package com.rensatro.runtime

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

internal class QkLoginActivityLegalLinkSpan(
    private val activity: QkLoginActivity,
    private val resolveUrl: () -> String,
    private val title: String,
): ClickableSpan() {
    override fun onClick(widget: View) {
        QkRuntime.openWebPage(activity, resolveUrl(), title)
    }

    override fun updateDrawState(drawState: TextPaint) {
        drawState.color = activity.palette.textSecondary
        drawState.isUnderlineText = false
    }
}
