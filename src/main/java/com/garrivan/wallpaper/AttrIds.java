/*
 * Holds arrays of attribute resource ids, the padding set ordered left, top, right, bottom.
 */
package com.garrivan.wallpaper;

/**
 * Attribute resource id sets.
 */
public final class AttrIds {
    public static final int[] paddingAttrs = {R.attr.paddingLeft, R.attr.paddingTop, R.attr.paddingRight, R.attr.paddingBottom};

    public static final int[] attrSetB = {R.attr.attrSetB0, R.attr.attrSetB1};
}
