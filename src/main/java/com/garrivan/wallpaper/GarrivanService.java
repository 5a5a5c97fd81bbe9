/*
 * Runs a live wallpaper that gathers events from built-in sources and plugin services and shows
 * them as bubbles in scrolling streams drawn by its engine. Incoming event intents go to
 * inputQueue, and processInputQueue moves them one at a time into pendingEvents after expiring or
 * replacing entries with the same key; removals travel the same way through removeQueue and
 * processRemoveQueue. Replies to providers are either queued in outgoingMessages and sent by a
 * handler task, or sent from short-lived worker threads. Preference changes register or disable
 * services in the plugin store and rebuild a start schedule, and every access to that schedule
 * goes through the synchronized runAction. onCreate applies all preferences once by passing a null
 * key, and onDestroy undoes its registrations.
 */
package com.garrivan.wallpaper;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.CallLog;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Log;

import com.elrilor.garrivan.CalendarService;
import com.elrilor.garrivan.MissedCallService;
import com.elrilor.garrivan.SMSService;
import com.elrilor.garrivan.calendar.Events;
import com.elrilor.garrivan.common.BubbleCache;
import com.elrilor.garrivan.common.SdkClient;
import com.elrilor.garrivan.storage.BubbleStore;
import com.elrilor.garrivan.storage.PluginStore;
import com.elrilor.garrivan.facebook.FacebookAct;
import com.elrilor.garrivan.facebook.FacebookService;
import com.elrilor.garrivan.settings.PrefSettings;
import com.elrilor.garrivan.twitter.TwitterAuthorizeActivity;
import com.elrilor.garrivan.twitter.TwitterService;
import com.elrilor.garrivan.weather.WeatherService;
import com.elrilor.garrivanSdk.BubbleMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is also its own preference listener. onCreate registers it and then calls
 * onSharedPreferenceChanged with a null key, so every setting's branch runs once at start. Later
 * calls carry the changed key and run only the branches for that key.
 */
public class GarrivanService extends WallpaperService implements OnSharedPreferenceChangeListener
{
    /**
     * Set once in onCreate from a dimension resource, as are offscreenY and releaseY below.
     */
    float moveSpeedThreshold;
    int offscreenY;
    float releaseY;
    /**
     * Dimension multiplier applied to every stream's scroll speed in updateStreamSpeed.
     */
    private float speedFactor;
    private static final String TAG_WP = "WP";

    static final int[] frameSequence = new int[]{
                                                 0,1,0,1,2,0,1,2,3
                                                 };

    /**
     * The private "settings" file opened in onCreate. It also carries the "running" flag, which is
     * true from onCreate until onDestroy finishes.
     */
    SharedPreferences                 prefs;
    /**
     * Recycled and nulled together with background by loadBackground(true).
     */
    Bitmap            cachedBackground;

    boolean                           active;
    /**
     * Decoded wallpaper image. It stays cached until loadBackground(true) recycles it, and the
     * next loadBackground(false) then reloads it.
     */
    private Bitmap      background;

    /** Events waiting to be placed in a stream */
    ConcurrentLinkedQueue<EventInfo>         pendingEvents                   = new ConcurrentLinkedQueue<EventInfo>();
    /** Messages waiting to be dispatched */
    ConcurrentLinkedQueue<PendingBubble>      outgoingMessages                = new ConcurrentLinkedQueue<PendingBubble>();
    /** Bubbles that we're done with, remembered to be re-used */
    ConcurrentLinkedQueue<RowBubble>         finishedBubbles                 = new ConcurrentLinkedQueue<RowBubble>();
    /**
     * Pages of bubbles. updateStreamIndices gives index i to page i, and the page count sets the
     * strip height in updateStreamPosition and the per-stream speed step in updateStreamSpeed.
     */
    ArrayList<Page>   streams                         = new ArrayList<Page>();
    /**
     * Last value read from the "background" preference. Null or "0" means the bundled asset is
     * used.
     */
    private String      backgroundPath;
    int                               screenWidth;
    int                               screenHeight;
    /**
     * Top y of the bubble strip. It comes from the "strip_top" preference or from
     * updateStreamPosition.
     */
    int                               stripTop;
    GarrivanWallpaperEngine            engine;
    /** Debug logging enabled */
    boolean                           debugEnabled;
    BubbleCache              bubbleCache;
    /** Bubbles are this tall */
    int                               bubbleHeight;
    /** Graphics padding for bubbles */
    int                               bubblePadding;
    int                               bubbleWidth;
    Rect                              drawRect                        = new Rect();
    /**
     * Receives blackStrip's padding in updateStreamPosition; only its top value is used there.
     */
    Rect                              paddingRect                     = new Rect();
    Rect                              tempRect                     = new Rect();
    /**
     * Set by updateStreamSpeed: 5 when the stream speed is above 25, otherwise -1.8 times the
     * speed plus 50, so a speed of 10 gives 32 and a speed of 25 gives 5.
     */
    int                               bubbleLimit;
    int                               bubbleStep;

    /**
     * Loaded in onCreate with alpha 168 of 255. Its top padding is the base offset for stripTop.
     */
    NinePatchDrawable blackStrip;
    NinePatchDrawable topStrip;
    NinePatchDrawable middleStrip;
    NinePatchDrawable bottomStrip;

    int stepMillis = 400;

    /** Chosen stream position */
    private String streamPosition = PrefSettings.positionValues[0].toString();
    /** Used to time delayed actions */
    final Handler handler = new Handler();
    boolean dirty                           = false;
    Paint                               bubblePaint;
    Paint[] bubblePaints;
    /** Events to remove */
    private ConcurrentLinkedQueue<ServiceEntry> removeQueue                             = new ConcurrentLinkedQueue<ServiceEntry>();
    /** Events to add */
    private ConcurrentLinkedQueue<EventInfo>    inputQueue                           = new ConcurrentLinkedQueue<EventInfo>();

    /**
     * Keyed by provider name and filled by storeProviderInfo. An entry is replaced only when the
     * new icon bytes decode, so a bad icon keeps the earlier one.
     */
    HashMap<String, Drawable>       providerIcons   = new HashMap<String, Drawable>();
    HashMap<String,Drawable>  providerHighIcons   = new HashMap<String,Drawable>();
    /**
     * Whether a provider has an entry here decides whether forwardIntentEvent queues its events or
     * rebroadcasts them.
     */
    private HashMap<String, String> providerNames                    = new HashMap<String, String>();
    /**
     * Provider name to broadcast action, recorded only when the intent carries a non-empty action.
     */
    private HashMap<String, String> providerBroadcasts               = new HashMap<String, String>();
    /** Known event providers */
    ArrayList<PromptRecord> providers       = new ArrayList<PromptRecord>();
    /** Bitmaps we can re-use to draw bubbles */
    private ArrayList<Bitmap> bitmapPool                         = new ArrayList<Bitmap>();
    /**
     * Registered in onCreate under three filters. The single unregisterReceiver in onDestroy drops
     * all three, because Android removes a receiver's registrations together.
     */
    private BroadcastReceiver timeChangeReceiver                   = new GarrivanReceiver(this);
    private BroadcastReceiver shutdownReceiver                     = new VisibilityReceiver(this);
    private BroadcastReceiver connectivityReceiver                 = new ResetReceiver(this);
    /**
     * Created lazily by getSdkClient and closed in onDestroy.
     */
    private SdkClient sdkClient;

    /** Receives incoming SMS while SMS events are enabled */
    BroadcastReceiver smsReceiver;
    /**
     * Kept as one instance so scheduleDispatch can remove an earlier post of the same runnable
     * before posting again.
     */
    private Runnable dispatchTask = new PendingSendRunnable(this);
    /**
     * Service start schedule, ordered with startTimeComparator. It is read or replaced only inside
     * the synchronized runAction.
     */
    private ArrayList<ScheduledItem> startSchedule = new ArrayList<ScheduledItem>();
    private Comparator<ScheduledItem> startTimeComparator = new StartTimeComparator(this);

