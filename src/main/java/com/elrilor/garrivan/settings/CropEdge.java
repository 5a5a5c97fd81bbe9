/*
 * Enumerates the crop rectangle's four edges, plus none and fullRect.
 */
package com.elrilor.garrivan.settings;

enum CropEdge {

    none,
    left,
    right,
    top,
    bottom,
    fullRect
}
