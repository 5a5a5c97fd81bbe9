/*
 * Checks PrefSettings against a running WallpaperHost. With no wallpaper running, the first launch
 * is sent on to StartupAct. Once the wallpaper and a saved plugin have started, the preference
 * tree is searched by title to check the calendar, plugin and stream-speed entries. Clicks and
 * value changes are then followed through to the running wallpaper, by waiting for the plugin to
 * restart and by reading the service's streamSpeed field.
 */
package com.elrilor.garrivan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.elrilor.garrivan.calendar.Calendars;
import com.elrilor.garrivan.welcome.StartupAct;
import com.elrilor.garrivan.storage.PluginStore;
import com.garrivan.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class PrefSettingsTest {
    /**
     * The plugin's class name, which is matched against the component of each intent the host has
     * started.
     */
    static final String PLUGIN = WallpaperHost.Plugin.class.getName();

    /** The first preference of this type and title in the group or its categories */
    static <T extends Preference> T find(PreferenceGroup group, String title, Class<T> type) {
        // Searches depth first and checks the type before the title, so a preference with the
        // right title but the wrong type is skipped. Categories are searched recursively, but
        // nested PreferenceScreens are not, so an item on a sub-screen is found only by searching
        // that screen itself. Returns null when nothing matches.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p) && title.equals(String.valueOf(p.getTitle()))) {
                return type.cast(p);
            }
            T inner = p instanceof PreferenceGroup && !(p instanceof PreferenceScreen) ? find((PreferenceGroup) p, title, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static boolean pluginStarted(WallpaperHost host) {
        return host.started.stream().anyMatch(intent -> PLUGIN.equals(intent.getComponent().getClassName()));
    }

    @Test
    public void startupUntilTheWallpaperRunsThenEachChangeReachesIt() throws Exception {
        // With no wallpaper running yet, this launch redirects to StartupAct and finishes.
        PrefSettings first = Robolectric.buildActivity(PrefSettings.class).setup().get();
        assertEquals(StartupAct.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Installs the calendar provider stub and inserts two calendars, so the calendar settings
        // have two entries to list.
        CalendarProviderStub.install();
        for (String name : new String[] {"Work", "Home"}) {
            ContentValues calendar = new ContentValues();
            calendar.put(Calendars.getDisplayNameColumn(), name);
            first.getContentResolver().insert(Calendars.calendarsUri, calendar);
        }
        WallpaperHost host = new WallpaperHost(480, 800);
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("weather_enabled", false)
                .putString("calendar_accounts", "[\"Home\"]").commit();
        PluginStore.savePlugin(host.app, "Plugin", "com.elrilor.garrivan", PLUGIN, 3600, true, true);
        host.show();
        // The wallpaper's delayed start (10 s) starts the plugin, which then waits an hour.
        host.run(10000);
        // Waits for the plugin's first start. Clearing started afterwards means the later check
        // only sees new starts.
        host.runUntil(() -> pluginStarted(host));
        host.started.clear();

        PrefSettings act = Robolectric.buildActivity(PrefSettings.class).setup().get();
        PreferenceScreen root = act.getPreferenceScreen();

        PreferenceScreen items = find(root, "Displayable items", PreferenceScreen.class);
        for (String source : new String[] {"Calendar", "Missed calls", "SMS", "Weather", "Facebook", "Twitter"}) {
            // The source name is the assertion message, so a failure names the missing entry.
            assertTrue(source, find(items, source, CheckBoxPreference.class) != null);
        }
        PreferenceScreen calendar = find(items, "Calendar settings", PreferenceScreen.class);
        assertTrue(find(calendar, "Work", CheckBoxPreference.class).isChecked());
        assertFalse(find(calendar, "Home", CheckBoxPreference.class).isChecked());

        PreferenceScreen plugin = find(items, "Plugin settings", PreferenceScreen.class);
        assertTrue(find(items, "Plugin", CheckBoxPreference.class).isChecked());
        assertTrue(find(plugin, "Check for updates", ListPreference.class) != null);
        assertTrue(find(plugin, "Row", ListPreference.class) != null);
        // Index 1 of the plugin screen is its status line, which reads "Just Started." after the
        // start above.
        assertEquals("Just Started.", String.valueOf(plugin.getPreference(1).getTitle()));
        Preference checkNow = find(plugin, "Check now", Preference.class);
        // Calls the click listener directly. The plugin then has to start again, since the started
        // list was cleared earlier.
        checkNow.getOnPreferenceClickListener().onPreferenceClick(checkNow);
        host.runUntil(() -> pluginStarted(host));
        assertTrue(pluginStarted(host));

        ListPreference speed = find(root, "Stream speed", ListPreference.class);
        // Does what the framework does: the value is stored only when the change listener accepts
        // it.
        if (speed.getOnPreferenceChangeListener().onPreferenceChange(speed, "35")) {
            speed.setValue("35");
        }
        assertEquals("Speed: Fast", String.valueOf(speed.getSummary()));
        // Reads the service's private field by reflection, showing that choosing "35" reached the
        // running wallpaper as 35f.
        assertEquals(35f, (float) ReflectionHelpers.getField(host.service, "streamSpeed"), 0f);
    }
}
