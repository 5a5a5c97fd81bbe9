package com.elrilor.garrivanSdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides logic used to initialize and send the different messages to the wallpaper.
 * @see GarrivanProvider#createSender
 */
public class MessageSender {
    private GarrivanProvider provider;
    private String providerName;
    private byte[] icon;
    private byte[] highIcon;

    MessageSender(GarrivanProvider provider, byte[] icon, byte[] highIcon) {
        this.provider = provider;
        providerName = provider.className;
        this.icon = icon;
        this.highIcon = highIcon;
    }
    private Intent createIntent(int action) {
        Intent intent = new Intent("com.elrilor.garrivan.wallpaper_receiver");
            intent.putExtra("com.elrilor.garrivan.provider", getProviderClassName());
            intent.putExtra("com.elrilor.garrivan.package", getProviderPackageName());
            intent.putExtra("com.elrilor.garrivan.garrivan_action", action);
            intent.putExtra("com.elrilor.garrivan.provider_broadcast",
                provider.broadcastAction);
        return intent;
    }

    /**
     * Creates an intent filled in with the BubbleMessage's values suitable to send to
     * the wallpaper.
     * @param message to be displayed in a bubble.
     * @param intent to be filled in with the values provides by 'message'.
     * @return the 'intent' that was passed in but now includes encoded content from the
     * 'message' and is suitable to be sent to the wallpaper.
     * @see MessageSender#sendMessage(Context, BubbleMessage)
     */
    public static Intent populateMessageIntent(BubbleMessage message, Intent intent) {
        GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.title", message.getTitle());
        if (!GarrivanProvider.putIfNotEmpty(
                intent, "com.elrilor.garrivan.wrapped_line1", message.getWrappedLine1()))
            GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.line1", message.getLine1());
        GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.line2", message.getLine2());
        GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.intent_description",
            message.getIntentUri());
        GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.syncid", message.getSyncId());
        GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.groupid", message.getGroupId());
        GarrivanProvider.putIfNotEmpty(intent, "com.elrilor.garrivan.user_data",
            message.getUserData());
        long removeTime = message.getRemoveTime();
        if (removeTime > 0)
            intent.putExtra("com.elrilor.garrivan.remove_time", removeTime);

        message.putPicture(intent, "com.elrilor.garrivan.picture");
        message.putIcon(intent, "com.elrilor.garrivan.icon");
        message.putLargeIcon(intent, "com.elrilor.garrivan.largeicon");
        message.putEventBackground(intent, "com.elrilor.garrivan.event_background");

        if (message.hasColor(0))
            intent.putExtra("com.elrilor.garrivan.color",
                    message.getColor(0));
        if (message.hasColor(1))
            intent.putExtra("com.elrilor.garrivan.color_title",
                    message.getColor(1));
        if (message.hasColor(2))
            intent.putExtra("com.elrilor.garrivan.color_line1",
                    message.getColor(2));
        if (message.hasColor(3))
            intent.putExtra("com.elrilor.garrivan.color_line2",
                    message.getColor(3));
        if (message.hasColor(4))
            intent.putExtra("com.elrilor.garrivan.color_time",
                    message.getColor(4));
        if (message.hasColor(5))
            intent.putExtra("com.elrilor.garrivan.bkg_alpha",
                    message.getColor(5));

        long eventTime = message.getTimeOfEvent();
        if (eventTime > 0)
            intent.putExtra("com.elrilor.garrivan.time_of_event", eventTime);
        long displayTime = message.getDisplayTime();
        if (displayTime > 0)
            intent.putExtra("com.elrilor.garrivan.display_time", displayTime);
        long previewTime = message.getPreviewTime();
        if (previewTime > 0)
            intent.putExtra("com.elrilor.garrivan.preview_time", previewTime);
        int viewedCount = message.getViewedExpireCount();
        if (viewedCount > 0)
            intent.putExtra("com.elrilor.garrivan.viewed_expire_count", viewedCount);
        intent.putExtra("com.elrilor.garrivan.create_time", message.getCreateTime());
        message.putPriorities(intent);
        message.putParcelables(intent);
        String extraValues = message.getExtraValues();
        if (extraValues != null && !TextUtils.isEmpty(extraValues))
            intent.putExtra("com.elrilor.garrivan.extra_values", extraValues);
        return intent;
    }

    void sendRegistration(Context context) {
        Intent intent = createIntent(1);
        intent.putExtra("com.elrilor.garrivan.provider_name", providerName);
        if (icon != null)
            intent.putExtra("com.elrilor.garrivan.icon", icon);
        if (highIcon != null)
            intent.putExtra("com.elrilor.garrivan.high_icon", highIcon);
        context.sendBroadcast(intent);
    }

    String getProviderClassName() {
        return provider.className;
    }

    void sendMessage(Context context, BubbleMessage message) {
        sendRegistration(context);
        Intent intent = createIntent(2);
        context.sendBroadcast(populateMessageIntent(message, intent));
    }

    /**
     * Directs the wallpaper to expire the message with the matching sync id.
     * @param context from a GarrivanProvider instance
     * @param syncId  = unique text that was used to identify the message.
     */
    void expireMessage(Context context, String syncId) {
        if (TextUtils.isEmpty(syncId))
            throw new InvalidParameterException(
                    "Message Id required to expire a Message.");
        Intent intent = createIntent(6);
        intent.putExtra("com.elrilor.garrivan.syncid", syncId);
        context.sendBroadcast(intent);
    }

    /**
     * Updates a value that was added to the Message at creation time with
     * BubbleMessage.addKeyValue().
     * @param context to use when sending update to wallpaper.
     * @param syncId = unique text that was used to identify the message.
     * @param key = unique text that was used to identify a value
     *              in the message and can be used to retrieve the value.
     * @param value = associated with the key and saved in the message.
     */
    void updateMessageKeyValue(Context context, String syncId, String key,
                               String value){
        if (TextUtils.isEmpty(key))
            throw new InvalidParameterException("updateMessageKeyValue: Key must have a value");
        if (TextUtils.isEmpty(value))
            throw new InvalidParameterException("updateMessageKeyValue: Value must have a value");
        Intent intent = createIntent(9);
        intent.putExtra("com.elrilor.garrivan.syncid", syncId);
        JSONObject keyValue = new JSONObject();
        try {
            keyValue.put(key, value);
        } catch (JSONException ex) {
            Log.d("WPSDK", "Throw adding " + key + " " + value + " " +
                    ex.getMessage());
        }

        intent.putExtra("com.elrilor.garrivan.extra_values", keyValue.toString());
        context.sendBroadcast(intent);
    }

    String getProviderPackageName() {
        return provider.packageName;
    }
}
