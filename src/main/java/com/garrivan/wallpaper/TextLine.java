/*
 * Holds the half-open range [start, end) of one wrapped line in a TextBlock's text.
 */
package com.garrivan.wallpaper;

class TextLine {
    final TextBlock owner;
    public int start;
    public int end;

    TextLine(TextBlock owner, int start, int end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
}
