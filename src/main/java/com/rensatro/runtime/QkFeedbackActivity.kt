/*
 * Shows a feedback page with a form for submitting text, followed by the user's earlier feedback
 * and any replies. onCreate sends a logged-out user to login, then builds a fixed header and a
 * scrolling body. The form fills the body first, in a flat or card layout chosen once from the
 * brand's feedbackStyle. loadRecords then appends the records through a callback. A successful
 * submit calls renderForm, which clears the body, and then loadRecords again, so the list is
 * rebuilt instead of duplicated.
 */
package com.rensatro.runtime

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class QkFeedbackActivity : QkPageActivity() {
    /**
     * Single container for both the form and the records; renderFlat/renderCards clear it and
     * loadRecords only appends to it.
     */
    private lateinit var body: LinearLayout
    /**
     * Reassigned on every renderForm call, so submit always reads the input that is currently on
     * screen.
     */
    private lateinit var input: EditText
    private lateinit var submitButton: TextView
    /**
     * True only while a submitFeedback request is pending; it blocks repeated taps from sending
     * the same content twice.
     */
    private var submitting = false
    /**
     * Set once in onCreate and read by renderForm and loadRecords, so the form and records always
     * use the same layout.
     */
    private var flatStyle = false
    /**
     * Counts loadRecords calls; only the reply to the latest call is shown.
     */
    private var recordsLoad = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before any view exists; finish plus return keeps the lateinit fields from
        // being touched on this path.
        if (!QkRuntime.isLoggedIn()) {
            QkRuntime.showLogin(this)
            finish()
            return
        }
        // Only a feedbackStyle of exactly 2 selects the flat layout; every other value gets the
        // card layout.
        flatStyle = QkRuntime.currentBrand().feedbackStyle == 2
        flatBg = flatStyle
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = pageBackground() }
        root.addView(buildHeader())
        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; clipToPadding = false }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(14), dp(18), dp(30)) }
        scroll.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 makes the scroll view take all the vertical space left below
        // the header.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // renderForm clears the body, so it must run before loadRecords, which only appends
        // records below the form.
        renderForm()
        loadRecords()
    }

    private fun buildHeader(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(this@QkFeedbackActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(10), dp(16), dp(10))
                addView(ImageView(this@QkFeedbackActivity).apply {
                    contentDescription = "返回首页"; setImageResource(R.drawable.ic_back); scaleType = ImageView.ScaleType.CENTER; imageTintList = ColorStateList.valueOf(palette.textPrimary); isClickable = true; isFocusable = true; setOnClickListener { finish() }
                }, LinearLayout.LayoutParams(dp(36), dp(36)))
                addView(text("问题反馈", 18, palette.textPrimary, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(4) })
                // Weighted empty spacer that pushes the optional account block to the right edge.
                addView(View(this@QkFeedbackActivity), LinearLayout.LayoutParams(0, 1, 1f))
                // The account block is added only when currentUser returns a user; otherwise the
                // header ends at the spacer.
                QkRuntime.currentUser()?.let { user ->
                    addView(LinearLayout(this@QkFeedbackActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(LinearLayout(this@QkFeedbackActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_VERTICAL
                            // A blank nickname falls back to the account string. maxLines 1 with
                            // end ellipsis keeps long names inside the 90dp column.
                            addView(text(user.nickname.ifBlank { user.account }, 12, palette.textPrimary, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.RIGHT })
                            addView(text("当前账号", 10, palette.textMuted).apply { gravity = Gravity.RIGHT; setPadding(0, dp(1), 0, 0) })
                        }, LinearLayout.LayoutParams(dp(90), ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) })
                        addView(ImageView(this@QkFeedbackActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setImageResource(R.drawable.ic_brand_fallback)
                            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(dp(1), palette.outline) }
                            clipToOutline = true
                            outlineProvider = ViewOutlineProvider.BACKGROUND
                        }, LinearLayout.LayoutParams(dp(32), dp(32)))
                        // Index 1 is the avatar because the name column was added at index 0;
                        // reordering these children would break this cast.
                        loadAvatar(user.avatar, getChildAt(1) as ImageView)
                    })
                }
            })
            addView(View(this@QkFeedbackActivity).apply { setBackgroundColor(palette.outline) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        }
    }

    /**
     * Both branches clear the body and recreate input and submitButton before anything else is
     * added.
     */
    private fun renderForm() = if (flatStyle) renderFlat() else renderCards()

    private fun renderFlat() {
        body.removeAllViews()
        body.addView(text("反馈内容", 13, palette.textMuted).apply { setPadding(0, dp(4), 0, dp(4)) })
        input = EditText(this).apply {
            hint = "请描述你遇到的问题或建议，至少 10 个字"
            textSize = 14f
            setTextColor(palette.textPrimary)
            setHintTextColor(palette.textMuted)
            minLines = 4
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = QkUiTheme.rounded(palette.surface2, dp(10), palette.outline, dp(1))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // Replaces the border drawable on each focus change, using brandColor while focused
            // and the outline color otherwise; the card layout has no such listener.
            onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                background = QkUiTheme.rounded(palette.surface2, dp(10), if (focused) brandColor else palette.outline, dp(1))
            }
            contentDescription = "反馈内容"
        }
        body.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(106)))
        // The counter counts the raw, untrimmed text. submit checks the trimmed length instead, so
        // the two numbers can differ when there are leading or trailing spaces.
        val counter = text("0 / 500", 12, palette.textMuted)
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, 0)
            addView(text("描述越清楚，处理越快", 12, palette.textMuted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(counter)
        })
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { counter.setText("${s?.length ?: 0} / 500") }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        submitButton = text("提交反馈", 15, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; isClickable = true; isFocusable = true
            background = QkUiTheme.rounded(brandColor, dp(radiusPill))
            setOnClickListener { submit() }
        }
        body.addView(submitButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply { topMargin = dp(18) })
        body.addView(View(this).apply { setBackgroundColor(palette.outline) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(18) })
        // The section title is the last child of the flat form; renderFlatRecords appends its rows
        // right below it.
        body.addView(text("我的反馈", 13, palette.textMuted).apply { setPadding(0, dp(10), 0, dp(4)) })
    }

    private fun renderCards() {
        body.removeAllViews()
        body.addView(text("告诉我们你的使用建议或遇到的问题", 13, palette.textMuted).apply { setPadding(0, dp(12), 0, dp(16)) })
        input = EditText(this).apply {
            hint = "请简要描述问题或建议（至少 10 字）"
            textSize = 15f
            setTextColor(palette.textPrimary)
            setHintTextColor(palette.textMuted)
            minLines = 5
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = QkUiTheme.rounded(palette.surface2, dp(radiusInput), palette.outline, dp(1))
            setPadding(dp(15), dp(14), dp(15), dp(14))
            contentDescription = "反馈内容"
        }
        body.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)))
        submitButton = text("提交反馈", 16, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; isClickable = true; isFocusable = true
            background = GradientDrawable().apply { setColor(brandColor); cornerRadius = dp(radiusButton).toFloat() }
            setOnClickListener { submit() }
        }
        body.addView(submitButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(12) })
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(18), dp(4), dp(9))
            addView(text("反馈记录", 16, palette.textPrimary, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text("服务方回复会显示在这里", 12, palette.textMuted).apply { gravity = Gravity.RIGHT })
        })
    }

    /**
     * Trims whitespace and any trailing slashes from verifyDomain so the joined path has exactly
     * one slash before data. For example, a domain ending in "//" loses both slashes before
     * "/data/pic/0.png" is added.
     */
    private fun feedbackSystemAvatar(name: String): String = "${QkRuntime.currentBrand().verifyDomain.trim().trimEnd('/')}/data/pic/$name"

    /**
     * Flat record list: a centered placeholder when the list is empty; otherwise one row per
     * record with content, time, an optional tinted reply box and a divider.
     */
    private fun renderFlatRecords(feedbacks: List<QkFeedback>) {
        if (feedbacks.isEmpty()) {
            body.addView(text("暂无反馈记录", 13, palette.textMuted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)))
            return
        }
        feedbacks.forEach { feedback ->
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(13), 0, dp(13))
                addView(text(feedback.content, 14, palette.textPrimary))
                addView(text(feedback.time, 12, palette.textMuted).apply { setPadding(0, dp(6), 0, 0) })
                if (feedback.reply.isNotBlank()) {
                    addView(text("官方回复：${feedback.reply}", 13, brandColor).apply {
                        setPadding(dp(11), dp(9), dp(11), dp(9))
                        // The reply box background is color(…, brandColor) with a first argument
                        // of 30 in dark mode and 24 otherwise, drawn with 8dp corners.
                        background = QkUiTheme.rounded(color(if (palette.mode == QkUiThemeMode.DARK) 30 else 24, brandColor), dp(8))
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
                }
                addView(View(this@QkFeedbackActivity).apply { setBackgroundColor(palette.outline) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(13) })
            })
        }
    }

    /**
     * The callback only appends to body and never clears it, so calling this twice without
     * renderForm in between would show every record twice. A reply to an earlier call that a later
     * call has overtaken, such as the first load when a submit reloads, appends nothing.
     */
    private fun loadRecords() = (++recordsLoad).let { load -> QkRuntime.loadFeedback { result ->
        if (load != recordsLoad) return@loadFeedback
        result.onSuccess { feedbacks ->
            if (flatStyle) {
                renderFlatRecords(feedbacks)
                return@onSuccess
            }
            // An empty list gets the card-style placeholder from empty(); the forEach below then
            // adds nothing.
            if (feedbacks.isEmpty()) body.addView(empty())
            feedbacks.forEach { feedback ->
                body.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), dp(14), dp(16), dp(14))
                    background = card()
                    addView(LinearLayout(this@QkFeedbackActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(ImageView(this@QkFeedbackActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setImageResource(R.drawable.ic_brand_fallback)
                            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(dp(1), palette.outline) }
                            clipToOutline = true
                            outlineProvider = ViewOutlineProvider.BACKGROUND
                        }, LinearLayout.LayoutParams(dp(34), dp(34)))
                        // A record with a blank avatar uses the system picture 0.png. Index 0 is
                        // the ImageView added just above.
                        loadAvatar(feedback.avatar.ifBlank { feedbackSystemAvatar("0.png") }, getChildAt(0) as ImageView)
                        addView(LinearLayout(this@QkFeedbackActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(text(feedback.nickname.ifBlank { "我" }, 13, palette.textPrimary, true))
                            addView(text(feedback.time, 11, palette.textMuted).apply { setPadding(0, dp(2), 0, 0) })
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(9) })
                    })
                    // The 43dp left padding equals the 34dp avatar plus the name column's 9dp left
                    // margin, so the content lines up under the nickname.
                    addView(text(feedback.content, 14, palette.textPrimary).apply { setPadding(dp(43), dp(8), 0, 0) })
                    if (feedback.reply.isNotBlank()) {
                        addView(LinearLayout(this@QkFeedbackActivity).apply {
                            gravity = Gravity.TOP
                            // The same 43dp indent aligns the reply block with the content above
                            // it.
                            setPadding(dp(43), dp(10), 0, 0)
                            addView(ImageView(this@QkFeedbackActivity).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                setImageResource(R.drawable.ic_brand_fallback)
                                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(dp(1), palette.outline) }
                                clipToOutline = true
                                outlineProvider = ViewOutlineProvider.BACKGROUND
                            }, LinearLayout.LayoutParams(dp(24), dp(24)))
                            // Replies always show the fixed admin.png picture from the brand
                            // domain, whatever the record holds.
                            loadAvatar(feedbackSystemAvatar("admin.png"), getChildAt(0) as ImageView)
                            addView(text("管理员：${feedback.reply}", 13, brandColor).apply { setPadding(dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        })
                    }
                    // The margin is set on the card itself because this addView passes no
                    // LayoutParams, so the card's own params, including the 9dp gap, are used.
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
                })
            }
        }
        // A failure appends a single red line under the form, using the error's message or a fixed
        // fallback text when the message is null.
        result.onFailure { body.addView(text(it.message ?: "反馈记录读取失败", 14, palette.danger)) }
    } }

    private fun empty() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(18), dp(28), dp(18), dp(28))
        background = card()
        addView(text("暂无反馈记录", 15, palette.textPrimary, true))
        addView(text("提交后会显示在这里。", 13, palette.textMuted).apply { setPadding(0, dp(8), 0, 0) })
    }

    /**
     * Rebuilds the button's background on every call with radiusButton corners. A disabled button
     * is drawn at 0.82 alpha, an enabled one at full opacity.
     */
    private fun showSubmitState(message: String, enabled: Boolean, color: Int = brandColor) {
        submitButton.text = message
        submitButton.isEnabled = enabled
        submitButton.alpha = if (enabled) 1f else 0.82f
        submitButton.background = GradientDrawable().apply { setColor(color); cornerRadius = dp(radiusButton).toFloat() }
    }

    private fun resetSubmitButton(delay: Long = 0) {
        val reset = { showSubmitState("提交反馈", true) }
        // The reset runs on the UI thread through postDelayed and reads the submitButton field
        // when it fires, not when it is posted; it is skipped if a later submit is then pending.
        if (delay > 0) submitButton.postDelayed({ if (!submitting) reset() }, delay) else reset()
    }

    private fun submit() {
        // Taps made while a request is pending are ignored, without any visual change.
        if (submitting) return
        val content = input.text.toString().trim()
        // Validation uses the trimmed text. "   abc   " trims to 3 characters, so the red hint
        // shows, the button stays enabled, it resets after 1800 ms, and submitting remains false.
        if (content.length < 10) { showSubmitState("内容不少于 10 字", true, palette.danger); resetSubmitButton(1800); return }
        submitting = true
        // The input is locked together with the button, so the content cannot change while it is
        // being sent.
        input.isEnabled = false
        showSubmitState("正在提交 · · ·", false)
        QkRuntime.submitFeedback(content) { result ->
            submitting = false
            input.isEnabled = true
            result.onSuccess {
                // The field is cleared first; renderForm then replaces both this input and the
                // button with new views, and loadRecords rebuilds the list beneath the new form.
                input.setText("")
                showSubmitState("反馈提交成功", false, brandColor)
                renderForm()
                loadRecords()
            }
            result.onFailure { error ->
                showSubmitState(error.message?.takeIf { it.isNotBlank() } ?: "提交失败，请重试", true, palette.danger)
                resetSubmitButton(2600)
            }
        }
    }
}
