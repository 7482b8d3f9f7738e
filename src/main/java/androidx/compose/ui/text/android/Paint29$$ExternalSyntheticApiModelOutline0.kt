/*
 * Wraps single platform constructor calls and nullable casts in static methods, so each returns
 * the new object or cast value as is. No state is held, so the calls may come in any order.
 * Overloads of m are told apart by parameter types. The casts that take Any? carry suffixed names,
 * because three methods with the same parameter list can't differ by return type alone.
 */
package androidx.compose.ui.text.android

import android.content.res.AssetManager
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.fonts.FontVariationAxis
import android.graphics.text.LineBreakConfig
import android.text.BoringLayout
import android.text.GraphemeClusterSegmentFinder
import android.text.Layout
import android.text.SegmentFinder
import android.text.TextPaint
import android.text.TextUtils
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureTarget
import android.view.View
import android.view.translation.ViewTranslationCallback
import java.io.File

// Outlined constructors and casts of newer platform APIs, kept apart so callers load on older API levels.
object `Paint29$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(assetManager: AssetManager, path: String): Typeface.Builder {
        return Typeface.Builder(assetManager, path)
    }

    @JvmStatic
    fun m(file: File): Typeface.Builder {
        return Typeface.Builder(file)
    }

    @JvmStatic
    fun m(axisTag: String, value: Float): FontVariationAxis {
        return FontVariationAxis(axisTag, value)
    }

    @JvmStatic
    fun m(): LineBreakConfig.Builder {
        return LineBreakConfig.Builder()
    }

    /**
     * The eleven arguments pass through in the same order to the BoringLayout constructor.
     * ellipsize may be null, and metrics must already be measured for text.
     */
    @JvmStatic
    fun m(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        alignment: Layout.Alignment,
        spacingMult: Float,
        spacingAdd: Float,
        metrics: BoringLayout.Metrics,
        includePad: Boolean,
        ellipsize: TextUtils.TruncateAt?,
        ellipsizedWidth: Int,
        useFallbackLineSpacing: Boolean
    ): BoringLayout {
        return BoringLayout(text, paint, width, alignment, spacingMult, spacingAdd, metrics, includePad, ellipsize, ellipsizedWidth, useFallbackLineSpacing)
    }

    @JvmStatic
    fun m(text: CharSequence, paint: TextPaint): GraphemeClusterSegmentFinder {
        return GraphemeClusterSegmentFinder(text, paint)
    }

    /**
     * A null obj yields null. A non-null object of another type throws ClassCastException rather
     * than returning null.
     */
    @JvmStatic
    fun m(obj: Any?): SegmentFinder? {
        return obj as SegmentFinder?
    }

    /**
     * Suffixed because m(Any?) already exists, and Kotlin can't overload on return type.
     */
    @JvmStatic
    fun m_2(obj: Any?): ScrollCaptureCallback? {
        return obj as ScrollCaptureCallback?
    }

    @JvmStatic
    fun m(view: View, rect: Rect, point: Point, scrollCaptureCallback: ScrollCaptureCallback): ScrollCaptureTarget {
        return ScrollCaptureTarget(view, rect, point, scrollCaptureCallback)
    }

    /**
     * Same cast rule as m(Any?): null passes through, while a mismatched type throws.
     */
    @JvmStatic
    fun m_3(obj: Any?): ViewTranslationCallback? {
        return obj as ViewTranslationCallback?
    }

    @JvmStatic
    fun m_4() {
    }

    @JvmStatic
    fun `m$1`() {
    }
}