    /**
     * Registered in onCreate for the wallpaper's own receiver action and unregistered in
     * onDestroy.
     */
    PIMEventReceiver pimReceiver;
    PrefChangeReceiver prefChangeReceiver;
    /**
     * Non-null only while registered on the calendar events URI. callLogObserver follows the same
     * rule for the call log.
     */
    ChangeObserver calendarObserver;
    ChangeObserver callLogObserver;
    /**
     * Event key queued for silent removal (action 0) the next time Facebook is enabled, then
     * cleared. pendingTwitterService does the same for Twitter.
     */
    String pendingFacebookService;
    String pendingTwitterService;
    /**
     * Set elsewhere in the package; no method here reads it.
     */
    boolean visible;
    ProgressDialog progressDialog;
    long lastUpdateTime;
    /**
     * Clamped to 1..50 from the "stream_speed" preference before updateStreamSpeed uses it.
     */
    private float streamSpeed;
    private float scale = 1.0F;

    /**
     * recycle true to recycle, false to obtain
     * @return Background as a bitmap
     */
    synchronized Bitmap loadBackground(boolean recycle)
    {
        // Holds only on the load path; the recycle path always returns null.
        Bitmap result = null;
        
        // Recycling frees both bitmaps and nulls them, so the next load call decodes the image
        // again.
        if (recycle)
        {
            if (this.background != null)
            {
                this.background.recycle();
                this.background = null;
            }
            if (this.cachedBackground != null)
            {
                this.cachedBackground.recycle();
                this.cachedBackground = null;
            }
        }
        else
        {
            // A cached bitmap is returned as is. The preference is read only when nothing is
            // cached.
            if (this.background == null)
            {
                this.backgroundPath = this.prefs.getString("background", null);
                boolean exists;
                // Null or "0" means no custom image is set.
                if (this.backgroundPath == null || this.backgroundPath.equals("0"))
                    exists = false;
                else
                {
                    if (this.debugEnabled) Log.d(TAG_WP, "onSharedPreferenceChanged mBackgroundfilePath=" + this.backgroundPath);
                    // An empty path is also treated as no custom image.
                    exists = !TextUtils.isEmpty(this.backgroundPath);
                }
                if (exists)
                    this.background = loadBackgroundFile(this.backgroundPath);

                // Reached when no path is set, or when loadBackgroundFile returned null after a
                // failed decode. Either way the bundled asset "wp_background.jpg" is used.
                if (this.background == null)
                {
                    try
                    {
                        InputStream in = getBaseContext().getAssets().open("wp_background.jpg");
                        if (in != null)
                        {
                            this.background = BitmapFactory.decodeStream(in);
                            in.close();
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        Log.d(TAG_WP, "getBackgroundImage OutOfMemoryError");
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG_WP, "getBackgroundImage IOException" + e.getMessage());
                    }
                }
            }
            result = this.background;
        }
        return result;
    }

    /** Handles access to start schedule queue */
    synchronized ScheduledItem runAction(Command action, Object data)
    {
        // Stays null for every command except TAKE_NEXT_START when the head of the schedule is
        // due.
        ScheduledItem result = null;
        int now;
        switch (action)
        {
        // The caller's list becomes the schedule itself; the callers here build a fresh list and
        // do not use it after this call.
        case SET_ALL:
            startSchedule = (ArrayList<ScheduledItem>) data;
            break;
        // Moves every item into the caller's list and empties the schedule. registerService relies
        // on this to edit a private copy.
        case TAKE_ALL:
            @SuppressWarnings("unchecked")
            ArrayList<ScheduledItem> outList = (ArrayList<ScheduledItem>) data;
            for (ScheduledItem item : startSchedule)
            {
                outList.add(item);
            }
            startSchedule.clear();
            break;
        // Only items marked dirty get new times: the current second, then five seconds apart in
        // list order. For example, three dirty items at second 1000 get 1000, 1005 and 1010. Clean
        // items keep their times, and the list is re-sorted afterwards.
        case RESET_START_TIMES:
            if (startSchedule.size() > 0)
            {
                now = (int) (System.currentTimeMillis() / 1000);
                final long interval = 5; //seconds between service starts.
                for (ScheduledItem item : startSchedule)
                {
                    if (item.dirty)
                    {
                        item.startTime = now;
                        now += interval;
                        item.dirty = false;
                    }
                }
                sortStartSchedule(startSchedule);
            }
            break;
        // Only the head is checked, and it is removed only when its start time is strictly before
        // the current second. Otherwise the schedule is left unchanged and null is returned.
        case TAKE_NEXT_START:
            if (startSchedule.size() > 0)
            {
                now = (int) (System.currentTimeMillis() / 1000);
                ScheduledItem next = startSchedule.get(0);
                if(next.startTime < now)
                {
                    result = startSchedule.remove(0);
                }
            }
            break;

        // A started item goes back into the schedule. Without a network it is marked dirty, so a
        // later RESET_START_TIMES gives it a fresh time.
        case STARTED:
            ScheduledItem startedItem = (ScheduledItem) data;
            startSchedule.add(startedItem);
            startedItem.dirty = !isNetworkConnected();
            sortStartSchedule(startSchedule);
            break;
        }
        return result;
    }

    /**
     * Writes the lowest 10 bits, least significant first. For example, 5 gives "1010000000", and
     * bits above the tenth are ignored.
     */
    public static String toBitString(int value)
    {
        StringBuilder sb = new StringBuilder();
        int bit = 1;
        for (int i = 0; i < 10; i++)
        {
            if ((value & bit) == bit)
                sb.append('1');
            else
                sb.append('0');
            bit <<= 1;
        }
        return sb.toString();
    }

    /**
     * Each call starts a new thread running ServiceCallRunnable with the message type and provider
     * key.
     */
    private void sendSdkMessage(final int type, final String key)
    {
        new Thread(new ServiceCallRunnable(this, type, key)).start();
    }

    /**
     * Record information about a provider.
     */
    void storeProviderInfo(Context context, Intent intent)
    {
        // Nothing is recorded without a provider extra. addProvider runs first, so the provider is
        // known before its icons and names are stored.
        String name = intent.getStringExtra("com.elrilor.garrivan.provider");
        if (!TextUtils.isEmpty(name))
        {
            this.addProvider(name);
            Resources resources = context.getResources();

            Drawable draw = BubbleMessage.decodeDrawable(resources, intent.getByteArrayExtra("com.elrilor.garrivan.icon"));
            if (draw != null)
                this.providerIcons.put(name, draw);
            draw = BubbleMessage.decodeDrawable(resources, intent.getByteArrayExtra("com.elrilor.garrivan.high_icon"));
            if (draw != null)
                this.providerHighIcons.put(name, draw);
            String providerName = intent.getStringExtra("com.elrilor.garrivan.provider_name");
            if (!TextUtils.isEmpty(providerName))
                this.providerNames.put(name, providerName);
            String providerBroadcast = intent.getStringExtra("com.elrilor.garrivan.provider_broadcast");
            if (!TextUtils.isEmpty(providerBroadcast))
                this.providerBroadcasts.put(name, providerBroadcast);
        }
    }

    /**
     * An SDK client asked us to remove a service.
     */
    void removeServiceFromIntent(Intent intent)
    {
        // Deletes the store row for the named class and drops that provider's pending events and
        // bubbles.
        String serviceName = intent.getStringExtra("com.elrilor.garrivan.service_name");
        this.removeService(serviceName);
    }

    /**
     * SDK client asked us to remove a bubble.
     *
     * @param intent
     */
    void handleEventIntent(Intent intent, int serviceAction)
    {
        // The key is built from the provider and sync id extras, the same way EventInfo keys are
        // built. The removal itself waits for processRemoveQueue.
        String key = EventInfo.makeKey(intent.getStringExtra("com.elrilor.garrivan.provider"),
                intent.getStringExtra("com.elrilor.garrivan.syncid"));
        this.queueRemoval(key, serviceAction);
    }

