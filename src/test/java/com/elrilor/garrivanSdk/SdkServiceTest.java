/*
 * Tests the plugin SDK from a plugin's side. A PluginService subclass binds to GarrivanSDKService
 * through Robolectric's bind mapping, posts two bubbles and its data, and reads them back with its
 * query methods. A second service instance then reads the same group from BubbleStore. A separate
 * test runs DataHelper's upgrade on an in-memory database that holds only the plugins table.
 */
package com.elrilor.garrivanSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elrilor.garrivan.storage.BubbleStore;
import com.elrilor.garrivan.storage.DataHelper;
import com.garrivan.wallpaper.GarrivanSDKService;
import com.garrivan.wallpaper.GarrivanSdkServiceStub;
import com.garrivan.wallpaper.IGarrivanSDKService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkServiceTest {

    /** A plugin as a third party writes one: posts two bubbles and its data when started. */
    public static class TestPlugin extends PluginService {
        public TestPlugin() {
            super(0, 0);
        }

        @Override
        protected void onPluginStart() {
            // The two bubbles differ only in id, text and last argument; the assertions treat s1
            // as active and s2 as not.
            BubbleMessage live = new BubbleMessage("Anna", "s1", "anna", "hello", null, null, 0);
            // Read back later as the tag of s1.
            live.setUserData("u1");
            handleBubble(live);
            handleBubble(new BubbleMessage("Anna", "s2", "anna", "old", null, null, 1));
            savePluginData("next=3");
        }
    }

    @Before
    public void freshStores() {
        // Clears both singletons so each test opens fresh stores.
        ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BubbleStore.class, "instance", null);
    }

    @Test
    public void pluginBindsSdkServiceAndReadsItsBubbles() throws Exception {
        String sdk = GarrivanSDKService.class.getName();
        // Maps the bind intent for the SDK class name to the binder of a real service instance, so
        // the plugin's bindService receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName("com.elrilor.garrivan", sdk), new ComponentName("com.elrilor.garrivan", sdk),
                Robolectric.buildService(GarrivanSDKService.class).create().get().onBind(null));
        TestPlugin plugin = Robolectric.buildService(TestPlugin.class,
                new Intent().putExtra("com.elrilor.garrivan.garrivan_action", 2)).create().startCommand(0, 1).get();
        // Advances the main looper by one second so that binding and the posted work complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, plugin.getActiveBubbleCount());
        assertEquals(1, plugin.countActiveBubblesForGroup("anna"));
        assertEquals(Arrays.asList("s1"), plugin.getMessages(false));
        // true includes the inactive s2, while false returned only s1.
        assertEquals(2, plugin.getMessages(true).size());
        // s1 is the oldest id in group "anna" under the Long.MAX_VALUE bound.
        assertEquals("s1", plugin.findOldestIdForGroup("anna", Long.MAX_VALUE));
        assertEquals(2, plugin.getBubbleStatus("s2"));
        assertEquals("u1", plugin.getMessageTag("s1"));
        assertEquals("next=3", plugin.getPluginData());
        // It registers with the wallpaper under its own class name.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(sent ->
                sent.getIntExtra("com.elrilor.garrivan.garrivan_action", 0) == 1
                        && TestPlugin.class.getName().equals(sent.getStringExtra("com.elrilor.garrivan.provider_name"))));

        // A new service instance loads the same group back from BubbleStore.
        IGarrivanSDKService reloaded = GarrivanSdkServiceStub.asInterface(
                Robolectric.buildService(GarrivanSDKService.class).create().get().onBind(null));
        // The service keys the plugin's group by its class name.
        String group = TestPlugin.class.getName();
        assertEquals(1, reloaded.getBubbleCount(group));
        assertEquals(2, reloaded.getBubbleStatus(group, "s2"));
        assertEquals("next=3", reloaded.getPluginData(group));
    }

    @Test
    public void upgradeFromVersion2CreatesBubbleAndStatusTables() {
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table plugins (_id integer primary key autoincrement, name text, package text,"
                + " class text, wait integer, laststart integer, flags integer)");
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).onUpgrade(db, 2, 4);
        Cursor c = db.rawQuery("select name from sqlite_master where name in ('pluginbubbles', 'status')", null);
        // A count of 2 means the upgrade created both the pluginbubbles and status tables.
        assertEquals(2, c.getCount());
        c.close();
    }
}
