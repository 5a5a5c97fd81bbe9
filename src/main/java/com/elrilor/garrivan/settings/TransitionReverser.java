package com.elrilor.garrivan.settings;

/**
 * Runnable wrapper so reversing the OK button's transition can be scheduled rather than run
 * inline.
 */
class TransitionReverser implements Runnable {

    final PictureCropView cropView;

    TransitionReverser(PictureCropView view) {
        cropView = view;
    }

    @Override
public void run() {
        // The duration is 300 ms.
        cropView.okButtonDrawable.reverseTransition(300);
    }
}