    /**
     * Register the Twitter service with the configured poll time.
     */
    private void startTwitterPolling(SharedPreferences prefs)
    {
        // The preference holds minutes (default 30) and the store takes seconds, so the default
        // registers a 1800 second wait.
        int serviceWait = GarrivanUtils.getIntPref(prefs, "twitter_poll_time", 30);
        this.registerService("Twitter", "com.elrilor.garrivan", TwitterService.class.getName(), 60 * serviceWait, true);
    }

    /**
     * The current value is read with the new value as its default, so a missing key counts as
     * equal. Only real changes are committed. This matters because each commit calls
     * onSharedPreferenceChanged again. Turning facebook_requested off sets facebook_enabled to
     * false, and that callback's attempt to clear facebook_requested finds it already false, so
     * the chain stops.
     */
    private void setBooleanPref(SharedPreferences prefs, String key, boolean value)
    {
        if (prefs.getBoolean(key, value) != value)
        {
            Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.commit();
        }
    }

    /**
     * Start a service.
     *
     * @param serviceCursor
     */
    void startServiceFromCursor(Cursor serviceCursor, String syncId, int actionCode)
    {
        // Cursor column 2 is the package and column 3 the class.
        Intent service = new Intent();
        String serviceName = serviceCursor.getString(3);
        Log.d(TAG_WP, "Garrivan Start Service " + serviceName);
        service.setClassName(serviceCursor.getString(2), serviceName);

        service.putExtra("com.elrilor.garrivan.garrivan_action", actionCode);
        if (!TextUtils.isEmpty(syncId))
            service.putExtra("com.elrilor.garrivan.syncid", syncId);
        try
        {
            // A null component means Android found no such service, so its row and events are
            // removed. A SecurityException is swallowed and the row is kept.
            ComponentName started = this.startService(service);
            if (started == null)
            {
                Log.d(TAG_WP, "Service not found. Deleting.");
                this.removeService(serviceName);
            }
        }
        catch (SecurityException e)
        {
        }
    }

    void recycleBitmap(Bitmap bm)
    {
        // Cleared to transparent before pooling, so a reused bitmap starts blank.
        bm.eraseColor(0);
        this.bitmapPool.add(bm);
    }

    /**
     * Add bubble to row.
     */
    public void addEvent(EventInfo info, long now, boolean fromInput)
    {
        // Events already marked removed are ignored. Expired ones are not queued; instead their
        // provider gets a dismiss broadcast (action 6). fromInput only controls logging.
        if (info != null && !info.isRemoved())
        {
            if (info.isExpired(now))
                this.dismissEvent(info);
            else
            {
                if (fromInput)
                    info.logState("ADDING", now);
                this.pendingEvents.add(info);
                // Asks the engine to draw, so the new pending event can be taken up. This is
                // skipped before onCreateEngine and after onDestroy.
                if (this.engine != null)
                    this.engine.scheduleDraw();
            }
        }
    }

    /**
     * Take one event from the input queue and place it.
     *
     * @return true if more input is waiting.
     */
    public boolean processInputQueue()
    {
        // Handles at most one event per call, and the return value tells the caller whether to
        // call again.
        EventInfo info = this.inputQueue.poll();
        if (info != null)
        {
            if (this.debugEnabled)
                info.logState("Input->", System.currentTimeMillis());
            long now = System.currentTimeMillis();
            // Pending copies with the same key are dropped first, so an update replaces the queued
            // event instead of showing both.
            this.removePendingMatches(info);
            // Every shown bubble with the same key is expired. If one of them has not been
            // notified, the new event waits in its pendingInfo instead of getting a second bubble.
            RowBubble bubble = this.expireMatchingBubbles(info);
            if (info.isExpired(now))
                this.dismissEvent(info);
            else if (bubble != null)
                bubble.pendingInfo = info;
            else
                this.addEvent(info, now, false);
        }
        return this.inputQueue.size() > 0;
    }

    /**
     * Take one entry from the remove queue and drop its events and bubbles.
     */
    public void processRemoveQueue()
    {
        // Handles at most one removal entry per call.
        ServiceEntry entry = this.removeQueue.poll();
        if (entry != null)
        {
            // The search restarts after each removal and stops when no pending event has the key,
            // so duplicates are all removed.
            for (EventInfo info = this.findPendingEvent(entry.key); info != null; info = this.findPendingEvent(entry.key))
            {
                info.markRemoved();
                if (this.debugEnabled)
                    info.logState("Removed ", System.currentTimeMillis());
                // Action 0 removes without telling the provider.
                if (entry.action != 0)
                    this.broadcastMessage(info, entry.action);
                this.pendingEvents.remove(info);
            }
            for (Page page : this.streams)
            {
                // completeBubble takes the bubble off the page, which is what lets findBubble
                // eventually return null and end this loop.
                for (RowBubble bubble = page.findBubble(entry.key); bubble != null; bubble = page.findBubble(entry.key))
                {
                    EventInfo info = bubble.info;
                    info.markRemoved();
                    // Notified bubbles are removed without a second broadcast.
                    if (!bubble.notified)
                    {
                        if (this.debugEnabled)
                            info.logState("Removed ", System.currentTimeMillis());
                        if (entry.action != 0)
                            this.broadcastMessage(info, entry.action);
                    }
                    this.completeBubble(bubble);
                }
            }
        }
    }

    /**
     * Put a completed bubble in the re-use bin.
     *
     */
    void recycleBubble(RowBubble bubble)
    {
        // Reset before it goes into finishedBubbles, so a reused bubble carries no earlier state.
        bubble.reset();
        this.finishedBubbles.add(bubble);
    }

    /**
     * Someone wanted information about running services.
     */
    void broadcastServiceState(Intent intent)
    {
        // Replies on the caller's broadcast action with a state code. It sends 1 when the package
        // or class is missing or no store row exists, 3 when the row is enabled and 7 when it is
        // disabled. With an empty broadcast action nothing is sent.
        String broadcast = intent.getStringExtra("com.elrilor.garrivan.provider_broadcast");
        String pkg = intent.getStringExtra("com.elrilor.garrivan.service_package");
        String clazz = intent.getStringExtra("com.elrilor.garrivan.service_name");
        int serviceAction = -1;
        // -2 marks "no row read", so service_wait (store column 4) is included only when a row was
        // found.
        int serviceWait = -2;

        if (!TextUtils.isEmpty(broadcast))
        {
            if (!(TextUtils.isEmpty(pkg) || TextUtils.isEmpty(clazz)))
            {
                Cursor serviceCursor = null;
                try
                {
                    serviceCursor = PluginStore.getInstance(this.getBaseContext()).queryByClass(clazz);
                    if (serviceCursor != null && serviceCursor.moveToFirst())
                    {
                        serviceAction = 3;
                        if (!PluginStore.isEnabled(serviceCursor))
                            serviceAction = 7;
                        serviceWait = serviceCursor.getInt(4);
                    }
                    else
                        serviceAction = 1;
                }
                finally
                {
                    if (serviceCursor != null)
                        serviceCursor.close();
                }
            }
            else
                serviceAction = 1;
            Intent stateIntent = new Intent(broadcast);
            stateIntent.putExtra("com.elrilor.garrivan.garrivan_action", serviceAction);
            if (serviceWait != -2)
                stateIntent.putExtra("com.elrilor.garrivan.service_wait", serviceWait);
            this.sendBroadcast(stateIntent);
        }
    }
    
    private void startFacebookPolling(SharedPreferences prefs)
    {
        // Minutes from the preference (default 30), times 60 for the store's seconds.
        int serviceWait = GarrivanUtils.getIntPref(prefs, "facebook_poll_time", 30);
        this.registerService("Facebook", "com.elrilor.garrivan", FacebookService.class.getName(), 60 * serviceWait, true);
    }

