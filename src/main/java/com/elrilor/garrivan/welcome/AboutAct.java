/*
 * Shows the about screen: fills in the app version from the package manager, turns web addresses
 * in a credit text into links, lets a long press on the image toggle a debug preference through
 * DebugToggleListener, and opens three fixed web pages through ACTION_VIEW button handlers.
 */
package com.elrilor.garrivan.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivan.wallpaper.R;

public class AboutAct extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        TextView versionText = (TextView) findViewById(R.id.text_version);

        // This fallback is shown if the package lookup throws; otherwise a versionName such as 1.2
        // becomes V1.2.
        String versionString = "V0.0";
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionString = "V" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        versionText.setText(versionString);

        TextView creditText = (TextView) findViewById(R.id.credit2);
        // The credit text is rescanned here, so web addresses in it become tappable links.
        Linkify.addLinks(creditText, Linkify.WEB_URLS);

        // Toggle DEBUG via long-click.
        ImageView image = (ImageView) findViewById(R.id.imageView1);
        image.setOnLongClickListener(new DebugToggleListener(this));
    }

    /**
     * Public, void and taking a View, the signature a layout's onClick attribute needs; the page
     * opens in whatever app handles the URL.
     */
    public void onSupport(View target) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://getsatisfaction.com/example-app"));
        startActivity(intent);
    }

    public void onWebSite(View target) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.product-site.example"));
        startActivity(intent);
    }

    public void onTerms(View target) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.product-site.example/terms.html"));
        startActivity(intent);
    }
}
