/*
 * Binds three buttons in the dialog's view: Gallery is handled by this preference's own onClick,
 * while Previous and Reset go to listeners that are handed this dialog. The Gallery click starts
 * the system picker and closes the dialog.
 */
package com.elrilor.garrivan.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.provider.MediaStore;
import android.view.View;

import com.garrivan.wallpaper.R;

/**
 * Offers the background sources: a Gallery picture (its result, request code 1, reaches
 * PrefSettings.onActivityResult), the previous system wallpaper, or the default background.
 */
class BackgroundPickerDialog extends DialogPreference implements View.OnClickListener {

    /**
     * No attribute set is passed, so nothing is read from XML attributes.
     */
    BackgroundPickerDialog(Context context) {
        super(context, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        view.findViewById(R.id.gallery).setOnClickListener(this);
        view.findViewById(R.id.previous).setOnClickListener(new SaveWallpaperClickListener(this));
        view.findViewById(R.id.reset).setOnClickListener(new ResetBackgroundClickListener(this));
    }

    @Override
    public void onClick(View v) {
        Dialog d = getDialog();
        // A click that arrives after the dialog is gone does nothing.
        if (d != null) {
            // The preference's context must be an Activity, or the cast throws.
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            ((Activity) getContext()).startActivityForResult(pick, 1);
            d.cancel();
        }
    }
}
