package com.elrilor.garrivan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.PluginService;
import com.garrivan.wallpaper.GarrivanUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in plugin that posts the new missed calls of the call log as bubbles (caller, time), each
 * leaving missed_call_expiration days after the call. Started by the wallpaper's call log observer.
 */
public class MissedCallService extends PluginService {

    /** Column order: 0 id, 1 number, 2 cached name, 3 date. */
    private static final String[] callColumns = { CallLog.Calls._ID, CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE };

    public MissedCallService() {
        super(0, 0);
    }

    /**
     * Posts the missed calls still marked new and not removed by the user; a call that is no
     * longer new (seen in the call log) takes its bubble away.
     */
    @Override
    protected boolean isAccepted(Object data) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        long keep = GarrivanUtils.getIntPref(prefs, "missed_call_expiration", 1) * 86400000L;
        ArrayList<String> current = new ArrayList<String>();
        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, callColumns,
                CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=? AND " + CallLog.Calls.DATE + ">?",
                new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1",
                        String.valueOf(System.currentTimeMillis() - keep) }, CallLog.Calls.DATE);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (getBubbleStatus(id) < 2) {
                        current.add(id);
                        String caller = TextUtils.isEmpty(c.getString(2)) ? c.getString(1) : c.getString(2);
                        BubbleMessage message = new BubbleMessage(caller, id, null, "Missed call", null,
                                new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI), c.getLong(3) + keep);
                        message.setDisplayTime(c.getLong(3));
                        handleBubble(message);
                    }
                }
            } finally {
                c.close();
            }
        }
        List active = getMessages(false);
        if (active != null) {
            for (Object id : active) {
                if (!current.contains(id)) {
                    deleteMessageTag((String) id);
                }
            }
        }
        return true;
    }

    @Override
    protected void onPluginStart() {
        runBackgroundTask(3, 10 * 1000, null);
    }
}
