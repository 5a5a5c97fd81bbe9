package com.garrivan.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elrilor.garrivan.storage.BubbleStore;
import com.elrilor.garrivan.storage.DataHelper;
import com.elrilor.garrivan.storage.PluginStore;
import com.elrilor.garrivan.storage.StatusStore;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.PluginService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part for the wallpaper in Robolectric (test code, not a stand-in of an outside
 * server): binds GarrivanSDKService for whoever binds it, creates GarrivanService and its engine
 * as the wallpaper manager does, gives the engine a surface whose canvas draws into a Bitmap
 * ({@link #screen}), shows it, and while the main looper runs starts each service the app starts.
 */
public class WallpaperHost implements SurfaceHolder {
    /** A plugin as a third party writes one: posts {@link #messages} when started. */
    public static class Plugin extends PluginService {
        public static BubbleMessage[] messages = {};

        public Plugin() {
            super(0, 0);
        }

        @Override
        protected void onPluginStart() {
            for (BubbleMessage message : messages) {
                handleBubble(message);
            }
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final Bitmap screen;
    public GarrivanService service;
    public GarrivanWallpaperEngine engine;
    /** Each service start the app asked for, in order */
    public final List<Intent> started = new ArrayList<Intent>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public WallpaperHost(int width, int height) {
        Plugin.messages = new BubbleMessage[0];
        // A new process: the stores open this test's database.
        for (Class<?> store : new Class<?>[] {DataHelper.class, BubbleStore.class, PluginStore.class, StatusStore.class}) {
            ReflectionHelpers.setStaticField(store, "instance", null);
        }
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        String sdk = GarrivanSDKService.class.getName();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName(app, sdk),
                new ComponentName(app, sdk), Robolectric.buildService(GarrivanSDKService.class).create().get().onBind(null));
    }

    /** Starts the wallpaper and shows it. */
    public WallpaperHost show() {
        service = Robolectric.buildService(GarrivanService.class).create().get();
        engine = (GarrivanWallpaperEngine) service.onCreateEngine();
        engine.onCreate(this);
        engine.onSurfaceCreated(this);
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
        engine.onVisibilityChanged(true);
        return this;
    }

    /**
     * Runs the app for this long (main looper time, in steps of 100 ms); after each step the
     * services it started (on any thread) are created if new and handed their intents.
     */
    @SuppressWarnings("unchecked")
    public void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                    try {
                        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    running.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, started.size());
            }
        }
    }

    /** Runs the app until done holds, waiting for the clock where the app waits for it (at most 10 s) */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            run(100);
        }
    }

    /** Writes the screen as target/start/NAME.png */
    public void save(String name) throws IOException {
        save(screen, name);
    }

    /** Writes the picture as target/start/NAME.png */
    public static void save(Bitmap picture, String name) throws IOException {
        new File("target/start").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger's action at (x, y) on the wallpaper */
    public void touch(int action, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
