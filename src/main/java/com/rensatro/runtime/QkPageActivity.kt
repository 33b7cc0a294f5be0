/*
 * Supplies the shared base for runtime pages: it builds views in code that take their colors from
 * QkUiTheme.palette() and their radii from QkRuntime.currentBrand(). Both are read again on every
 * property access, so views built after a theme switch pick up the new values. A subclass sets
 * flatBg before building its backgrounds, and then puts its content together from text(), card(),
 * section() and input helpers inside page(). page() adds the header with back and theme-toggle
 * controls. The theme toggle recreates the activity so that every view is rebuilt.
 */
package com.rensatro.runtime

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import kotlin.concurrent.thread

abstract class QkPageActivity : AppCompatActivity() {
    private var closeSocialLoading: (() -> Unit)? = null
    /**
     * Getter rather than stored value, so each call sees the palette that is current after
     * QkRuntime.toggleUiTheme().
     */
    internal val palette get() = QkUiTheme.palette()
    protected val brandColor get() = palette.primary
    protected val secondaryColor get() = palette.secondary
    /**
     * Truncates toward zero; at density 2.75, dp(1) is 2 and dp(56) is 154 pixels.
     */
    protected fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    protected fun color(alpha: Int, source: Int = brandColor): Int = QkUiTheme.soft(source, alpha)
    /**
     * Large fixed value meant to round any normal-height view into full semicircular ends.
     */
    protected val radiusPill = 999
    protected val radiusCard get() = QkRuntime.currentBrand().radiusCard
    protected val radiusButton get() = QkRuntime.currentBrand().radiusButton
    protected val radiusInput get() = QkRuntime.currentBrand().radiusInput
    protected val radiusSm get() = QkRuntime.currentBrand().radiusSm
    /**
     * Font sizes passed to text(), which hands them to TextView.textSize as scaled pixels.
     */
    protected val textXs = 11
    protected val textSm = 12
    protected val textMd = 14
    protected val textLg = 16
    protected val textXl = 20
    /** Uses the flat background color instead of the regular page background. */
    protected var flatBg = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate so the system bars use the palette that is current when the
        // activity is (re)created.
        QkUiTheme.applySystemBars(this, palette)
    }

    protected fun text(value: String, size: Int = 14, color: Int = palette.textPrimary, bold: Boolean = false) =
        TextView(this).apply { text = value; textSize = size.toFloat(); setTextColor(color); if (bold) typeface = Typeface.create(typeface, Typeface.BOLD) }

    /**
     * One pixel wide; only the height matters as a vertical gap in a vertical LinearLayout.
     */
    protected fun space(height: Int) = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(height)) }
    /**
     * A selected card gets the soft primary fill and a 2dp brand-colored stroke; an unselected one
     * gets the surface fill and a 1dp outline.
     */
    protected fun card(selected: Boolean = false) = QkUiTheme.rounded(if (selected) palette.primarySoft else palette.surface, dp(radiusCard), if (selected) brandColor else palette.outline, dp(if (selected) 2 else 1))

    protected fun inputBackground() = QkUiTheme.rounded(palette.surface2, dp(radiusInput), palette.outline, dp(1))

    protected fun loadAvatar(url: String, target: ImageView) {
        // Blank URLs skip the network entirely and leave the ImageView as it is.
        if (url.isBlank()) return
        thread {
            // Any failure (bad URL, 7-second connect or read timeout, I/O error) becomes null, as
            // does data BitmapFactory cannot decode.
            val bitmap = runCatching {
                URL(url).openConnection().apply { connectTimeout = 7000; readTimeout = 7000 }
                    .getInputStream().use(BitmapFactory::decodeStream)
            }.getOrNull()
            // Views may only be touched on the UI thread, so the result is posted back; a null
            // bitmap leaves the current image unchanged.
            runOnUiThread { if (bitmap != null) target.setImageBitmap(bitmap) }
        }
    }

    /**
     * The six colors are spaced evenly from 0 to 1 along the diagonal, so five brand entries keep
     * the brand color solid up to 0.8 and blend into the secondary color only over the last fifth.
     */
    protected fun brandGradient(radius: Float) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(brandColor, brandColor, brandColor, brandColor, brandColor, secondaryColor),
    ).apply { cornerRadius = radius }

    protected fun button(label: String, action: () -> Unit) = text(label, textLg, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // The button's own corner radius comes from the brand settings at build time.
        background = brandGradient(dp(radiusButton).toFloat())
        setOnClickListener { action() }
    }

    protected fun outlineButton(label: String, action: () -> Unit) = text(label, textLg, brandColor, true).apply {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // Same shape and size rules as button(), but a flat outlined surface with brand-colored
        // text for a secondary action.
        background = QkUiTheme.rounded(palette.surface2, dp(radiusButton), palette.outline, dp(1))
        setOnClickListener { action() }
    }

    protected fun page(title: String, subtitle: String = "", body: LinearLayout): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = pageBackground()
            // The header's back control simply closes this activity.
            addView(compactHeader(title) { finish() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
            addView(ScrollView(this@QkPageActivity).apply {
                clipToPadding = false
                isFillViewport = true
                setPadding(0, dp(4), 0, 0)
                // The header has a fixed height of 56dp, and the scroll area takes zero height
                // plus weight 1, so it fills what remains. isFillViewport lets a short body
                // stretch to that height.
                addView(body)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }

    protected fun compactHeader(title: String, onBack: () -> Unit): View =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
            background = GradientDrawable().apply {
                setColor(palette.surface)
            }
            addView(ImageView(this@QkPageActivity).apply {
                contentDescription = "返回"
                setImageResource(R.drawable.ic_back)
                scaleType = ImageView.ScaleType.CENTER
                imageTintList = ColorStateList.valueOf(palette.textPrimary)
                isClickable = true
                isFocusable = true
                background = QkUiTheme.rounded(palette.surface2, dp(18), palette.outline, dp(1))
                setOnClickListener { onBack() }
            }, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(ImageView(this@QkPageActivity).apply {
                contentDescription = "应用图标"
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.qk_host_brand)
            }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { leftMargin = dp(10) })
            addView(headerTitle(title), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8); rightMargin = dp(8) })
            addView(ImageView(this@QkPageActivity).apply {
                contentDescription = "切换主题"
                // The icon shows the mode the tap will switch to: a sun while dark, a moon
                // otherwise.
                setImageResource(if (palette.mode == QkUiThemeMode.DARK) R.drawable.ic_sun else R.drawable.ic_moon)
                scaleType = ImageView.ScaleType.CENTER
                imageTintList = ColorStateList.valueOf(palette.textPrimary)
                isClickable = true
                isFocusable = true
                background = QkUiTheme.rounded(palette.surface2, dp(18), palette.outline, dp(1))
                // The toggle changes the global theme and then recreates the activity; the views
                // already built keep their old colors until that rebuild.
                setOnClickListener { QkRuntime.toggleUiTheme(); this@QkPageActivity.recreate() }
            }, LinearLayout.LayoutParams(dp(36), dp(36)))
        }

    protected fun refreshButton(onRefresh: () -> Unit) = ImageView(this).apply {
        contentDescription = "刷新"
        setImageResource(R.drawable.ic_refresh)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(8), dp(8), dp(8), dp(8))
        imageTintList = ColorStateList.valueOf(palette.textSecondary)
        isClickable = true
        isFocusable = true
        setOnClickListener { onRefresh() }
    }

    private fun headerTitle(title: String) = text(title, 13, palette.textPrimary, true).apply {
        // If the brand lookup throws or the product name is blank, the header shows the page title
        // alone.
        val brand = runCatching { QkRuntime.currentBrand().productName.trim() }.getOrDefault("")
        val fullTitle = if (brand.isBlank()) title else "$brand / $title"
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (brand.isNotBlank()) {
            // Example: brand "Qk" and title "Tools" give "Qk / Tools"; characters 0–2 are bold,
            // 2–5 (" / ") use the muted color, and 5–10 are styled normal. The ends are clamped to
            // the text length.
            val prefix = brand.length
            text = SpannableString(fullTitle).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, prefix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(palette.textMuted), prefix, (prefix + 3).coerceAtMost(fullTitle.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.NORMAL), (prefix + 3).coerceAtMost(fullTitle.length), fullTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    protected fun pageBackground() = LayerDrawable(buildList {
        // The base fill is the bottom layer; any glows are added after it, so they are drawn on
        // top.
        add(GradientDrawable().apply { setColor(if (flatBg) palette.flatBackground else palette.background) })
        // 仅当使用纯色背景且品牌指定了纯色时，只用该色，不叠加光晕。
        if (!flatBg || QkRuntime.currentBrand().flatBackgroundHex.trim().isEmpty()) {
            val dark = palette.mode == QkUiThemeMode.DARK
            // One glow sits near the top-left in the brand color and the other lower right in the
            // secondary color; dark mode uses stronger alpha values (36 and 30 rather than 26 and
            // 22).
            add(pageBackgroundGlow(0.04f, 0.10f, brandColor, if (dark) 36 else 26, 300))
            add(pageBackgroundGlow(0.96f, 0.78f, secondaryColor, if (dark) 30 else 22, 260))
        }
    }.toTypedArray())

    private fun pageBackgroundGlow(centerX: Float, centerY: Float, color: Int, alpha: Int, radius: Int) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = dp(radius).toFloat()
            // The center is given as a fraction of the drawable's bounds, and the radius in dp.
            setGradientCenter(centerX, centerY)
            // The glow fades from the tinted color at the center to its zero-alpha version, then
            // to fully transparent at the edge.
            colors = intArrayOf(this@QkPageActivity.color(alpha, color), this@QkPageActivity.color(0, color), Color.TRANSPARENT)
        }

    protected fun loginBackground() = LayerDrawable(buildList {
        add(GradientDrawable().apply { setColor(if (flatBg) palette.flatBackground else palette.background) })
        // 仅当使用纯色背景且品牌指定了纯色时，只用该色，不叠加光晕。
        if (!flatBg || QkRuntime.currentBrand().flatBackgroundHex.trim().isEmpty()) {
            val dark = palette.mode == QkUiThemeMode.DARK
            // Same layering rule as pageBackground(), but with glows pushed further into the
            // corners, a stronger brand glow, a weaker secondary glow and smaller radii.
            add(loginBackgroundGlow(0.02f, 0.08f, brandColor, if (dark) 42 else 28, 250))
            add(loginBackgroundGlow(0.98f, 0.86f, secondaryColor, if (dark) 24 else 17, 230))
        }
    }.toTypedArray())

    private fun loginBackgroundGlow(centerX: Float, centerY: Float, color: Int, alpha: Int, radius: Int) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = dp(radius).toFloat()
            setGradientCenter(centerX, centerY)
            colors = intArrayOf(this@QkPageActivity.color(alpha, color), this@QkPageActivity.color(0, color), Color.TRANSPARENT)
        }

    protected fun section(title: String, description: String = "") = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(4), dp(18), dp(4), dp(9))
        addView(text(title, 16, palette.textPrimary, true))
        // The description line is added only when it has non-whitespace text; otherwise the
        // section is just the bold title.
        if (description.isNotBlank()) addView(text(description, 12, palette.textMuted).apply { setPadding(0, dp(4), 0, 0) })
    }

    protected fun labeledInput(label: String, password: Boolean = false): EditText = EditText(this).apply {
        hint = "请输入你的$label"
        textSize = 15f
        setTextColor(palette.textPrimary)
        setHintTextColor(palette.textMuted)
        // Combining the text class with the password variation makes the field mask its
        // characters; every other field is plain single-line text.
        inputType = InputType.TYPE_CLASS_TEXT or if (password) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_TEXT_VARIATION_NORMAL
        }
        background = inputBackground()
        // Only horizontal padding is set; the height comes from the caller, as in inputBlock().
        setPadding(dp(18), 0, dp(18), 0)
        contentDescription = label
    }

    protected fun inputBlock(label: String, input: EditText) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(label, 13, palette.textSecondary, true).apply { setPadding(dp(4), 0, 0, dp(7)) })
        // The field fills the block's width at a fixed height of 54dp.
        addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)))
    }

    protected fun socialIconButton(
        iconRes: Int,
        backgroundRes: Int,
        contentPadding: Int,
        description: String,
        action: () -> Unit,
    ) = ImageView(this).apply {
        contentDescription = description
        setImageResource(iconRes)
        setBackgroundResource(backgroundRes)
        // The same dp padding on all four sides shrinks the icon inside its background resource.
        setPadding(dp(contentPadding), dp(contentPadding), dp(contentPadding), dp(contentPadding))
        scaleType = ImageView.ScaleType.FIT_CENTER
        isClickable = true
        isFocusable = true
        setOnClickListener { action() }
    }

    protected fun showMessage(message: String) {
        // All user messages go through QkRuntime.showToast, which receives this activity.
        QkRuntime.showToast(this, message)
    }

}
