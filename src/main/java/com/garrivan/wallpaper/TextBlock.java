/*
 * Wraps a string into lines that fit a pixel width and draws them on a Canvas, with an optional
 * prefix on the first line and an am/pm icon in place of a marked range. measureLayout must run
 * first: wrapText and findBreak split text into TextLine ranges and set truncated, and bounds gets
 * its size. drawLayout then moves bounds and paints the stored lines, so changed text needs a new
 * measure before drawing.
 */
package com.garrivan.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import java.util.ArrayList;

public class TextBlock {
    private String prefix;
    private String text;
    private ArrayList<TextLine> lines;
    private Bitmap timeIcon;
    private int timeIconMargin;
    private Rect bounds = new Rect();
    /**
     * Start and end index of the am/pm marker in text; -1 means none, and since line starts are
     * never negative the icon is then skipped.
     */
    private int[] timeRange = new int[2];
    private int maxLines;
    /**
     * Set when the last allowed line stops before the end of text, so "..." is added after it.
     */
    private boolean truncated;
    private int measuredWidth;

    public TextBlock() {
        setText(null);
        timeRange[0] = -1;
        timeRange[1] = -1;
    }
    
    public TextBlock(String text) {
        setText(text);
        timeRange[0] = -1;
        timeRange[1] = -1;
    }

    /**
     * Sets line.end and returns how many characters to advance, which includes a skipped newline.
     * The span grows one character at a time; on reaching pixelWidth it breaks after the last
     * space or non-letter-digit (one at offset 0 is ignored), else before the overflowing
     * character. Example: "ab cd" with room for three characters gives the line "ab " and returns
     * 3. A return of 0 means nothing fits or no text is left.
     */
    private int findBreak(int pixelWidth, TextLine line, String text, int textEndIndex, Paint paint) {
        int lastBreakPos = 0;
        int loc;
        for (loc = 0; line.start + loc < textEndIndex; loc++) {
            int textWidth = (int)paint.measureText(text, line.start, line.start + loc + 1);
            if (textWidth >= pixelWidth) {
                loc -= 1;
                if (lastBreakPos > 0) {
                    line.end = line.start + lastBreakPos + 1;
                    loc = lastBreakPos + 1;
                } else {
                    line.end = line.start + loc + 1;
                    loc += 1;
                }
                return loc;
            }
            // The newline is measured by the width test above, left out of the line, but counted
            // in the advance.
            char ch = text.charAt(line.start + loc);
            if (ch == '\n') {
                line.end = line.start + loc;
                loc += 1;
                return loc;
            }

            if (Character.isSpace(ch) || !Character.isJavaLetterOrDigit(ch)) {
                lastBreakPos = loc;
            }
        }
        line.end = line.start + loc;
        return loc;
    }

    private int drawSpan(Canvas canvas, int start, int end, int left, int top, Paint paint) {
        String str = text.substring(start, end);
        canvas.drawText(str, left, top, paint);
        left += (int)paint.measureText(str);
        return left;
    }

    /**
     * Returns lineHeight times linesToDraw, whatever the clip hides.
     */
    private int drawLines(Canvas canvas, Paint prefixPaint, Paint paint, int linesToDraw) {
        int lineHeight = (int)paint.getFontSpacing();
        int left = bounds.left;
        canvas.save();
        canvas.clipRect(bounds);
        if (!TextUtils.isEmpty(prefix)) {
            canvas.drawText(prefix, left, bounds.top - prefixPaint.ascent(), prefixPaint);
            left += (int)prefixPaint.measureText(prefix) + 5;
        }
        int top = bounds.top - (int)paint.ascent();
        for (int i=0; i < linesToDraw; i++) {
            TextLine line = lines.get(i);
            if (truncated && i+1 == linesToDraw) {
                int width = drawLine(canvas, line, left, top, paint);
                canvas.drawText("...", width, top, paint);
            } else {
                drawLine(canvas, line, left, top, paint);
            }
            if (i == 0) {
                left = bounds.left;
            }
            top += lineHeight;
        }
        canvas.restore();
        return lineHeight*linesToDraw;
    }

    /**
     * Returns the x after the line. When the line holds the marker start, the text in
     * [timeRange[0], timeRange[1]) is replaced by the icon with its bottom on the baseline, and
     * text after timeRange[1], if on the line, follows the icon and a second margin.
     */
    private int drawLine(Canvas canvas, TextLine line, int left, int top, Paint paint) {
        if (line.start <= timeRange[0] && line.end >= timeRange[0]) {
            left = drawSpan(canvas, line.start, timeRange[0], left, top, paint);
            left += timeIconMargin;
            canvas.drawBitmap(timeIcon, left, top - timeIcon.getHeight(), null);
            if (line.end > timeRange[1]) {
                left += timeIcon.getWidth() + timeIconMargin;
                left = drawSpan(canvas, timeRange[1], line.end, left, top, paint);
            }
        } else {
            left = drawSpan(canvas, line.start, line.end, left, top, paint);
        }
        return left;
    }

