package com.garrivan.wallpaper;

/**
 * Attribute resource id sets.
 */
public final class AttrIds {
    public static final int[] paddingAttrs = {2130771970, 2130771971, 2130771972, 2130771973};

    public static final int[] attrSetB = {2130771968, 2130771969};
}
