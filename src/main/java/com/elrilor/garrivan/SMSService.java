package com.elrilor.garrivan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.PluginService;
import com.garrivan.wallpaper.GarrivanUtils;

/**
 * Built-in plugin that posts a received SMS (the SMS_RECEIVED broadcast, handed on by the
 * wallpaper) as a bubble (sender, text) that leaves sms_expiration days after it arrived. Tapping
 * it opens sms.SMSInterstitial; its Show opens the conversation under the "view" key.
 */
public class SMSService extends PluginService {

    public SMSService() {
        super(0, 0);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        Object[] pdus = intent.getExtras() != null ? (Object[]) intent.getExtras().get("pdus") : null;
        if (pdus != null && pdus.length > 0) {
            // The parts of one long message arrive together, from one sender.
            StringBuilder text = new StringBuilder();
            SmsMessage sms = null;
            for (Object pdu : pdus) {
                sms = SmsMessage.createFromPdu((byte[]) pdu);
                text.append(sms.getMessageBody());
            }
            String sender = sms.getDisplayOriginatingAddress();
            long time = sms.getTimestampMillis();
            long keep = GarrivanUtils.getIntPref(getSharedPreferences("settings", Context.MODE_PRIVATE),
                    "sms_expiration", 1) * 86400000L;
            Intent interstitial = new Intent(Intent.ACTION_VIEW);
            interstitial.setClassName("com.elrilor.garrivan", "com.elrilor.garrivan.sms.SMSInterstitial");
            interstitial.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            BubbleMessage message = new BubbleMessage(sender, sender + ":" + time, sender, null, null,
                    interstitial, time + keep);
            message.setWrappedLine1(text.toString());
            message.setDisplayTime(time);
            message.addKeyIntentValue("view", new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + sender)));
            handleBubble(message);
        }
        super.onIntentReceived(intent);
    }

    @Override
    protected void onPluginStart() {
        scheduleShutdown();
    }
}