    /**
     * Icon width added when measuring a line that holds the marker start, else zero.
     */
    private int timeWidth(TextLine line) {
        if (line.start <= timeRange[0] && line.end >= timeRange[0]) {
            return timeIcon.getWidth() + timeIconMargin;
        }
        return 0;
    }

    /**
     * Rebuilds lines, at most lineLimit of them, and stops when findBreak returns 0, so empty text
     * gives none. The trimmed prefix is stored back, and its margin narrows the first line only.
     */
    private void wrapText(Paint prefixPaint, Paint paint, int boundsWidth, int lineLimit) {
        lines = new ArrayList<TextLine>();
        int limit = text.length();
        int lineStart = 0;
        int prefixMargin = 0;
        if (!TextUtils.isEmpty(prefix)) {
            prefix = prefix.trim();
            prefixMargin += (int)prefixPaint.measureText(prefix) + 5;
        }
        int ellipsisWidth = 0;
        truncated = false;
        while (lines.size() < lineLimit) {
            TextLine line = new TextLine(this, lineStart, 0);
            int loc = findBreak(boundsWidth - (prefixMargin + ellipsisWidth), line, text, limit, paint);
            if (loc == 0) {
                break;
            }
            // the last allowed line does not reach the end: re-break it leaving room for "..."
            if (lines.size() + 1 == lineLimit && line.end != limit) {
                ellipsisWidth = (int)paint.measureText("...");
                loc = findBreak(boundsWidth - (prefixMargin + ellipsisWidth), line, text, limit, paint);
                truncated = true;
            }
            lines.add(line);
            prefixMargin = 0;
            lineStart += loc;
        }
    }

    public int drawText(Canvas canvas, Paint paint, int left, int top) {
        return drawLayout(canvas, paint, paint, left, top);
    }
    /**
     * With no lines, as before any measure, it draws nothing and returns one font spacing.
     */
    public int drawLayout(Canvas canvas, Paint prefixPaint, Paint paint, int left, int top) {
        bounds.offsetTo(left, top);
        if (lines == null || lines.size() == 0) {
            return (int)paint.getFontSpacing();
        }
        int visibleCount = Math.min(lines.size(), maxLines);
        return drawLines(canvas, prefixPaint, paint, visibleCount);

    }

    /**
     * Reads lines for non-empty text, so measureLayout must have run first.
     */
    public int measureHeight(Paint paint) {
        if (!isEmpty()){
            int visibleCount = Math.min(lines.size(), maxLines);
            return visibleCount * (int)paint.getFontSpacing();
        } else {
            return 0;
        }
    }
    
    public int measureAt(Paint paint, int maxWidth, int maxLines) {
        return measureLayout(paint, paint, maxWidth, maxLines);
    }

    /**
     * Returns the height in pixels, at least one line's spacing even for empty text.
     */
    public int measureLayout(Paint prefixPaint, Paint paint, int maxWidth, int maxLines) {
        this.maxLines = maxLines;
        wrapText(prefixPaint, paint, maxWidth, maxLines);
        int lineCount = Math.max(1, lines.size()); 
        int heightMeasured = (int)(lineCount * paint.getFontSpacing());
        // ascent is negative: two lines at spacing 20 and ascent -15 give height 40 but bounds 55
        // high, leaving room above the first baseline.
        bounds.set(0, 0, maxWidth, heightMeasured - (int)paint.ascent());
        this.measuredWidth = 0;
        int end = lines.size();
        // measuredWidth is the widest line plus any icon width, with "..." on a truncated last
        // line; the prefix is not counted.
        for (int i = 0; i < end; i++) {
            TextLine line = lines.get(i);
            if (truncated && i+1 == maxLines) {
                String str = text.substring(line.start, line.end) + "...";
                measuredWidth = Math.max(measuredWidth, (int)paint.measureText(str) + timeWidth(line));
            } else {
                measuredWidth = Math.max(measuredWidth, (int)paint.measureText(text, line.start, line.end) + timeWidth(line));
            }
        }
        return heightMeasured;
    }
    /**
     * Formats template with timeRange, then reads timeRange as the marker range: "am" in any case
     * picks ic_am, anything else ic_pm. With timeRange[0] at -1 afterward, no icon or margin is
     * loaded.
     */
    public void setTimeText(Context context, String template) {
        setText(GarrivanUtils.formatTimeTemplate(context, template, timeRange));
        if (timeRange[0] != -1) {
            if ("am".equalsIgnoreCase(text.substring(timeRange[0], timeRange[1]))) {
                timeIcon = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_am)).getBitmap();
            } else {
                timeIcon = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_pm)).getBitmap();
            }
            timeIconMargin = context.getResources().getDimensionPixelSize(R.dimen.time_left_margin);
        }
    }
    /**
     * Null becomes the empty string, so text is never null; lines stay unchanged until the next
     * measure.
     */
    public void setText(String text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
    }
    public boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }
    public int getMeasuredWidth() {
        return measuredWidth;
    }
    @Override
    public String toString() {
        return text;
    }
}