    /**
     * Unregister the Facebook service and clear its access token.
     */
    private void stopFacebookService(SharedPreferences prefs)
    {
        // Disables the existing row, or saves one if none exists, then drops Facebook events and
        // clears the stored access token.
        int serviceWait = GarrivanUtils.getIntPref(prefs, "facebook_poll_time", 30);
        this.updateServiceRegistration("Facebook", "com.elrilor.garrivan", FacebookService.class.getName(), 60 * serviceWait);
        FacebookService.clearAccessToken(this.getBaseContext());
    }

    /**
     * Broadcast a cancel message for the event.
     */
    void cancelEvent(EventInfo info)
    {
        // Action 3 is the one case broadcastMessage sends directly through sendProviderBroadcast
        // instead of queuing.
        this.broadcastMessage(info, 3);
    }

    /**
     * Broadcast a remove message for the event.
     */
    void dismissEvent(EventInfo info)
    {
        // Action 6 becomes a queued message with SDK action 2.
        this.broadcastMessage(info, 6);
    }

    /**
     * Maps the service action to an SDK action. 3 sends SDK message 10 and a direct provider
     * broadcast. 4 sends SDK message 11 and queues SDK action 3. 5 queues action 4, and 6 queues
     * action 2. Any other value is logged and queued with action 1.
     */
    private void broadcastMessage(EventInfo info, int serviceAction)
    {
        if (info != null)
        {
            String key = info.getProvider();
            int sdkAction = 1;
            switch (serviceAction)
            {
            case 3:
                this.sendSdkMessage(10, key);
                break;
            case 4:
                this.sendSdkMessage(11, key);
                sdkAction = 3;
                break;
            case 5:
                sdkAction = 4;
                break;
            case 6:
                sdkAction = 2;
                break;
            default:
                Log.d(TAG_WP, "Unknown Message Action in broadcastMessage " + serviceAction);
                break;
            }

            // The SDK message above is sent even when the provider key is empty; only the
            // provider-facing message is skipped.
            if (!TextUtils.isEmpty(key))
            {
                if (serviceAction != 3)
                {
                    // Queued messages are sent by dispatchTask on the handler, posted through
                    // scheduleDispatch.
                    this.outgoingMessages.add(new PendingBubble(this, info.getProvider(), info.getSyncId(), sdkAction, serviceAction));
                    this.scheduleDispatch();
                }
                else
                    this.sendProviderBroadcast(key, info.getSyncId(), serviceAction);
            }
        }
        else
        {
            Log.d(TAG_WP, "Got a null event in broadcastMessage " + serviceAction);
        }
    }

    void sendProviderBroadcast(String key, String syncId, int serviceAction)
    {
        // The provider lookup and broadcast run in CursorQueryRunnable on a new thread, off the
        // caller's thread.
        new Thread(new CursorQueryRunnable(this, key, syncId, serviceAction)).start();
    }

    /**
     * Remove a bubble from its page and recycle it.
     */
    private void completeBubble(RowBubble bubble)
    {
        // Taken off its page before recycling, because recycleBubble resets the bubble and would
        // lose its page link.
        bubble.page.removeBubble(this, bubble);
        this.recycleBubble(bubble);
    }

    /**
     * Put the bubble's event back in the pending queue unless it was notified,
     * then recycle the bubble.
     */
    void rescheduleBubble(RowBubble bubble, long now)
    {
        // An un-notified event goes back through addEvent, which may still dismiss it if expired
        // or drop it if removed. Notified events are not shown again.
        if (!bubble.notified)
        {
            this.addEvent(bubble.getInfo(), now, false);
        }
        this.recycleBubble(bubble);
    }

    /**
     * Check a scheduled service on a worker thread.
     */
    void launchStartEntry(ScheduledItem item, int toFind)
    {
        // StartCheckRunnable runs on a new thread for each call.
        new Thread(new StartCheckRunnable(this, item, toFind)).start();
    }

    /**
     * Remove service from the database and drop its events.
     */
    private void removeService(String serviceClassName)
    {
        // -1 means no row. Events and bubbles are dropped by class name either way.
        long rowId = PluginStore.getIdByClass(this.getBaseContext(), serviceClassName);
        if (rowId != -1)
            PluginStore.getInstance(this.getBaseContext()).deleteById(rowId);
        this.removeProviderEvents(serviceClassName);
    }
    
    /**
     * Queue removal of the events with this key.
     */
    void queueRemoval(String eventKey, int serviceAction)
    {
        // Only records the request; processRemoveQueue does the work later.
        this.removeQueue.add(new ServiceEntry(this, eventKey, serviceAction));
    }

    /**
     * Disables an existing row. If no row exists, it saves one with the last flag false, where
     * registerService passes true. Events of the class are dropped in both cases.
     */
    private void updateServiceRegistration(String name, String servicePkg, String serviceName, int wait)
    {
        long rowId = PluginStore.getIdByClass(this.getBaseContext(), serviceName);
        if (rowId != -1)
        {
            PluginStore.setEnabled(this.getBaseContext(), rowId, false);
        }
        else
        {
            PluginStore.savePlugin(this.getBaseContext(), name, servicePkg, serviceName, wait, true, false);
        }
        this.removeProviderEvents(serviceName);
    }

