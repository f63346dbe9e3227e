// Stand-in for the ellipsis padding helpers of Compose's text layout (ui-text keeps them
// internal): how far an ellipsized line sits outside the layout's width.
package ui.text

import android.graphics.Paint
import android.text.Layout
import kotlin.math.abs

internal object EllipsisPadding {
    private const val ELLIPSIS = "\u2026"

    /** Shift that brings a left-to-right ellipsized line that starts left of 0 back inside. */
    fun startPadding(layout: Layout, line: Int, paint: Paint): Float {
        val lineLeft = layout.getLineLeft(line)
        if (layout.getEllipsisCount(line) <= 0 || layout.getParagraphDirection(line) != Layout.DIR_LEFT_TO_RIGHT || lineLeft >= 0) return 0f
        val ellipsisEnd = layout.getPrimaryHorizontal(layout.getLineStart(line) + layout.getEllipsisStart(line)) + paint.measureText(ELLIPSIS)
        return abs(lineLeft) + freeSpace(layout, line, ellipsisEnd - lineLeft)
    }

    /** Shift (negative) that brings a right-to-left ellipsized line that ends past the width back inside. */
    fun endPadding(layout: Layout, line: Int, paint: Paint): Float {
        val lineRight = layout.getLineRight(line)
        if (layout.getEllipsisCount(line) <= 0 || layout.getParagraphDirection(line) != Layout.DIR_RIGHT_TO_LEFT || lineRight <= layout.width) return 0f
        val ellipsisStart = layout.getPrimaryHorizontal(layout.getLineStart(line) + layout.getEllipsisStart(line)) - paint.measureText(ELLIPSIS)
        return layout.width - lineRight - freeSpace(layout, line, lineRight - ellipsisStart)
    }

    /** Room the visible part of the line leaves, halved for centred text. */
    private fun freeSpace(layout: Layout, line: Int, visibleWidth: Float): Float {
        val free = layout.width - visibleWidth
        return if (layout.getParagraphAlignment(line) == Layout.Alignment.ALIGN_CENTER) free / 2f else free
    }
}
