/*
 * Keeps the crop rectangle inside the fitted image after a width change. Each edge is checked in
 * turn, and any overflow is panned away and the crop remapped before the next check.
 */
package com.elrilor.garrivan.settings;

import com.elrilor.garrivan.common.FloatListener;

/**
 * After each image width change, pans the image so the crop rectangle stays inside the fitted
 * image rectangle.
 */
class CropBoundsCorrector implements FloatListener {

    final PictureCropView cropView;

    CropBoundsCorrector(PictureCropView view) {
        cropView = view;
    }

    @Override
    public void onValue(float newImageWidth) {
        cropView.setImageWidth(newImageWidth);
        // Remapping after the width change lets the edge checks see current crop coordinates.
        cropView.mapImageCropToScreen();
        
        float delta;
        
        //check for illegal values
        if (cropView.cropRect.right > cropView.fitRect.right) {
            // The overflow goes to panImage unchanged. For example, a crop right of 520 against a
            // fit right of 500 gives 20.
            delta = cropView.cropRect.right - cropView.fitRect.right;
            cropView.panImage(delta, 0f);
            cropView.mapImageCropToScreen();
        }
        // Left and top deltas come out negative: a crop left of 40 against a fit left of 50 gives
        // -10. Right is checked before left, so if both overflow, the left correction is applied
        // last.
        if (cropView.cropRect.left < cropView.fitRect.left) {
            delta = cropView.cropRect.left - cropView.fitRect.left;
            cropView.panImage(delta, 0f);
            cropView.mapImageCropToScreen();
        }
        if (cropView.cropRect.bottom > cropView.fitRect.bottom) {
            delta = cropView.cropRect.bottom - cropView.fitRect.bottom;
            cropView.panImage(0f, delta);
            cropView.mapImageCropToScreen();
        }
        if (cropView.cropRect.top < cropView.fitRect.top) {
            delta = cropView.cropRect.top - cropView.fitRect.top;
            cropView.panImage(0f, delta);
            cropView.mapImageCropToScreen();
        }
        cropView.updateDisplayRect();
        cropView.updateOutlines();
    }
}
