/*
 * Extends Bubble with two extra strings, passing title and nextPick to Bubble's constructor.
 */
package com.garrivan.wallpaper;

class NamedEntry extends Bubble {
    String title2;
    String detail;

    NamedEntry(String title, String detail, long nextPick, String text) {
        super(title, nextPick);
        title2 = detail;
        this.detail = text;
    }
}
