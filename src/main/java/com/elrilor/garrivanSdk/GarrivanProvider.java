package com.elrilor.garrivanSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

/**
 * Class used to connect logic to the wallpaper.
 */
public class GarrivanProvider {

    private static float density = 0.0f;
    MessageSender sender;
    BroadcastReceiver receiver = new ProviderReceiver(this);
    String className;
    String packageName;
    String broadcastAction;
    /**
     * Constructor for provider logic that sends messages to the wallpaper.
     * @param context = provider context use to register the BroadcastReceiver.
     */
    GarrivanProvider(Context context) {
        if (context == null)
            throw new InvalidParameterException("Context required for " +
                    "GarrivanProvider constructor");
        className = context.getClass().getName();
        packageName = context.getPackageName();
        broadcastAction = "garrivan_broadcast_" + context.getClass().getName();
        context.registerReceiver(receiver, new IntentFilter(broadcastAction));
        getDensity(context);
    }

    /**
     * Returns the display density, or 0 if it could not be read. Saves the
     * density for all subsequent calls.
     * @param context used to retrieve density.
     * @return density value
     */
    public static float getDensity(Context context) {
        if (density == 0.0) {
            Display display = null;
            DisplayMetrics metrics;
            WindowManager windowManager = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                display =  windowManager.getDefaultDisplay();
                if (display != null) {
                    metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    density = metrics.density;
                }
            }
        }
        return density;
    }

    public static Intent toProviderIntent(Intent plugIntent) {
        Intent providerIntent = new Intent();
            providerIntent.setClassName(
                plugIntent.getStringExtra("com.elrilor.garrivan.package"),
                plugIntent.getStringExtra("com.elrilor.garrivan.provider"));
            providerIntent.putExtra("com.elrilor.garrivan.provider",
                plugIntent.getStringExtra("com.elrilor.garrivan.provider"));
            providerIntent.putExtra("com.elrilor.garrivan.syncid",
                plugIntent.getStringExtra("com.elrilor.garrivan.syncid"));
            providerIntent.putExtra("com.elrilor.garrivan.garrivan_action", 8);
        return providerIntent;
    }

    /**
     * Broadcasts a plugin action follow-up to the wallpaper carrying the provider
     * and sync id of plugIntent.
     * @param context for the broadcast.
     * @param plugIntent holding the provider and sync id.
     */
    public static void sendPluginAction(Context context, Intent plugIntent) {
        Intent providerIntent = new Intent("com.elrilor.garrivan.wallpaper_receiver");
            providerIntent.putExtra("com.elrilor.garrivan.provider",
                plugIntent.getStringExtra("com.elrilor.garrivan.provider"));
            providerIntent.putExtra("com.elrilor.garrivan.syncid",
                plugIntent.getStringExtra("com.elrilor.garrivan.syncid"));
            providerIntent.putExtra("com.elrilor.garrivan.garrivan_action", 5);
        context.sendBroadcast(providerIntent);
    }

    /**
     * Allows a background plugin to register its service to the wallpaper.
     * @param context to identify calling app.
     * @param providerClassName sent as the provider name.
     * @param action sent as the service name.
     * @param delaySeconds sent as the service wait.
     */
    public static void sendServiceRegistration(
            Context context, String providerClassName, String action, int delaySeconds) {
        if (context != null) {
            Intent intent = new Intent("com.elrilor.garrivan.wallpaper_receiver");
            intent.putExtra("com.elrilor.garrivan.garrivan_action", 10);
            intent.putExtra("com.elrilor.garrivan.provider_name", providerClassName);
            intent.putExtra("com.elrilor.garrivan.service_package", context.getPackageName());
            intent.putExtra("com.elrilor.garrivan.service_name", action);
            intent.putExtra("com.elrilor.garrivan.service_wait", delaySeconds);
            context.sendBroadcast(intent);
        }
    }

    private static byte[] readRawResource(Context context, int id) {
        if (id != 0) {
            try {
                InputStream stream = context.getResources().openRawResource(id);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte buffer[] = new byte[1024];
                int length;
                try {
                    while ((length = stream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, length);
                    }
                    return bytes.toByteArray();
                } catch (IOException ex) {
                    Log.d("WPSDK", "Throw reading resource. " + ex.getMessage());
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
            } catch (Resources.NotFoundException ex) {
                // Nothing to do.
            }
        }
        return null;
    }

    /**
     * Returns a pixel size of 80 scaled by the density and divided by 1.5.
     * @param context used to retrieve the density.
     * @return pixel size.
     */
    public static int getPixelSize(Context context) {
        return (int)((getDensity(context) * 80.f) / 1.5f);
    }

    /**
     * Puts string value into intent if string is not empty.
     * @param intent to added to
     * @param key to add value to
     * @param value to set
     * @return true if the value was put.
     */
    static boolean putIfNotEmpty(Intent intent, String key, String value) {
        boolean retVal = false;
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
            retVal = true;
        }
        return retVal;
    }

    MessageSender createSender(Context context, int iconRes, int hiIconRes) {
        byte[] icon = readRawResource(context, iconRes);
        byte[] hiIcon = readRawResource(context, hiIconRes);
        sender = new MessageSender(this, icon, hiIcon);
        return sender;
    }

    void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }
}
