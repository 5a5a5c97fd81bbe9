/*
 * Toggles a favorite from the tweet view: it sends the favorite, flips the icon, starts the
 * service intent built by GarrivanProvider.toProviderIntent with a boolean "fav" extra, and
 * reports tracker setting 60.
 */
package com.elrilor.garrivan.twitter;

import android.content.Intent;
import android.view.View;

import com.elrilor.garrivanSdk.GarrivanProvider;

class FavoriteClickListener implements View.OnClickListener {
    final InterstitialView view;

    FavoriteClickListener(InterstitialView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendFavorite();
        view.updateFavoriteIcon(!view.favorited);
        Intent intent = GarrivanProvider.toProviderIntent(view.messageIntent);
        // The extra takes view.favorited as it stands after the two calls above; its key matches
        // the "fav" extra that TwitterService.onActionWithIntent reads.
        intent.putExtra("fav", view.favorited);
        view.getContext().startService(intent);
        view.getTracker().sendSetting(14, 60);
    }
}
