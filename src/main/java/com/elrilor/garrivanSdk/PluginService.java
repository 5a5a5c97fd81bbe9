/*
 * Base service for a plug-in that talks to the Garrivan SDK service over a bound remote interface.
 * onCreate builds the provider and sender, then binds; onStartCommand dispatches each incoming
 * intent by its action extra, or queues it while sdkService is still null, and drainPendingIntents
 * replays the queue. Dispatch routes to overridable hooks whose defaults call scheduleShutdown,
 * which posts a delayed stop on the main-thread handler once activeCount counts no background
 * task. The remote helpers share one pattern: call through sdkService with the sender's provider
 * class name, and log and fall back to null, 0 or a no-op when unbound or on RemoteException.
 */
package com.elrilor.garrivanSdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garrivan.wallpaper.IGarrivanSDKService;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All plug-ins should extend this service, implement {@link #onPluginStart()}
 * and override {@link #onIntentReceived(Intent)} to handle intents coming from Garrivan.
 */
public abstract class PluginService extends Service {
    /**
     * Remote interface to the Garrivan service; stays null until a connection sets it, and every
     * remote helper below checks it before calling and falls back when it is null.
     */
    IGarrivanSDKService sdkService;
	/**
	 * Tied to the looper of the constructing thread, the main thread for a Service, so delayed
	 * plugin starts and stops run there.
	 */
	Handler handler = new Handler();

    /**
     * Icon resource ids kept only to pass to createSender in onCreate; 0 means no icon.
     */
    private int iconRes;
    private int highIconRes;
    private GarrivanProvider provider;
    private MessageSender sender;
    private Runnable pluginStartRunnable = new PluginStartRunnable(this);
    /**
     * Created lazily by onStartCommand on the first intent that arrives before binding; holds
     * Intents in arrival order and is emptied by drainPendingIntents.
     */
    private ConcurrentLinkedQueue pendingIntents;
    private ServiceConnection serviceConnection = new PluginServiceConnection(this);
    /**
     * Number of background tasks still running; scheduleShutdown does nothing while it is above
     * zero, so runBackgroundTask and onTaskDone must stay paired.
     */
    private AtomicInteger activeCount;

    /**
     * Construct a plug-in with the given provider icons.
     * 
     * @param iconRes
     *            The resource id of the provider icon, or 0 for none.
     * 
     * @param highIconRes
     *            The resource id of the high resolution provider icon, or 0 for none.
     */
    public PluginService(int iconRes, int highIconRes) {
        this.iconRes = iconRes;
        this.highIconRes = highIconRes;
        this.activeCount = new AtomicInteger(0);
    }

    /**
     * Pushes a new status for one message to the remote service; when unbound the update is only
     * logged and dropped.
     */
    private void updateBubbleStatus(String syncId, int status) {

        if (sdkService != null) {
            try {
                sdkService.updateMessages(sender.getProviderClassName(), syncId,
                        status);
            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " getMessageTag RemoteException "
                                + e.getMessage());
            }

        } else {
            Log.d("WPSDK", logTag() + " getMessageTag mGarrivanSDKService null");
        }
    }

    private void dispatchIntent(Intent intent) {
        // Intents without this extra read as 0 and go to onIntentReceived; any code not listed,
        // such as 7, falls to default and is ignored.
        int bubbleAction = intent.getIntExtra(
                "com.elrilor.garrivan.garrivan_action", 0);
        String syncId = intent.getStringExtra("com.elrilor.garrivan.syncid");
        // Action codes sent by Garrivan.
        switch (bubbleAction) {
        case 0:
            onIntentReceived(intent);
            break;

        case 1:
            scheduleShutdown();
            break;

        case 2:
            // Replaces any pending plugin start with one that runs 1000 ms later.
            scheduleDrain(1000);
            break;

        case 3:
            onSyncCancelled(syncId);
            break;

        case 4:
            onSyncFailed(syncId);
            break;

        case 5:
            onSyncStarted(syncId);
            break;

        case 6:
            onSyncFinished(syncId);
            break;

        case 8:
            onActionWithIntent(syncId, intent);
            break;

        default:
            break;
        }
    }

    /**
     * Chooses the last addBubble argument from the remove time: a nonzero time at or before now
     * gives 2, anything else gives 1, so a message with remove time 0 always gets 1.
     */
    private void sendBubble(BubbleMessage message) {

        if (sdkService != null) {

            long removeTime = message.getRemoveTime();
            if (removeTime != 0L && removeTime <= System.currentTimeMillis()) {
                try {
                    sdkService
                            .addBubble(sender.getProviderClassName(),
                                    message.getSyncId(), message.getGroupId(),
                                    message.getCreateTime(),
                                    message.getUserData(),
                                    2);
                } catch (RemoteException e) {
                    Log.d("WPSDK", logTag() + " sendBubble RemoteException "
                            + e.getMessage());
                }
                return;
            }
            try {
                sdkService
                        .addBubble(sender.getProviderClassName(),
                                message.getSyncId(), message.getGroupId(),
                                message.getCreateTime(), message.getUserData(),
                                1);
            } catch (RemoteException e) {
                Log.d("WPSDK", logTag() + " sendBubble RemoteException "
                        + e.getMessage());
            }

        } else {
            Log.d("WPSDK", logTag() + " sendBubble mGarrivanSDKService null");
        }
    }

    /**
     * Replays queued intents in arrival order through dispatchIntent; poll returns null once the
     * queue is empty, which ends the loop. Does nothing if no intent was ever queued.
     */
    void drainPendingIntents() {
        if (pendingIntents != null) {
            while (true) {
                Intent p = (Intent) pendingIntents.poll();
                if (p == null) {
                    break;
                }
                dispatchIntent(p);
            }
        }
    }

    private String logTag() {
        return "GarrivanService " + getClass().getName();
    }

    private void bindGarrivanService() {
        // Guards against binding twice. BIND_AUTO_CREATE starts the Garrivan service if it is
        // not already running.
        if (sdkService == null) {
            Intent intent = new Intent();
            intent.setClassName("com.elrilor.garrivan",
                    "com.garrivan.wallpaper.GarrivanSDKService");
            bindService(intent, this.serviceConnection,
                    Context.BIND_AUTO_CREATE);

        }
    }

    /**
     * Returns the id the remote service reports for the group and time, or null when unbound or
     * when the call throws, so callers must handle null.
     */
    protected String findOldestIdForGroup(String groupId, long createTime) {
        if (sdkService != null) {
            try {
                return sdkService.findOldestBubbleId(
                        sender.getProviderClassName(), groupId, createTime);
            } catch (RemoteException e) {
                Log.d("WPSDK", logTag()
                        + " findOldestIdForGroup RemoteException "
                        + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " findOldestIdForGroup mGarrivanSDKService null");
        return null;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onPluginReady() {

    }

    /**
     * Starts a background task and counts it as active until it is done.
     */
    protected final void runBackgroundTask(int maxAttempts, int delayMs, Object data) {
        // Counted before the task starts, so a scheduleShutdown triggered meanwhile sees a
        // positive count; onTaskDone decrements it again.
        adjustActiveCount(true);
        new RetryTask(this, 0, maxAttempts, delayMs,
                data).execute();
    }

    /**
     * Called for intents that carry no Garrivan action. Subclasses should override and handle
     * these messages.
     */
    protected void onIntentReceived(Intent intent) {
        // Default handling only schedules a stop, so a subclass that does not override this lets
        // the service end about 2000 ms later when no task is active.
        scheduleShutdown();
    }

    protected void handleBubble(BubbleMessage message) {
        // Sent both through the remote service, when bound, and through the sender, which runs
        // even when unbound.
        sendBubble(message);

        sender.sendMessage(getBaseContext(), message);

    }

    /**
     * Like the other sync hooks, the default only schedules a stop.
     */
    protected void onSyncStarted(String syncId) {
        scheduleShutdown();
    }

    protected void onActionWithIntent(String eventKey, Intent intent) {
        scheduleShutdown();
    }

    protected void createBubble(String syncId, String key, String value) {
        // Delegates to the sender with this service as context; no remote call and no sdkService
        // check are involved.
        this.sender.updateMessageKeyValue(this, syncId, key, value);
    }

    protected void adjustActiveCount(boolean increment) {
        if (increment) {
            activeCount.incrementAndGet();
        } else {
            activeCount.decrementAndGet();
        }
    }

    /**
     * Default accepts every piece of data; subclasses can override to filter.
     */
    protected boolean isAccepted(Object data) {
        // By default we return true.
        return true;
    }

    /**
     * Returns the remote id list for this provider, or null when unbound or on RemoteException.
     */
    protected List getMessages(boolean includeReadMessages) {
        if (sdkService != null) {
            try {
                return sdkService.getBubbleIdList(
                        sender.getProviderClassName(), includeReadMessages);
            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " getMessages RemoteException "
                                + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " getMessages mGarrivanSDKService null");
        return null;
    }

    protected abstract void onPluginStart();

    protected void scheduleDrain(int delayMs) {
        // pluginStartRunnable is one shared instance, so removing it first leaves at most one start
        // pending.
        cancelDrain();
        // Runs on the main-thread handler after delayMs; dispatch action 2 uses 1000.
        handler.postDelayed(pluginStartRunnable, delayMs);
    }

    protected void onSyncFinished(String syncId) {
        scheduleShutdown();
    }

    /**
     * Called when the plug-in stops. Subclasses should clean up here.
     */
    protected void onPluginStop() {

    }

    protected void onSyncCancelled(String syncId) {
        scheduleShutdown();
    }

    protected void cancelDrain() {
        // Removes only pluginStartRunnable callbacks; stop runnables posted by scheduleShutdown
        // stay queued.
        handler.removeCallbacks(pluginStartRunnable);
    }

    protected void onSyncFailed(String syncId) {
        scheduleShutdown();
    }

    protected void onTaskDone() {
        adjustActiveCount(false);
        scheduleShutdown();
    }

    /**
     * Only acts when no background task is counted; with activeCount at 1, for example, the call
     * is a no-op and the later onTaskDone that brings it to 0 schedules the stop instead.
     */
    protected void scheduleShutdown() {
        if (activeCount.get() <= 0) {
            cancelDrain();
            // Each call posts a new StopServiceRunnable instance, so several calls within 2000 ms
            // leave several stops queued.
            handler.postDelayed(new StopServiceRunnable(this), 2000);
        }
    }

    /**
     * Returns 0 both when unbound or on failure and when there are truly no bubbles, so callers
     * cannot tell these apart.
     */
    protected int getActiveBubbleCount() {
        if (sdkService != null) {
            try {
                return sdkService.getBubbleCount(sender.getProviderClassName());

            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " getNumberOfActiveBubbles RemoteException "
                                + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " getNumberOfActiveBubbles mGarrivanSDKService null");
        return 0;
    }

    protected String getPluginData() {
        if (sdkService != null) {
            try {
                return sdkService.getPluginData(sender.getProviderClassName());

            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " getPluginData RemoteException "
                                + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " getPluginData mGarrivanSDKService null");
        return null;
    }

    protected void deleteMessageTag(String messageKey) {
        // The remote update is skipped when unbound, but the local expiry through the sender
        // always runs.
        updateBubbleStatus(messageKey, 5);
        sender.expireMessage(getBaseContext(), messageKey);
    }

    protected String getMessageTag(String messageKey) {
        if (sdkService != null) {
            try {
                return sdkService
                        .getUserData(sender.getProviderClassName(), messageKey);

            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " getMessageTag RemoteException "
                                + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " getMessageTag mGarrivanSDKService null");
        return null;
    }

    /**
     * Same fallback as getActiveBubbleCount: 0 also covers unbound and failed calls.
     */
    protected int countActiveBubblesForGroup(String groupId) {
        // 绑定成功，可以调用远程方法
        if (sdkService != null) {
            try {

                return sdkService.getBubbleCountFor(
                        sender.getProviderClassName(), groupId);

            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " countActiveBubblesForGroup RemoteException "
                                + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " countActiveBubblesForGroup mGarrivanSDKService null");
        return 0;
    }

    /**
     * Returns 0 when unbound or on RemoteException, which callers cannot distinguish from a status
     * of 0 reported remotely.
     */
    protected int getBubbleStatus(String messageKey) {
        // 绑定成功，可以调用远程方法
        if (sdkService != null) {
            try {

                return sdkService.getBubbleStatus(
                        sender.getProviderClassName(), messageKey);

            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " getBubbleStatus RemoteException "
                                + e.getMessage());
            }
        }
        Log.d("WPSDK", logTag() + " getBubbleStatus mGarrivanSDKService null");
        return 0;
    }

    /**
     * Fire-and-forget: when unbound or on failure the data is not saved and only a log line
     * records it.
     */
    protected void savePluginData(String customData) {

        if (sdkService != null) {
            try {

                sdkService.savePluginData(sender.getProviderClassName(),
                        customData);

            } catch (RemoteException e) {
                Log.d("WPSDK",
                        logTag() + " savePluginData RemoteException "
                                + e.getMessage());
            }
        } else {
            Log.d("WPSDK", logTag() + " savePluginData mGarrivanSDKService null");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service does not support binding.
        return null;
    }

    /**
     * The sender must exist before binding, since every remote helper and any dispatched intent
     * uses sender.getProviderClassName(); declared final so subclasses cannot skip this setup.
     */
    @Override
    public final void onCreate() {
        Log.d("WPSDK", logTag() + " onCreate");
        provider = new GarrivanProvider(this);
        sender = provider
                .createSender(this, this.iconRes, this.highIconRes);
        bindGarrivanService();
        super.onCreate();
    }

    /**
     * onPluginStop runs first, while sdkService may still be bound; unbinding is attempted only if
     * a connection was set, and the provider is released last.
     */
    @Override
    public final void onDestroy() {
        Log.d("WPSDK", logTag() + " onDestroy");

        onPluginStop();

        if (sdkService != null) {
            unbindService(this.serviceConnection);
        }

        if (provider != null) {
            provider.unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Declared final; subclasses receive intents through the dispatch hooks instead.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Cancel any pending plugin start before handling the new intent.
            cancelDrain();

            // Queue intents until the Garrivan service is bound.
            if (sdkService != null) {
                dispatchIntent(intent);
            } else {
                if (pendingIntents == null) {
                    pendingIntents = new ConcurrentLinkedQueue<Intent>();
                }
                pendingIntents.add(intent);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which can
        // deliver a null intent; the null check above skips that case.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        // Drops any pending plugin start before stopping the named service.
        cancelDrain();
        return super.stopService(name);
    }
}