    /**
     * Synchronized on the same monitor as runAction. The TAKE_ALL, edit and SET_ALL sequence
     * therefore runs without other schedule changes in between; the lock is reentrant, so the
     * nested runAction calls do not block.
     */
    private synchronized void registerService(String name, String packageName, String className, int wait, boolean ui)
    {
        Log.d(TAG_WP, "Register Service " + name);
        // savePlugin returns the row key, which is used both to read the row and to match its
        // ScheduledItem.
        long key = PluginStore.savePlugin(this.getBaseContext(), name, packageName, className, wait, true, true);
        PluginStore store = PluginStore.getInstance(getBaseContext());
        ArrayList<ScheduledItem> startCopy = new ArrayList<ScheduledItem>();
        this.runAction(Command.TAKE_ALL, startCopy);
        int now = (int) (System.currentTimeMillis() / 1000);
        Cursor cursor = null;
        try
        {
            cursor = store.queryById(key);
            if (cursor != null && cursor.moveToFirst())
            {
                boolean added = false;
                for (ScheduledItem item:startCopy)
                {
                    // An existing item for this row is moved to start now instead of being added
                    // twice.
                    if (item.rowId == key)
                    {
                        item.startTime = now;
                        added = true;
                        break;
                    }
                }
                if (!added)
                {
                    startCopy.add(new ScheduledItem(this, key,now));
                }
                // Sorting only happens when the row was read; otherwise the copy goes back
                // unchanged.
                sortStartSchedule(startCopy);
            }
        }
        finally
        {
            // The schedule goes back even when the row can't be read; the lock keeps other
            // schedule changes out until it has.
            this.runAction(Command.SET_ALL, startCopy);
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Sorts in place, so callers must hold the schedule exclusively, as runAction and
     * registerService do.
     */
    private void sortStartSchedule(ArrayList<ScheduledItem> items)
    {
        Collections.sort(items, this.startTimeComparator);
    }


    /**
     * @param width
     *            of bubble, pick bitmap that is good for specified width
     * @return bitmap to draw bubble in.
     */
    Bitmap obtainBitmap(int width)
    {
        // tooBig ends up as the narrowest pooled bitmap at least width wide, and tooSmall as the
        // narrowest pooled bitmap of all. For example, with pool widths 100, 150 and 220, a
        // request for 160 takes the 220 bitmap.
        Bitmap result = null;
        Bitmap tooSmall = null;
        Bitmap tooBig = null;
        for (Bitmap pooled : this.bitmapPool)
        {
            int cmp = pooled.getWidth();
            if (cmp >= width && (tooBig == null || cmp < tooBig.getWidth()))
                tooBig = pooled;
            if (tooSmall == null || cmp < tooSmall.getWidth())
                tooSmall = pooled;
        }
        if (tooBig != null)
        {
            this.bitmapPool.remove(tooBig);
            result = tooBig;
        }
        else
        {
            // With no fit and more than two pooled bitmaps, the narrowest is freed before
            // allocating. For a request of 300 in the example above, the 100 bitmap is freed and a
            // new 315-wide one is created.
            if (tooSmall != null && this.bitmapPool.size() > 2)
            {
                tooSmall.recycle();
                this.bitmapPool.remove(tooSmall);
            }
            try
            {
                // New bitmaps are 15 pixels wider than asked and bubbleHeight tall.
                result = Bitmap.createBitmap(width + 15, this.bubbleHeight, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e)
            {
                // Recycle the smallest pooled bitmap and try again.
                if (tooSmall != null)
                {
                    tooSmall.recycle();
                    this.bitmapPool.remove(tooSmall);
                }
                try
                {
                    // If this second try also runs out of memory, null is returned, and callers
                    // must handle a missing bitmap.
                    result = Bitmap.createBitmap(width + 15, this.bubbleHeight, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError e2)
                {
                }
            }
        }
        return result;
    }

    /**
     * Find the provider named.
     */
    private PromptRecord findProvider(String name)
    {
        // Linear search that calls equals on each record's key, so a null name finds nothing.
        PromptRecord result = null;
        for (PromptRecord promptRecord : this.providers)
        {
            if (promptRecord.key.equals(name))
            {
                result = promptRecord;
                break;
            }
        }
        return result;
    }

    /**
     * Add the provider if it is not known yet.
     */
    private void addProvider(String name)
    {
        // Each newly added provider reloads every provider's mask through refreshProviders.
        if (this.findProvider(name) == null)
        {
            this.providers.add(new PromptRecord(this, name));
            this.refreshProviders();
        }
    }

    /**
     * Register a service described by an SDK client.
     */
    void registerServiceFromIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.elrilor.garrivan.provider_name");
        String pkg = intent.getStringExtra("com.elrilor.garrivan.service_package");
        String clazz = intent.getStringExtra("com.elrilor.garrivan.service_name");
        // A missing wait extra registers the service with a wait of 0.
        int wait = intent.getIntExtra("com.elrilor.garrivan.service_wait", 0);
        this.registerService(name, pkg, clazz, wait, false);
    }

    /**
     * Unregister the Twitter service and clear its credentials.
     */
    private void stopTwitterService(SharedPreferences prefs)
    {

        // Same steps as stopFacebookService, for Twitter, ending with clearing its stored
        // credentials.
        int serviceWait = GarrivanUtils.getIntPref(prefs, "twitter_poll_time", 30);

        this.updateServiceRegistration("Twitter", "com.elrilor.garrivan", TwitterService.class.getName(), 60 * serviceWait);

        TwitterService.clearCredentials(this.getBaseContext());

    }

    /**
     * Drop pending events that match the given event.
     */
    private void removePendingMatches(EventInfo info)
    {
        // The scan restarts after each removal and ends after a full pass removes nothing, which
        // drops every entry with the same key.
        boolean removed = true;
        while (removed)
        {
            removed = false;
            for (EventInfo pending : this.pendingEvents)
            {
                if (pending.hasSameKey(info))
                {
                    this.pendingEvents.remove(pending);
                    removed = true;
                    break;
                }
            }
        }
    }

    /**
     * Expire bubbles showing the given event.
     *
     * @return first matching bubble that was not notified, or null.
     */
    private RowBubble expireMatchingBubbles(EventInfo info)
    {
        // All matching bubbles and their waiting pendingInfo are expired, not only the one
        // returned.
        RowBubble result = null;
        for (Page page : this.streams)
        {
            for (RowBubble bubble : page.bubbles)
            {
                EventInfo shown = bubble.info;
                if (shown.hasSameKey(info))
                {
                    shown.expireNow();
                    if (bubble.pendingInfo != null)
                        bubble.pendingInfo.expireNow();
                    if (result == null && !bubble.notified)
                        result = bubble;
                }
            }
        }
        return result;
    }

    /**
     * Remove all events of the named provider.
     *
     * @param name
     */
    private void removeProviderEvents(String name)
    {
        // An empty name does nothing. Removing through the queue during iteration works because
        // ConcurrentLinkedQueue iterators are weakly consistent and do not throw.
        if (!TextUtils.isEmpty(name))
        {
            Iterator<EventInfo> iterator = this.pendingEvents.iterator();
            EventInfo remove;
            while (iterator.hasNext())
            {
                remove = iterator.next();
                if (name.equals(remove.getProvider()))
                {
                    if (this.debugEnabled)
                        remove.logState("RM wait ALL->", System.currentTimeMillis());
                    this.pendingEvents.remove(remove);
                }
            }
            for (Page s:this.streams)
            {
                s.removeProviderBubbles(name);
            }
            try
            {
                // If the SDK service is not yet bound, getSdkService starts binding and returns
                // null, and the SDK-side removal is skipped this time.
                IGarrivanSDKService service = this.getSdkService();
                if (service != null)
                    service.removeAllBubbles(name);
            }
            catch (RemoteException e)
            {
                // Ignored.
            }
        }
    }

    /**
     * No active network counts as not connected. Connecting or suspended states also count as not
     * connected.
     */
    final boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) this.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getState() == NetworkInfo.State.CONNECTED : false;
    }

    /**
     * Masks are reloaded from the store first; updateProviderFlags then fills in the providers
     * still left at zero.
     */
    final void refreshProviders()
    {
        PluginStore store = PluginStore.getInstance(this);

        for (PromptRecord prompt : this.providers)
        {
            prompt.loadMask(store);
        }
        this.updateProviderFlags();
    }


    /**
     * Drop the events of the provider named in the intent.
     *
     * @param intent
     */
    void removeProviderFromIntent(Intent intent)
    {
        String name = intent.getStringExtra("com.elrilor.garrivan.provider");
        this.removeProviderEvents(name);
    }

    /**
     * Start up weather updates.
     */
    private void updateWeather(SharedPreferences prefs)
    {
        // Defaults to enabled, matching the weather_enabled default in onSharedPreferenceChanged.
        boolean enabled = prefs.getBoolean("weather_enabled", true);
        if (enabled)
        {
            this.startServiceThread(WeatherService.class.getName());
        }
    }

    /**
     * Run ResetStartRunnable for the service on a worker thread.
     */
    void startServiceThread(String serviceClass)
    {
        // Each call starts a new thread running ResetStartRunnable for the class.
        new Thread(new ResetStartRunnable(this, serviceClass)).start();
    }

    /**
     * Pending events are searched before the pages, and pages in order, so the first match found
     * wins.
     */
    private EventInfo findEventById(String key)
    {
        EventInfo result = this.findPendingEvent(key);
        if (result == null)
        {
            for (Page s : this.streams)
            {
                result = s.getInfoByKey(key);
                if(result!=null)
                    break;
            }
        }
        return result;
    }

    /**
     * ORs together all mask bits already in use. Every provider still at zero then gets the
     * complement. For example, masks 1, 2 and 0 give a union of 3, and the third provider gets ~3,
     * meaning every bit except the lowest two.
     */
    private void updateProviderFlags()
    {
        int mask = 0;
        for (PromptRecord p : this.providers)
        {
            mask |= p.mask;
        }
        int unknownMask = ~mask;
        for (PromptRecord p : this.providers)
        {
            if (p.mask == 0)
            {
                p.mask = unknownMask;
            }
        }
    }

    /**
     * Set attribute on an existing event.
     */
    void applyEventValues(Intent intent)
    {
        String key = EventInfo.makeKey(intent.getStringExtra("com.elrilor.garrivan.provider"), intent.getStringExtra("com.elrilor.garrivan.syncid"));
        String value = intent.getStringExtra("com.elrilor.garrivan.extra_values");
        // An empty value does nothing. Malformed JSON fails in the JSONObject constructor, so no
        // value is applied and the stack trace is printed.
        if (!TextUtils.isEmpty(value))
        {

            EventInfo info = this.findEventById(key);
            if (info != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(value);
                    Iterator<String> iterator = obj.keys();
                    String extraKey;
                    while (iterator.hasNext())
                    {
                        extraKey = iterator.next();
                        // Each JSON key is copied onto the event as a string value.
                        info.putExtraValue(extraKey, obj.getString(extraKey));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches on the full key, which is built by EventInfo.makeKey from provider and sync id.
     */
    private EventInfo findPendingEvent(String key)
    {
        EventInfo result = null;
        for (EventInfo info : this.pendingEvents)
        {
            if (info.getKey().equals(key))
            {
                result = info;
                break;
            }
        }

        return result;
    }

    /**
     * Removing before posting leaves at most one dispatch waiting, so several calls before the
     * handler runs lead to a single run.
     */
    final void scheduleDispatch()
    {
        this.handler.removeCallbacks(this.dispatchTask);
        this.handler.post(this.dispatchTask);
    }

    /**
     * Someone else wants us to expire an event.
     *
     * @param intent
     */
    void expireEvent(Intent intent)
    {
        // Only marks the event expired; the event stays where it is until other code acts on the
        // expiry. A missing event is just logged.
        String key = EventInfo.makeKey(intent.getStringExtra("com.elrilor.garrivan.provider"), intent.getStringExtra("com.elrilor.garrivan.syncid"));
        EventInfo event = this.findEventById(key);
        if (event != null)
        {
            if (this.debugEnabled)
                event.logState("Called Expire", System.currentTimeMillis());
            event.expireNow();
        }
        else
            Log.d(TAG_WP, "Failed to find " + key + " to expire.");
    }

    /**
     * Rebroadcast an event from an unknown provider, or queue it.
     */
    void forwardIntentEvent(Intent intent)
    {
        // An event from a provider with no recorded name is wrapped and rebroadcast, with action
        // 1, to the intent's own provider_broadcast action. Without that action it is dropped.
        // Events from known providers are queued.
        String providerName = intent.getStringExtra("com.elrilor.garrivan.provider");
        if (!this.providerNames.containsKey(providerName))
        {
            String out = intent.getStringExtra("com.elrilor.garrivan.provider_broadcast");
            if (!TextUtils.isEmpty(out))
            {
                Intent fwd = new Intent(out);
                fwd.putExtra("com.elrilor.garrivan.event_intent", intent);
                fwd.putExtra("com.elrilor.garrivan.provider", providerName);
                fwd.putExtra("com.elrilor.garrivan.garrivan_action", 1);
                this.sendBroadcast(fwd);
            }
        }
        else
            this.queueEvent(intent);
    }

    /**
     * Add an event to the queue.
     */
    private void queueEvent(Intent intent)
    {
        // Built from the whole intent and queued; placement waits for processInputQueue, which the
        // draw request below leads to.
        EventInfo info = new EventInfo(getResources(), intent);
        this.inputQueue.add(info);
        if (this.engine != null)
            this.engine.scheduleDraw();
    }

    /**
     * Load a background image from a file.
     */
    private Bitmap loadBackgroundFile(String filePath)
    {
        // Decodes with a sample factor of 1. Any error is logged and null is returned, which makes
        // loadBackground fall back to the bundled asset.
        Bitmap result = null;
        try
        {
            if (this.debugEnabled)
                Log.d(TAG_WP, "Loading Background " + filePath);
            result = GarrivanUtils.decodeSampledBitmapRetry(this.getContentResolver(), Uri.fromFile(new File(filePath)), 1);
        }
        catch (OutOfMemoryError e)
        {
            Log.d(TAG_WP, "Out Of Memory Error Loading background");
        }
        catch (Exception e)
        {
            Log.d(TAG_WP, "Exception Loading background");
        }
        return result;
    }

    /**
     * Rebuilds the schedule from every enabled store row. Column 0 is the row id, 1 the logged
     * name, 4 the wait and 5 a time value.
     */
    final void loadStartSchedule()
    {
        PluginStore store = PluginStore.getInstance(getBaseContext());
        ArrayList<ScheduledItem> newSchedule = new ArrayList<ScheduledItem>();
        Cursor cursor = null;
        long now = System.currentTimeMillis() / 1000;
        try
        {
            int nowInt = (int)now;
            cursor = store.queryAll();
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    if (this.debugEnabled)
                        Log.d(TAG_WP, "checkStartServices " + cursor.getString(1));

                    int enabled = cursor.getInt(6);
                    boolean enableBit = PluginStore.hasEnabledBit(enabled);
                    if (enableBit)
                    {
                        int offset = cursor.getInt(5);
                        int duration = cursor.getInt(4);
                        // The next start is the column 5 value plus the wait, but never earlier
                        // than now. For example, 1000 plus 1800 gives 2800, which becomes 5000
                        // when now is 5000 and stays 2800 when now is 2000.
                        int nextStart = offset + duration;
                        int used = nextStart < nowInt ? nowInt : nextStart;
                        newSchedule.add(new ScheduledItem(this, cursor.getLong(0), used));
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        this.sortStartSchedule(newSchedule);
        this.runAction(Command.SET_ALL, newSchedule);
    }

    /**
     * Schedule every enabled service to start now and register its provider.
     */
    final void checkStartServices()
    {
        // Unlike loadStartSchedule, every enabled row is scheduled for the current second, and its
        // class name (column 3) is added as a provider.
        PluginStore store = PluginStore.getInstance(getBaseContext());
        ArrayList<ScheduledItem> newSchedule = new ArrayList<ScheduledItem>();
        Cursor cursor = null;
        long now = System.currentTimeMillis() / 1000;
        try
        {
            int nowInt = (int)now;
            cursor = store.queryAll();
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    if (this.debugEnabled)
                        Log.d(TAG_WP, "checkStartServices " + cursor.getString(1));

                    if (PluginStore.hasEnabledBit(cursor.getInt(6)))
                    {
                        this.addProvider(cursor.getString(3));
                        newSchedule.add(new ScheduledItem(this, cursor.getLong(0), nowInt));
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        this.sortStartSchedule(newSchedule);
        this.runAction(Command.SET_ALL, newSchedule);
    }

    final void scheduleDelayedStart()
    {
        // StartupRunnable runs on the handler ten seconds after this call.
        this.handler.postDelayed(new StartupRunnable(this), 10 * 1000);
    }

    final SdkClient getSdkClient()
    {
        if(this.sdkClient==null)
            this.sdkClient = new SdkClient(this.getBaseContext());

        return this.sdkClient;
    }

    /**
     * Returns null until sdkService is set. Each null result asks bindSdkService to bind, which
     * does nothing while a connection already exists.
     */
    final IGarrivanSDKService getSdkService()
    {
        if (this.sdkService != null)
            return this.sdkService;

        this.bindSdkService();
        return null;
    }


    /**
     * Non-null from bindSdkService until unbindSdkService. It guards against binding twice.
     */
    private ServiceConnection sdkConnection;
    IGarrivanSDKService sdkService;
    private void bindSdkService()
    {
        if (this.sdkConnection == null)
        {
            this.sdkConnection = new SdkServiceConnection(this);
            this.bindService(new Intent(this, GarrivanSDKService.class), this.sdkConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindSdkService()
    {
        if (this.sdkConnection != null)
        {
            this.unbindService(this.sdkConnection);
            this.sdkConnection = null;
        }
    }

    final void updateStreamPosition()
    {
        // Position 3 keeps the stored stripTop and only clamps it: first to at least the padding
        // top, then so that all streams end on screen. With padding 10, three streams 60 high and
        // an 800 pixel screen, 700 becomes 620. The bottom clamp runs last, so streams taller than
        // the screen can push the strip above the padding.
        if (this.streamPosition.equals(PrefSettings.positionValues[3]))
        {
            this.blackStrip.getPadding(this.paddingRect);
            int top = this.paddingRect.top;
            int totalHeight = this.streams.size() * this.bubbleHeight;
            if (this.stripTop < top)
                this.stripTop = top;
            if (this.stripTop + totalHeight > this.screenHeight)
                this.stripTop = this.screenHeight - totalHeight;
        }
        else
        {
            // Other positions are fixed: the padding top plus 45, plus 1.5 bubble heights per
            // step. With bubbleHeight 60 the step is 90, so position 2 sits 225 pixels below the
            // padding top.
            int strip = this.bubbleHeight * 3 / 2;
            this.blackStrip.getPadding(this.paddingRect);
            this.stripTop = this.paddingRect.top + 45;
            if (this.streamPosition.equals(PrefSettings.positionValues[1]))
                this.stripTop += strip;
            if (this.streamPosition.equals(PrefSettings.positionValues[2]))
                this.stripTop += (2 * strip);
        }
    }

    final void updateStreamIndices()
    {
        int count = this.streams.size();
        for (int i = 0; i < count; i++)
        {
            Page s = this.streams.get(i);
            // Each page gets its index in streams.
            s.setMask(i);
        }
    }

    /**
     * Recompute per-stream scroll speeds and the bubble limit from the stream
     * speed.
     */
    final void updateStreamSpeed()
    {
        // With no streams nothing changes, including bubbleLimit. The speed of stream i is
        // speedFactor × (1 − i × 0.75 / n) × (speed × 0.032) + 0.2. With three streams, speed 25
        // and speedFactor 1, that gives 1.0, 0.8 and 0.6, so later streams move slower. Both
        // branches set the same speeds; only bubbleLimit differs.
        if (this.streams.size() > 0)
        {
            float rand = 0.75f;
            float step = rand / this.streams.size();
            if (this.streamSpeed > 25)
            {
                this.bubbleLimit = 5;
                for (int i = 0; i < this.streams.size(); i++)
                {
                    Page stream = this.streams.get(i);
                    stream.scrollSpeed = this.speedFactor * (1.0f - i * step) * (this.streamSpeed * 0.032f) + 0.2f;
                }
            }
            else
            {
                this.bubbleLimit = (int) (-1.8f * this.streamSpeed + 50);
                for (int i = 0; i < this.streams.size(); i++)
                {
                    Page stream = this.streams.get(i);
                    stream.scrollSpeed = this.speedFactor * (1.0f - i * step) * (this.streamSpeed * 0.032f) + 0.2f;
                }
            }
        }
    }

    /**
     * Clears the bubble store and starts binding the SDK service before anything else. The
     * listener is registered before the manual null-key call, which therefore applies every
     * setting while engine is still null, so the engine-only steps are skipped. super.onCreate
     * runs last.
     */
    @Override
    public void onCreate()
    {
        Resources res = this.getResources();

        BubbleStore.getInstance(this.getBaseContext()).deleteAll();

        this.bindSdkService();

        this.moveSpeedThreshold = res.getDimension(R.dimen.move_speed_threshold);

        this.offscreenY = res.getDimensionPixelOffset(R.dimen.offscreen_y);
        this.releaseY = res.getDimension(R.dimen.release_y);
        this.speedFactor = res.getDimension(R.dimen.speed_factor);
        this.bubblePadding = res.getDimensionPixelSize(R.dimen.bubble_padding);

        this.blackStrip = (NinePatchDrawable) res.getDrawable(R.drawable.bk_black_strip);
        // 168 of 255, so the strip is partly see-through.
        this.blackStrip.setAlpha(168);

        this.prefs = this.getSharedPreferences("settings", MODE_PRIVATE);
        Editor edit = this.prefs.edit();
        edit.putBoolean("running", true);
        edit.commit();
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        
        this.pimReceiver = new PIMEventReceiver(this);
        
        this.registerReceiver(this.pimReceiver, new IntentFilter("com.elrilor.garrivan.wallpaper_receiver"));
        
        this.registerReceiver(this.shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        this.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        this.prefChangeReceiver = new PrefChangeReceiver(this);
        this.registerReceiver(this.prefChangeReceiver, new IntentFilter("aro.garrivan.settings"));

        // The null key runs every "key == null" branch, which registers or disables each built-in
        // service according to the stored settings.
        this.onSharedPreferenceChanged(this.prefs, null);
        this.scheduleDelayedStart();
        this.registerReceiver(this.timeChangeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        this.registerReceiver(this.timeChangeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        this.registerReceiver(this.timeChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        super.onCreate();
    }

    /**
     * Each call replaces the field, so only the most recently created engine receives scheduleDraw
     * calls.
     */
    @Override
    public Engine onCreateEngine()
    {
        this.engine = new GarrivanWallpaperEngine(this);
        return this.engine;
    }

    /**
     * Stops drawing first, then removes receivers, observers, the SDK binding and the preference
     * listener. The listener is removed before "running" is written false, so that last write does
     * not call back into this service.
     */
    @Override
    public void onDestroy()
    {
        Log.d(TAG_WP,"Garrivan onDestroy");
        this.engine.stopDrawing();
        if (this.smsReceiver != null)
        {
            this.unregisterReceiver(this.smsReceiver);
            this.smsReceiver = null;
        }
        if (this.calendarObserver != null)
        {
            this.getContentResolver().unregisterContentObserver(this.calendarObserver);
            this.calendarObserver = null;
        }
        if (this.callLogObserver != null)
        {
            this.getContentResolver().unregisterContentObserver(this.callLogObserver);
            this.callLogObserver = null;
        }

        this.unbindSdkService();
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        // One call drops all three filters registered for this receiver.
        this.unregisterReceiver(this.timeChangeReceiver);
        this.unregisterReceiver(this.pimReceiver);
        this.pimReceiver = null;
        this.unregisterReceiver(this.prefChangeReceiver);
        this.prefChangeReceiver = null;
        this.unregisterReceiver(this.shutdownReceiver);
        this.unregisterReceiver(this.connectivityReceiver);
        this.shutdownReceiver = null;
        this.engine = null;

        if(this.sdkClient!=null)
        {
            this.sdkClient.close();
            this.sdkClient = null;
        }
        

        Editor edit = this.prefs.edit();
        edit.putBoolean("running", false);
        edit.commit();
        super.onDestroy();
    }

    /**
     * A null key means apply everything. A real key runs only its own branch, or the Facebook,
     * Twitter and weather request and poll-time branches that react to real keys only.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (this.debugEnabled)
            Log.d(TAG_WP, "Garrivan onSharedPreferenceChanged " + key);
        
        if (key == null || "background".equals(key))
        {
            this.loadBackground(true);
        }
        if (key == null || "DEBUG".equals(key))
        {
            this.debugEnabled = sharedPreferences.getBoolean("DEBUG", false);

            if (key != null)
                Log.d(TAG_WP, "DEBUG=" + this.debugEnabled);
        }
        // Turning the request on opens the Facebook sign-in activity in a new task. Turning it off
        // clears facebook_enabled, and that commit runs this method again for the facebook_enabled
        // branch.
        if (key != null && "facebook_requested".equals(key))
        {
            boolean requestedFacebook = sharedPreferences.getBoolean("facebook_requested", false);
            if (requestedFacebook)
            {
                Intent activity = new Intent(this, FacebookAct.class);
                // New task, kept out of the recent apps list.
                activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                this.startActivity(activity);
            }
            else
                this.setBooleanPref(sharedPreferences, "facebook_enabled", false);
        }

        // A poll time change re-registers the service only while it is enabled; registering again
        // moves its start to now.
        if (key != null && "facebook_poll_time".equals(key))
        {
            if (sharedPreferences.getBoolean("facebook_enabled", false))
                this.startFacebookPolling(sharedPreferences);
        }
        // On a null key with Facebook disabled, this still runs stopFacebookService, which saves a
        // disabled row if none exists and clears the token.
        if (key == null || "facebook_enabled".equals(key))
        {
            boolean facebookEnabled = sharedPreferences.getBoolean("facebook_enabled", false);

            if (facebookEnabled)
            {
                Editor edit = sharedPreferences.edit();
                // facebook_prompted is set to 3 whenever Facebook is enabled.
                edit.putInt("facebook_prompted", 3);
                edit.commit();
                this.startFacebookPolling(sharedPreferences);
                if (!TextUtils.isEmpty(this.pendingFacebookService))
                {
                    this.queueRemoval(this.pendingFacebookService, 0);
                    this.pendingFacebookService = null;
                }

            }
            else
            {
                this.setBooleanPref(sharedPreferences, "facebook_requested", false);
                this.stopFacebookService(sharedPreferences);
            }
        }

        // Same flow as the Facebook request branch, with the Twitter authorization activity.
        if (key != null && "twitter_requested".equals(key))
        {
            boolean twitterRequested = sharedPreferences.getBoolean("twitter_requested", false);
            if (twitterRequested)
            {
                Intent activity = new Intent(this.getApplicationContext(), TwitterAuthorizeActivity.class);
                // New task, kept out of the recent apps list.
                activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                this.startActivity(activity);
            }
            else
                this.setBooleanPref(sharedPreferences, "twitter_enabled", false);
        }
        if (key != null && "twitter_poll_time".equals(key))
        {
            if (sharedPreferences.getBoolean("twitter_enabled", false))
                this.startTwitterPolling(sharedPreferences);
        }
        if (key == null || "twitter_enabled".equals(key))
        {
            boolean twitterEnabled = sharedPreferences.getBoolean("twitter_enabled", false);
            if (twitterEnabled)
            {
                Editor edit = sharedPreferences.edit();
                edit.putInt("twitter_prompted", 3);
                edit.commit();
                this.startTwitterPolling(sharedPreferences);
                if (!TextUtils.isEmpty(this.pendingTwitterService))
                {
                    this.queueRemoval(this.pendingTwitterService, 0);
                    this.pendingTwitterService = null;
                }
            }
            else
            {
                this.setBooleanPref(sharedPreferences, "twitter_requested", false);
                this.stopTwitterService(sharedPreferences);
            }
        }
        // Clamped to 1..50, with a default of 25; 80 becomes 50. The value goes to the SDK client
        // only for real changes, not on the startup pass.
        if (key == null || "stream_speed".equals(key))
        {
            int intSpeed = GarrivanUtils.getIntPref(sharedPreferences, "stream_speed", 25);
            if (intSpeed > 50)
                intSpeed = 50;
            if (intSpeed < 1)
                intSpeed = 1;
            if (key != null)
            {
                this.getSdkClient().sendSetting(1, String.valueOf(intSpeed));
            }
            this.streamSpeed = intSpeed;
            this.updateStreamSpeed();
        }

        // strip_top is reread each time. dragStrip is set only for a real change to position 3
        // while an engine exists.
        if (key == null || "stream_pos".equals(key))
        {
            this.streamPosition = sharedPreferences.getString("stream_pos", this.streamPosition);
            this.stripTop = sharedPreferences.getInt("strip_top", this.stripTop);
            if (this.engine != null && key != null)
            {
                if (this.debugEnabled)
                    Log.d(TAG_WP, "KEY_STREAM_POS = " + this.streamPosition);
                if (this.streamPosition.equals(PrefSettings.positionValues[3]))
                {
                    this.engine.dragStrip = true;
                    this.updateStreamPosition();
                }
            }
        }

        if (key != null && "gmail_enabled".equals(key))
        {
        }

        // Calendar defaults to on. The service is registered on every enable, and the observer is
        // added only once, watching descendant URIs of the events URI. A wait of -1 is stored for
        // this event-driven service.
        if (key == null || "calendar_enabled".equals(key))
        {
            // register calendar events.
            boolean calendarEnabled = sharedPreferences.getBoolean("calendar_enabled", true);
            String className = CalendarService.class.getName();
            if (calendarEnabled)
            {
                if (this.calendarObserver == null)
                {
                    this.registerService("Calendar", "com.elrilor.garrivan", className, -1, true);
                    this.calendarObserver = new ChangeObserver(this, this.handler, className);
                    this.getContentResolver().registerContentObserver(Events.eventsUri, true, this.calendarObserver);
                }
                else
                {
                    this.registerService("Calendar", "com.elrilor.garrivan", className, -1, true);
                }
            }
            else
            {
                if (this.calendarObserver != null)
                {
                    this.getContentResolver().unregisterContentObserver(this.calendarObserver);
                    this.calendarObserver = null;
                }
                this.updateServiceRegistration("Calendar", "com.elrilor.garrivan", className, -1);
            }
        }
        // Same pattern as the calendar branch, but the call log observer does not watch descendant
        // URIs.
        if (key == null || "calls_enabled".equals(key))
        {
            boolean callsEnabled = sharedPreferences.getBoolean("calls_enabled", true);
            String className = MissedCallService.class.getName();
            if (callsEnabled)
            {
                if (this.callLogObserver == null)
                {
                    this.registerService("Missed Calls", "com.elrilor.garrivan", className, -1, true);
                    this.callLogObserver = new ChangeObserver(this, this.handler, className);
                    this.getContentResolver().registerContentObserver(CallLog.CONTENT_URI, false, this.callLogObserver);
                }
                else
                {
                    this.registerService("Missed Calls", "com.elrilor.garrivan", className, -1, true);
                }
            }
            else
            {
                if (this.callLogObserver != null)
                {
                    this.getContentResolver().unregisterContentObserver(this.callLogObserver);
                    this.callLogObserver = null;
                }
                this.updateServiceRegistration("Missed Calls", "com.elrilor.garrivan", className, -1);
            }
        }
        // Unlike calendar and calls, the service is registered only when the SMS receiver is first
        // created, so enabling again while on does not re-register it.
        if (key == null || "sms_enabled".equals(key))
        {
            boolean smsEnabled = sharedPreferences.getBoolean("sms_enabled", true);
            String className = SMSService.class.getName();
            if (smsEnabled)
            {
                if (this.smsReceiver == null)
                {
                    this.registerService("SMS", "com.elrilor.garrivan", className, -1, true);
                    this.smsReceiver = new ActionReceiver(this, className);
                    this.registerReceiver(this.smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                }
            }
            else
            {
                if (this.smsReceiver != null)
                {
                    this.unregisterReceiver(this.smsReceiver);
                    this.smsReceiver = null;
                }
                this.updateServiceRegistration("SMS", "com.elrilor.garrivan", className, -1);
            }
        }
        // Registered with a fixed 1800 second wait, not a preference value.
        if (key == null || "weather_enabled".equals(key))
        {
            boolean weatherEnabled = sharedPreferences.getBoolean("weather_enabled", true);
            String className = WeatherService.class.getName();
            if (weatherEnabled)
            {
                this.registerService("Weather", "com.elrilor.garrivan", className, 60 * 30, true);
            }
            else
            {
                this.updateServiceRegistration("Weather", "com.elrilor.garrivan", className, 60 * 30);
            }
        }

        if (key != null)
        {
            // weather support
            if ("use_GPS".equals(key) || "GPS_location".equals(key) || "city_location".equals(key) || "units".equals(key))
            {
                Log.d("WX", "onSharedPreferenceChanged " + key);
                this.updateWeather(sharedPreferences);
            }
        }
    }
}
