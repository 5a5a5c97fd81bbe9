/*
 * Callback that receives a width and a height in one call.
 */
package com.elrilor.garrivan.common;

public interface DimensionListener {
    void onSize(int w, int h);
}
