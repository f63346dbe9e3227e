/*
 * Takes no margin and draws nothing itself. When drawn for an ellipsized last line, it translates
 * the canvas horizontally by the sum of EllipsisPadding's start and end paddings for that line.
 */
package ui.text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

// A [LeadingMarginSpan] that shifts an ellipsized last line by its ellipsis padding.
class EllipsisTrailingSpan : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = 0

    override fun drawLeadingMargin(
        c: Canvas?,
        paint: Paint?,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?,
    ) {
        if (layout == null || paint == null) return
        val line = layout.getLineForOffset(start)
        if (line != layout.lineCount - 1) return // only the last line
        val ellipsisCount = layout.getEllipsisCount(line)
        // A zero or negative ellipsis count means the line was not shortened, so the canvas is
        // left untouched.
        if (ellipsisCount <= 0) return
        val startPadding = EllipsisPadding.startPadding(layout, line, paint)
        val shift = EllipsisPadding.endPadding(layout, line, paint) + startPadding
        if (shift == 0.0f) return
        c!!.translate(shift, 0.0f)
    }
}
