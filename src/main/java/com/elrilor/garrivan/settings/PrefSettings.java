package com.elrilor.garrivan.settings;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import com.garrivan.wallpaper.GarrivanService;
import com.garrivan.wallpaper.GarrivanUtils;
import com.garrivan.wallpaper.R;
import com.elrilor.garrivan.calendar.Calendars;
import com.elrilor.garrivan.facebook.FacebookService;
import com.elrilor.garrivan.facebook.FriendStore;
import com.elrilor.garrivan.storage.PluginStore;
import com.elrilor.garrivan.twitter.FriendDatabase;
import com.elrilor.garrivan.twitter.PostService;
import com.elrilor.garrivan.welcome.StartupAct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Class PrefSettings.
 */
public class PrefSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** The Constant advanceDayLabels. */
	private final static CharSequence[] advanceDayLabels = { "1 day in advance", "2 days in advance",
			"5 days in advance", "1 week in advance" };
	
	/** The Constant advanceDayValues. */
	public final static CharSequence[] advanceDayValues = { "1", "2", "5", "7" };

	/** The Constant hourLabels. */
	private final static CharSequence[] hourLabels = { "1 hour in advance", "2 hours in advance",
			"4 hours in advance", "8 hours in advance", "1 day in advance" };
	
	/** The Constant hourValues. */
	public final static CharSequence[] hourValues = { "1", "2", "4", "8", "24" };

	/** The Constant speedLabels. */
	private final static CharSequence[] speedLabels = { "Slow", "Medium", "Fast" };
	
	/** The Constant speedValues. */
	public final static CharSequence[] speedValues = { "15", "25", "35" };

	/** The Constant rowLabels. */
	private final static CharSequence[] rowLabels = { "Any Row", "Row 1", "Row 2", "Row 3", "Row 4", "Row 5",
			"Row 6", "Row 7", "Row 8", "Row 9", "Row 10" };
	
	/** The Constant rowValues. */
	public final static CharSequence[] rowValues = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };

	/** The Constant positionValues. */
	public final static CharSequence[] positionValues = { "top", "middle", "bottom", "user" };

	/** The Constant expireLabels. */
	private final static CharSequence[] expireLabels = { "Never Expire", "2 views", "5 views", "10 views",
			"15 views" };
	
	/** The Constant expireValues. */
	public final static CharSequence[] expireValues = { "0", "2", "5", "10", "15" };

	/** The Constant updateLabels. */
	private final static CharSequence[] updateLabels = { "Every 5 minutes", "Every 15 minutes",
			"Every 30 minutes", "Every hour", "Every 2 hours" };
	
	/** The Constant updateShortLabels. */
	final static CharSequence[] updateShortLabels = { "5 minutes", "15 minutes", "30 minutes", "hour",
			"2 hours" };
	
	/** The Constant updateValues. */
	public final static CharSequence[] updateValues = { "5", "15", "30", "60", "120" };
	
	/** The Constant updateSeconds. */
	public final static int updateSeconds[] = { 300, 900, 1800, 3600, 7200 };

	/** The Constant smsLabels. */
	private final static CharSequence[] smsLabels = { "1 day", "2 days", "5 days", "1 week" };
	
	/** The Constant smsValues. */
	private final static CharSequence[] smsValues = { "1", "2", "5", "7" };

	/** The Constant missedLabels. */
	private final static CharSequence[] missedLabels = { "1 day", "2 days", "5 days", "1 week" };
	
	/** The Constant missedValues. */
	private final static CharSequence[] missedValues = { "1", "2", "5", "7" };

	/** The Constant showLabels. */
	private final static String showLabels[] = { "Show all", "Show one", "Show none" };
	
	/** The Constant showValues. */
	private final static String showValues[] = { "90", "50", "0" };

	/** The prefs. */
	SharedPreferences prefs;

	/** The facebook pref. */
	CheckBoxPreference facebookPref;
	
	/** The twitter pref. */
	CheckBoxPreference twitterPref;
	
	/** The gps pref. */
	CheckBoxPreference gpsPref;
	
	/** The follow pref. */
	CheckBoxPreference followPref;

	/** The preference manager. */
	private PreferenceManager preferenceManager;
	
	/** The facebook change listener. */
	private Preference.OnPreferenceChangeListener facebookChangeListener = new FacebookSummaryChangeListener(
			this);
	
	/** The twitter change listener. */
	private Preference.OnPreferenceChangeListener twitterChangeListener = new TwitterSummaryChangeListener(
			this);
	
	/** The name comparator. */
	private Comparator<NamedItem> nameComparator = new NameComparator(this);

	/** The Constant providerClasses. */
	private static final String[] providerClasses = { "com.elrilor.garrivan.CalendarService",
			"com.elrilor.garrivan.MissedCallService", "com.elrilor.garrivan.SMSService",
			"com.elrilor.garrivan.weather.WeatherService", "com.elrilor.garrivan.facebook.FacebookService",
			"com.elrilor.garrivan.twitter.TwitterService" };

	/**
	 * Adds the check box category.
	 *
	 * @param pm the pm
	 * @param parent the parent
	 * @param key the key
	 * @param defValue the def value
	 * @param categoryTitleResId the category title res id
	 * @param titleResId the title res id
	 * @param p the p
	 * @return the check box preference
	 */
	private CheckBoxPreference addCheckBoxCategory(final PreferenceManager pm, final PreferenceScreen parent,
			final String key, final boolean defValue, final int categoryTitleResId, final int titleResId,
			final PreferenceScreen p) {
		return addCategoryWithPreference(pm, parent, key, defValue, false,
				getResources().getString(categoryTitleResId), getResources().getString(titleResId), p, null, null);
	}

	/**
	 * Adds the category with preference.
	 *
	 * @param pm the pm
	 * @param parent the parent
	 * @param key the key
	 * @param defValue the def value
	 * @param addAll the add all
	 * @param categoryTitle the category title
	 * @param checkTitle the check title
	 * @param p the p
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the check box preference
	 */
	private CheckBoxPreference addCategoryWithPreference(final PreferenceManager pm,
			final PreferenceScreen parent, final String key, final boolean defValue, final boolean addAll,
			final String categoryTitle, final String checkTitle, final PreferenceScreen p,
			final String providerClass, final PluginStore d) {
		final PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(categoryTitle);
		parent.addPreference(category);

		CheckBoxPreference preference;
		// A null key means the checkbox is backed by the plugin store row, not by a
		// shared-preferences key.
		if (key != null) {
			preference = createPrefCheckBox(checkTitle, key, defValue);
		} else {
			preference = createStoredCheckBox(providerClass, d);
		}
		category.addPreference(preference);
		category.addPreference(p);
		// Built-in categories come through addCheckBoxCategory with a null provider class. Their
		// sub-screens already added their own plugin entries, so only stored third-party plugins
		// get entries added here.
		if (!TextUtils.isEmpty(providerClass)) {
			addPluginEntries(pm, p, providerClass, addAll, d);
		}
		return preference;
	}

	/**
	 * Creates the stored check box.
	 *
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the check box preference
	 */
	private CheckBoxPreference createStoredCheckBox(final String providerClass, final PluginStore d) {
		CheckBoxPreference pref = null;
		Cursor c = null;
		try {
			c = d.queryByClass(providerClass);

			if (c != null) {
				// Only the first row for the class name is used. Column 0 is the row id and column
				// 1 the title. The method returns null when no row exists.
				if (c.moveToFirst()) {
					final long id = c.getLong(0);
					pref = new CheckBoxPreference(this);
					pref.setChecked(PluginStore.isEnabled(c));
					pref.setTitle(c.getString(1));
					pref.setOnPreferenceClickListener(new CheckBoxToggleListener(this, id));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return pref;
	}

	/**
	 * Creates the check box.
	 *
	 * @param title the title
	 * @param summary the summary
	 * @param key the key
	 * @param def the def
	 * @return the check box preference
	 */
	private CheckBoxPreference createCheckBox(final String title, final String summary, final String key,
			final boolean def) {
		final CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		// The checked state comes from the stored value under key, and def applies only when
		// nothing is stored yet.
		preference.setChecked(prefs.getBoolean(key, def));
		preference.setTitle(title);
		preference.setSummary(summary);
		return preference;
	}

	/**
	 * Creates the check box with listener.
	 *
	 * @param title the title
	 * @param summary the summary
	 * @param key the key
	 * @param def the def
	 * @param listener the listener
	 * @return the check box preference
	 */
	private CheckBoxPreference createCheckBoxWithListener(final String title, final String summary,
			final String key, final boolean def, final Preference.OnPreferenceClickListener listener) {
		final CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		// Uses def directly and never reads shared preferences, unlike createCheckBox and
		// createPrefCheckBox.
		preference.setChecked(def);
		preference.setTitle(title);
		if (!TextUtils.isEmpty(summary)) {
			preference.setSummary(summary);
		}
		preference.setOnPreferenceClickListener(listener);
		return preference;
	}

	/**
	 * Creates the pref check box.
	 *
	 * @param title the title
	 * @param key the key
	 * @param def the def
	 * @return the check box preference
	 */
	private CheckBoxPreference createPrefCheckBox(final String title, final String key, final boolean def) {
		final CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setChecked(prefs.getBoolean(key, def));
		preference.setTitle(title);
		return preference;
	}

	/**
	 * Creates the pref check box with listener.
	 *
	 * @param title the title
	 * @param key the key
	 * @param def the def
	 * @param listener the listener
	 * @return the check box preference
	 */
	private CheckBoxPreference createPrefCheckBoxWithListener(final String title, final String key,
			final boolean def, final Preference.OnPreferenceClickListener listener) {
		final CheckBoxPreference preference = createPrefCheckBox(title, key, def);
		preference.setOnPreferenceClickListener(listener);
		return preference;
	}

	/**
	 * Creates the view level pref.
	 *
	 * @param listener the listener
	 * @param title the title
	 * @return the list preference
	 */
	private ListPreference createViewLevelPref(final Preference.OnPreferenceChangeListener listener,
			final String title) {
		final ListPreference pref = new ListPreference(this);
		pref.setOnPreferenceChangeListener(listener);
		pref.setLayoutResource(R.layout.button);
		pref.setEntries(PrefSettings.showLabels);
		pref.setEntryValues(PrefSettings.showValues);
		pref.setTitle(title);
		// Preselects "Show one" (value "50"). No key is set, so the preference stores nothing by
		// itself and only the change listener acts on the choice.
		pref.setValueIndex(1);
		return pref;
	}

	/**
	 * Creates the last check pref.
	 *
	 * @param lastCheckSecs the last check secs
	 * @return the preference
	 */
	private Preference createLastCheckPref(final int lastCheckSecs) {
		final Preference stats = new Preference(this);
		// lastCheckSecs is in epoch seconds, and 0 means the provider has never checked.
		if (lastCheckSecs == 0) {
			stats.setTitle("Not started.");
		} else {
			final int now = (int) (System.currentTimeMillis() / 1000L);
			final int elapsed = now - lastCheckSecs;
			// Anything under two minutes since the last check is reported as just started rather
			// than as a duration.
			if (elapsed < 120) {
				stats.setTitle("Just Started.");
			} else {
				stats.setTitle("Last Check " + formatDuration(elapsed) + " ago.");
			}
		}
		return stats;
	}

	/**
	 * Creates the button pref.
	 *
	 * @param id the id
	 * @param listener the listener
	 * @return the preference
	 */
	private Preference createButtonPref(final int id, final Preference.OnPreferenceClickListener listener) {
		final Preference refresh = new Preference(this);
		refresh.setOnPreferenceClickListener(listener);
		refresh.setLayoutResource(R.layout.button);
		refresh.setTitle(id);
		return refresh;
	}

	/**
	 * Builds the root screen.
	 *
	 * @param pm the pm
	 * @return the preference screen
	 */
	private PreferenceScreen buildRootScreen(final PreferenceManager pm) {
		final PreferenceScreen root = pm.createPreferenceScreen(this);
		final PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.settings_root_title);
		root.addPreference(category);

		// Preferences appear on screen in the order they are added here.
		addBackgroundPicker(pm, root);
		addDisplayableItems(pm, root);
		addStreamSpeed(pm, root);
		addStreamPosition(pm, root);
		addInfoSection(pm, root);
		return root;
	}

	/**
	 * Builds the calendar screen.
	 *
	 * @param pm the pm
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the preference screen
	 */
	private PreferenceScreen buildCalendarScreen(final PreferenceManager pm, final String providerClass,
			final PluginStore d) {
		final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
		newScreen.setTitle(R.string.calendar_settings_title);
		addEventPreview(pm, newScreen);
		addAllDayPreview(pm, newScreen);
		addPluginEntries(pm, newScreen, providerClass, false, d);
		addCalendarAccounts(pm, newScreen);
		return newScreen;
	}

	/**
	 * Creates the indexed pref.
	 *
	 * @param id the id
	 * @param changeListener the change listener
	 * @param name the name
	 * @param level the level
	 * @return the friend level preference
	 */
	private FriendLevelPreference createIndexedPref(final long id,
			final Preference.OnPreferenceChangeListener changeListener, final String name, final int level) {
		int i;
		final FriendLevelPreference pref = new FriendLevelPreference(this, this, id);
		pref.setOnPreferenceChangeListener(changeListener);
		pref.setEntries(showLabels);
		pref.setEntryValues(showValues);
		pref.setTitle(name);
		pref.setSummary(formatLevel(level));
		// The stored level is bucketed onto the three showValues. Above 50 selects "Show all"
		// (90), exactly 50 selects "Show one" and below 50 selects "Show none" (0). For example,
		// 70 selects "Show all" while the summary still describes 70.
		if (level > 50) {
			i = 0;
		} else {
			if (level < 50) {
				i = 2;
			} else {
				i = 1;
			}
		}
		pref.setValueIndex(i);
		return pref;
	}

	/**
	 * Read string list.
	 *
	 * @param key the key
	 * @param compareString the compare string
	 * @return the array list
	 */
	private ArrayList<String> readStringList(final String key, final String compareString) {
		final String jsonString = prefs.getString(key, null);
		final ArrayList<String> newList = new ArrayList<String>();

		if (!TextUtils.isEmpty(jsonString)) {
			try {
				final JSONArray list = new JSONArray(jsonString);
				final int nn = list.length();
				// With compareString set, every matching entry is dropped, not only the first. A
				// missing or empty value, or a string that does not parse as a JSON array, yields
				// an empty list.
				if (TextUtils.isEmpty(compareString)) {
					for (int j = 0; j < nn; j++) {
						newList.add(list.get(j).toString());
					}
				} else {
					for (int j = 0; j < nn; j++) {
						final String id = list.get(j).toString();
						if (!compareString.equals(id)) {
							newList.add(id);
						}
					}
				}
			} catch (final JSONException e) {
				Log.d("Wallpaper", "JSON Throw " + e.getMessage());
			}
		}

		return newList;
	}

	/**
	 * Apply twitter level.
	 *
	 * @param viewLevel the view level
	 * @param category the category
	 */
	final void applyTwitterLevel(final int viewLevel, final PreferenceScreen category) {
		final FriendDatabase db = FriendDatabase.getInstance(this);
		final int pn = category.getPreferenceCount();
		// Only FriendLevelPreference entries on the screen are changed. Each one gets the new
		// level in the friend database, and its summary is refreshed to match.
		for (int i = 0; i < pn; i++) {
			final Preference pref = category.getPreference(i);
			if (pref instanceof FriendLevelPreference) {
				final FriendLevelPreference p = (FriendLevelPreference) pref;
				db.setLevel(p.friendId, viewLevel);
				p.setSummary(formatLevel(viewLevel));
			}
		}
	}

	/**
	 * Adds the background picker.
	 *
	 * @param pm the pm
	 * @param root the root
	 */
	private void addBackgroundPicker(final PreferenceManager pm, final PreferenceScreen root) {
		final BackgroundPickerDialog p = new BackgroundPickerDialog(this);
		p.setTitle(R.string.change_background_title);
		p.setSummary(R.string.change_background_summary);
		p.setDialogTitle(R.string.select_from);
		p.setDialogLayoutResource(R.layout.wallpaper_background_picker);
		// A null positive button text leaves the picker dialog without a positive button.
		p.setPositiveButtonText(null);
		root.addPreference(p);
	}

	/**
	 * Adds the row selection.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 * @param provider the provider
	 */
	private void addRowSelection(final PreferenceManager pm, final PreferenceScreen newScreen,
			final long provider) {
		int i;
		// One more than maxLines() because entry 0 is "Any Row". With 3 lines this gives 4
		// entries: Any Row, Row 1, Row 2 and Row 3. The count is capped at rowLabels.length, which
		// is 11.
		final int maxRows = maxLines() + 1;
		final int rowCount = Math.min(maxRows, rowLabels.length);
		final CharSequence[] labels = new CharSequence[rowCount];
		final CharSequence[] values = new CharSequence[rowCount];
		for (i = 0; i < rowCount; i++) {
			labels[i] = rowLabels[i];
			values[i] = rowValues[i];
		}

		final String summary = getResources().getString(R.string.stream_row_selection_summary) + " ";
		int curValue = PluginStore.getRow(this, provider);
		// A stored row past the shortened list is clamped to the last row and written back. With 3
		// lines a stored row of 6 becomes 3.
		if (curValue >= rowCount) {
			curValue = rowCount - 1;
			PluginStore.setRow(this, provider, curValue);
		}

		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(values[curValue].toString());
		listPref.setEntries(labels);
		listPref.setEntryValues(values);
		listPref.setTitle(R.string.stream_row_selection);
		listPref.setSummary(summary + listPref.getEntries()[curValue]);
		listPref.setDialogTitle(R.string.stream_row_selection);
		listPref.setOnPreferenceChangeListener(new ListDbChangeListener(this, provider, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Adds the stream options.
	 *
	 * @param pm the pm
	 * @param current the current
	 * @param id the id
	 * @param className the class name
	 * @param lastCheck the last check
	 * @param rowOffset the row offset
	 * @param updateInterval the update interval
	 * @param applyUpdateInterval the apply update interval
	 */
	private void addStreamOptions(final PreferenceManager pm, final PreferenceScreen current, final long id,
			final String className, final int lastCheck, final int rowOffset, final int updateInterval,
			final boolean applyUpdateInterval) {
		// The update interval list, last-check line and check button appear only when
		// applyUpdateInterval is set. Row selection is always added.
		if (applyUpdateInterval) {
			addUpdateTimeList(pm, current, id);
			current.addPreference(createLastCheckPref(lastCheck));
			current.addPreference(createButtonPref(R.string.checkButton, new ClearEntryClickListener(this,
					id)));
		}
		addRowSelection(pm, current, id);
	}

	/**
	 * Adds the max display time.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 * @param key the key
	 */
	private void addMaxDisplayTime(final PreferenceManager pm, final PreferenceScreen newScreen,
			final String key) {
		final String summary = getResources().getString(R.string.max_display_time_summary) + " ";
		final ListPreference listPref = new ListPreference(this);
		listPref.setEntries(expireLabels);
		listPref.setEntryValues(expireValues);
		listPref.setDefaultValue(expireValues[2].toString());
		listPref.setKey(key);
		listPref.setTitle(R.string.max_display_time);
		// The same default, "5" views, is used for the stored value and for the summary lookup.
		// The stored string must be one of expireValues, because findIndexOfValue returns -1 for
		// anything else.
		final int idx = listPref.findIndexOfValue(prefs.getString(key, expireValues[2].toString()));
		listPref.setSummary(summary + listPref.getEntries()[idx]);
		listPref.setDialogTitle(R.string.max_display_time);
		listPref.setOnPreferenceChangeListener(new MaxDisplayTimeSummaryListener(this, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Adds the indexed pref.
	 *
	 * @param pm the pm
	 * @param parentScreen the parent screen
	 * @param name the name
	 * @param userId the user id
	 * @param importance the importance
	 */
	private void addIndexedPref(final PreferenceManager pm, final PreferenceScreen parentScreen,
			final String name, final long userId, final int importance) {
		final FriendLevelPreference pref = createIndexedPref(userId, twitterChangeListener, name, importance);
		parentScreen.addPreference(pref);
	}

	/**
	 * Adds the twitter section.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 * @param providerClass the provider class
	 * @param d the d
	 */
	private void addTwitterSection(final PreferenceManager pm, final PreferenceScreen newScreen,
			final String providerClass, final PluginStore d) {
		final PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.twitter_settings);
		newScreen.addPreference(category);

		addMaxDisplayTime(pm, newScreen, "twitter_msg_views");
		addUpdateTimeSetting(pm, newScreen, "twitter_poll_time");

		int lastCheckSecs = d.getLastStartByClass(providerClass);

		newScreen.addPreference(createLastCheckPref(lastCheckSecs));
		newScreen.addPreference(createButtonPref(R.string.checkButton, new ClearStringClickListener(this,
				providerClass)));

		// The follow checkbox must exist before updateFollowEnabled, which does nothing while
		// followPref is null.
		followPref = createPrefCheckBoxWithListener("Follow Garrivan", "follow_garrivan", false,
				new ToggleClickListener(this));
		followPref.setSummary("Get updates, tips and news about Garrivan");
		updateFollowEnabled();
		newScreen.addPreference(followPref);
		addPluginEntries(pm, newScreen, providerClass, false, d);

		final PreferenceCategory followerCategory = new PreferenceCategory(this);
		followerCategory.setTitle(R.string.twitter_followers);
		newScreen.addPreference(followerCategory);
		newScreen.addPreference(createViewLevelPref(new IntegerPrefChangeListener(this, newScreen), "Set All"));

		final ArrayList<NamedItem> scratchList = new ArrayList<NamedItem>();

		final FriendDatabase db = FriendDatabase.getInstance(this);
		Cursor c = null;
		try {
			c = db.queryFriends();
			if (c != null) {
				// Column 0 is the friend id, column 1 the name and column 8 the stored level.
				while (c.moveToNext()) {
					scratchList.add(new NamedItem(this, c.getLong(0), c.getString(1), c.getInt(8)));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Friends are listed in nameComparator order, after the "Set All" chooser.
		Collections.sort(scratchList, nameComparator);

		for (final NamedItem n : scratchList) {
			addIndexedPref(pm, newScreen, n.name, n.id, n.level);
		}
	}

	/**
	 * Adds the plugin entries.
	 *
	 * @param pm the pm
	 * @param parent the parent
	 * @param providerClass the provider class
	 * @param applyUpdateInterval the apply update interval
	 * @param d the d
	 */
	private void addPluginEntries(final PreferenceManager pm, final PreferenceScreen parent,
			final String providerClass, final boolean applyUpdateInterval, final PluginStore d) {
		Cursor c = null;
		try {
			c = d.queryByClass(providerClass);

			if (c != null) {
				if (c.moveToFirst()) {
					addCursorEntry(pm, parent, applyUpdateInterval, c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Adds the cursor entry.
	 *
	 * @param pm the pm
	 * @param parentScreen the parent screen
	 * @param applyUpdateInterval the apply update interval
	 * @param c the c
	 */
	private void addCursorEntry(final PreferenceManager pm, final PreferenceScreen parentScreen,
			final boolean applyUpdateInterval, final Cursor c) {
		// Cursor layout from queryByClass: column 0 is the row id, column 1 the class name,
		// column 5 the last check, column 6 the row offset and column 7 the update interval.
		final long id = c.getLong(0);
		final String className = c.getString(1);
		final int lastCheck = c.getInt(5);
		final int rowOffset = c.getInt(6);
		final int updateInterval = c.getInt(7);

		addStreamOptions(pm, parentScreen, id, className, lastCheck, rowOffset, updateInterval,
				applyUpdateInterval);
	}

	/**
	 * Post follow command.
	 *
	 * @param on the on
	 */
	final void postFollowCommand(final boolean on) {
		final Intent intent = new Intent(this, PostService.class);
		intent.putExtra("com.elrilor.garrivan.twitter.follow", on);
		intent.putExtra("com.elrilor.garrivan.twitter.followuser", "garrivan_app");
		intent.putExtra("com.elrilor.garrivan.twitter.cmd", 4);
		startService(intent);
	}

	/**
	 * Checks if is provider class.
	 *
	 * @param storeClassName the store class name
	 * @return true, if is provider class
	 */
	private boolean isProviderClass(final String storeClassName) {
		boolean isProvider = false;
		for (final String s : providerClasses) {
			// Only an exact class name match counts as built in.
			if (s.equals(storeClassName)) {
				isProvider = true;
				break;
			}
		}
		return isProvider;
	}

	/**
	 * Builds the missed call screen.
	 *
	 * @param pm the pm
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the preference screen
	 */
	private PreferenceScreen buildMissedCallScreen(final PreferenceManager pm, final String providerClass,
			final PluginStore d) {
		final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
		newScreen.setTitle(R.string.missedcalls_settings_title);

		addMissedCallExpiration(pm, newScreen);
		addPluginEntries(pm, newScreen, providerClass, false, d);
		return newScreen;
	}

	/**
	 * Format duration.
	 *
	 * @param seconds the seconds
	 * @return the string
	 */
	final String formatDuration(final int seconds) {
		String updateString;
		if (seconds == 0) {
			updateString = "0 seconds";
		} else {
			if (seconds == 1) {
				updateString = "1 second";
			} else {
				// Below 120 seconds the count is shown in seconds. From 120 up to 7199 it is whole
				// minutes, truncated, and from 7200 up it is whole hours. For example, 90 gives
				// "90 seconds", 150 gives "2 minutes", 7199 gives "119 minutes" and 9000 gives "2
				// hours".
				if (seconds < 120) {
					updateString = seconds + " seconds";
				} else {
					if (seconds < 7200) {
						final int minutes = seconds / 60;
						if (minutes == 1) {
							updateString = "1 minute";
						} else {
							updateString = minutes + " minutes";
						}
					} else {
						final int hours = seconds / 3600;
						if (hours == 1) {
							updateString = "1 hour";
						} else {
							updateString = hours + " hours";
						}
					}
				}
			}
		}
		return updateString;
	}

	/**
	 * Broadcast wallpaper update.
	 */
	final void broadcastWallpaperUpdate() {
		final Intent intent = new Intent("com.elrilor.garrivan.wallpaper_receiver");
		intent.putExtra("com.elrilor.garrivan.garrivan_action", 13);
		sendBroadcast(intent);
	}

	/**
	 * Apply facebook level.
	 *
	 * @param viewLevel the view level
	 * @param category the category
	 */
	final void applyFacebookLevel(final int viewLevel, final PreferenceScreen category) {
		final FriendStore db = FriendStore.getInstance(this);
		final int pn = category.getPreferenceCount();
		// Only FriendLevelPreference entries on the screen are changed. Each one gets the new
		// level in the friend store, and its summary is refreshed to match.
		for (int i = 0; i < pn; i++) {
			final Preference pref = category.getPreference(i);
			if (pref instanceof FriendLevelPreference) {
				final FriendLevelPreference p = (FriendLevelPreference) pref;
				db.setLevel(p.friendId, viewLevel);
				p.setSummary(formatLevel(viewLevel));
			}
		}
	}

	/**
	 * Adds the displayable items.
	 *
	 * @param pm the pm
	 * @param root the root
	 */
	private void addDisplayableItems(final PreferenceManager pm, final PreferenceScreen root) {
		final PreferenceScreen displayableScreen = pm.createPreferenceScreen(this);
		displayableScreen.setTitle(R.string.displayable_items_title);
		displayableScreen.setSummary(R.string.displayable_items_summary);

		final PluginStore d = PluginStore.getInstance(this);

		// The providerClasses indexes must stay in this order: 0 calendar, 1 missed calls, 2 SMS,
		// 3 weather, 4 Facebook and 5 Twitter.
		addCheckBoxCategory(pm, displayableScreen, "calendar_enabled", true,
				R.string.calendar_category_title, R.string.calendar_account_name, buildCalendarScreen(pm,
						providerClasses[0], d));
		addCheckBoxCategory(pm, displayableScreen, "calls_enabled", true,
				R.string.missedcalls_category_title, R.string.missedcalls_account_name, buildMissedCallScreen(
						pm, providerClasses[1], d));
		addCheckBoxCategory(pm, displayableScreen, "sms_enabled", true,
				R.string.SMS_category_title, R.string.SMS_account_name,
				buildSmsScreen(pm, providerClasses[2], d));
		addCheckBoxCategory(pm, displayableScreen, "weather_enabled", true,
				R.string.Weather_category_title, R.string.Weather_account_name, buildWeatherScreen(pm,
						providerClasses[3], d));

		// These checkbox references are kept as fields so later preference changes can update
		// them.
		facebookPref = addCheckBoxCategory(pm, displayableScreen, "facebook_requested", false,
				R.string.facebook_category_title, R.string.facebook_account_name, buildFacebookScreen(pm,
						providerClasses[4], d));

		twitterPref = addCheckBoxCategory(pm, displayableScreen, "twitter_requested", false,
				R.string.twitter_category_title, R.string.twitter_account_name, buildTwitterScreen(pm,
						providerClasses[5], d));
		Cursor c = null;
		try {
			c = d.queryAll();
			if (c != null) {
				// Every stored plugin whose class name is not one of the built-in providerClasses
				// gets its own category. Column 1 is the label and column 3 the class name.
				// Third-party plugins pass addAll true, so they get the update interval list,
				// last-check line and check button.
				if (c.moveToFirst()) {
					do {
						final String className = c.getString(3);
						if (!isProviderClass(className)) {
							final String label = c.getString(1);
							final boolean enabled = PluginStore.isEnabled(c);
							final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
							newScreen.setTitle(label + " settings");
							addCategoryWithPreference(pm, displayableScreen, null, enabled, true, label,
									label, newScreen, c.getString(3), d);
						}
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		root.addPreference(displayableScreen);
	}

	/**
	 * Adds the update time list.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 * @param id the id
	 */
	private void addUpdateTimeList(final PreferenceManager pm, final PreferenceScreen newScreen,
			final long id) {
		final String summary = getResources().getString(R.string.update_time_summary) + " ";
		final int defaultUpdateTime = PluginStore.getDefaultWait(this, id);
		final int updateValue = PluginStore.getWait(this, id);
		int selectedIndex = 0;
		// Slot 0 is the addon's own default and the preset intervals shift up by one. updateLabels
		// and updateSeconds must stay the same length and in the same order.
		final CharSequence[] intervalLabels = new CharSequence[updateSeconds.length + 1];
		final CharSequence[] intervalValues = new CharSequence[updateSeconds.length + 1];
		intervalLabels[0] = "Addon Default " + formatDuration(defaultUpdateTime);
		intervalValues[0] = String.valueOf(defaultUpdateTime);
		for (int i = 1; i < intervalLabels.length; i++) {
			intervalLabels[i] = updateLabels[i - 1];
			// The stored interval is matched against the presets in seconds. For example, 1800
			// selects index 3, "Every 30 minutes". An interval that matches no preset leaves index
			// 0, the addon default, selected.
			if (updateValue == updateSeconds[i - 1]) {
				selectedIndex = i;
			}
			intervalValues[i] = String.valueOf(updateSeconds[i - 1]);
		}

		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(intervalValues[selectedIndex].toString());
		listPref.setEntries(intervalLabels);
		listPref.setEntryValues(intervalValues);
		listPref.setTitle(R.string.check_for_updates);
		// The summary formats the stored interval itself, so it is correct even when no preset
		// matched.
		listPref.setSummary(summary + formatDuration(updateValue));
		listPref.setDialogTitle(R.string.check_for_updates);
		listPref.setOnPreferenceChangeListener(new IntervalChangeListener(this, intervalValues, id, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Adds the update time setting.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 * @param key the key
	 */
	private void addUpdateTimeSetting(final PreferenceManager pm, final PreferenceScreen newScreen,
			final String key) {
		final String summary = getResources().getString(R.string.update_time_summary) + " ";

		final ListPreference listPref = new ListPreference(this);
		listPref.setEntries(updateLabels);
		listPref.setEntryValues(updateValues);
		listPref.setDefaultValue(updateValues[2].toString());
		listPref.setKey(key);
		listPref.setTitle(R.string.update_time);
		// The summary takes its text from updateShortLabels at the index found in updateValues, so
		// these two arrays must stay aligned. The default "30" shows "30 minutes".
		final int idx = listPref.findIndexOfValue(prefs.getString(key, updateValues[2].toString()));
		listPref.setSummary(summary + updateShortLabels[idx]);
		listPref.setDialogTitle(R.string.update_time);
		listPref.setOnPreferenceChangeListener(new ListValueSummaryListener(this, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Adds the facebook indexed pref.
	 *
	 * @param pm the pm
	 * @param parentScreen the parent screen
	 * @param name the name
	 * @param userId the user id
	 * @param importance the importance
	 */
	private void addFacebookIndexedPref(final PreferenceManager pm, final PreferenceScreen parentScreen,
			final String name, final long userId, final int importance) {
		final FriendLevelPreference pref = createIndexedPref(userId, facebookChangeListener, name, importance);
		parentScreen.addPreference(pref);
	}

	/**
	 * Adds the facebook section.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 * @param providerClass the provider class
	 * @param d the d
	 */
	private void addFacebookSection(final PreferenceManager pm, final PreferenceScreen newScreen,
			final String providerClass, final PluginStore d) {
		final PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.facebook_settings);
		newScreen.addPreference(category);

		addMaxDisplayTime(pm, newScreen, "facebook_msg_views");
		addUpdateTimeSetting(pm, newScreen, "facebook_poll_time");

		final int lastCheckSecs = d.getLastStartByClass(providerClass);

		newScreen.addPreference(createLastCheckPref(lastCheckSecs));
		newScreen.addPreference(createButtonPref(R.string.checkButton, new AccountClickListener(this,
				providerClass)));
		newScreen.addPreference(createCheckBox("Use Facebook App",
				"Web browser used if not set", "use_facebook_app", true));

		addPluginEntries(pm, newScreen, providerClass, false, d);

		final PreferenceCategory followerCategory = new PreferenceCategory(this);
		followerCategory.setTitle(R.string.facebook_friends);
		newScreen.addPreference(followerCategory);
		newScreen
				.addPreference(createViewLevelPref(new FacebookIntPrefChangeListener(this, newScreen), "Set All"));

		final ArrayList<NamedItem> scratchList = new ArrayList<NamedItem>();

		final FriendStore db = FriendStore.getInstance(this);
		Cursor c = null;
		try {
			c = db.queryFriends();
			if (c != null) {
				while (c.moveToNext()) {
					// Column 0 is the friend id, column 1 the name and column 8 the stored level.
					scratchList.add(new NamedItem(this, c.getLong(0), c.getString(1), c.getInt(8)));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Friends are listed in nameComparator order, after the "Set All" chooser.
		Collections.sort(scratchList, nameComparator);

		for (final NamedItem n : scratchList) {
			addFacebookIndexedPref(pm, newScreen, n.name, n.id, n.level);
		}
	}

	/**
	 * Store account.
	 *
	 * @param key the key
	 * @param account the account
	 * @param checked the checked
	 */
	final void storeAccount(final String key, final String account, final boolean checked) {
		// When checked is true, every copy of account is dropped from the stored list. Otherwise
		// account is appended if absent. The calendar account checkboxes are checked for accounts
		// not in this list, so the list holds the accounts left out.
		final ArrayList<String> accountList = readStringList(key, checked ? account : null);
		if (!checked) {
			if (!GarrivanUtils.containsString(accountList, account)) {
				accountList.add(account);
			}
		}

		final JSONArray jsonArray = new JSONArray();

		for (final String u : accountList) {
			jsonArray.put(u);
		}

		final SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putString(key, jsonArray.toString());
		// commit writes synchronously, so a readStringList that follows sees the new list.
		prefsEd.commit();
	}

	/**
	 * Builds the sms screen.
	 *
	 * @param pm the pm
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the preference screen
	 */
	private PreferenceScreen buildSmsScreen(final PreferenceManager pm, final String providerClass,
			final PluginStore d) {
		final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
		newScreen.setTitle(R.string.SMS_settings_title);
		addSmsExpiration(pm, newScreen);
		addPluginEntries(pm, newScreen, providerClass, false, d);
		return newScreen;
	}

	/**
	 * Format level.
	 *
	 * @param level the level
	 * @return the string
	 */
	final String formatLevel(final int level) {
		return FacebookService.describeViewLevel(this, level);
	}

	/**
	 * Update follow enabled.
	 */
	final void updateFollowEnabled() {
		// followPref stays null until the Twitter screen has been built. The follow option is
		// enabled only when both twitter_enabled and twitter_requested are true.
		if (followPref != null) {
			boolean enable = false;
			if (prefs.getBoolean("twitter_enabled", false)) {
				if (prefs.getBoolean("twitter_requested", false)) {
					enable = true;
				}
			}
			followPref.setEnabled(enable);
		}
	}

	/**
	 * Adds the info section.
	 *
	 * @param pm the pm
	 * @param root the root
	 */
	private void addInfoSection(final PreferenceManager pm, final PreferenceScreen root) {
		final PreferenceCategory garrivanCategory = new PreferenceCategory(this);
		garrivanCategory.setTitle(R.string.garrivan_info);
		root.addPreference(garrivanCategory);

		final Preference tips = new Preference(this);
		tips.setTitle(R.string.tips_title);
		tips.setSummary(R.string.tips_summary);
		root.addPreference(tips);
		tips.setOnPreferenceClickListener(new OpenTipsClickListener(this));
		final Preference about = new Preference(this);
		about.setTitle(R.string.about_title);
		root.addPreference(about);
		about.setOnPreferenceClickListener(new OpenAboutClickListener(this));
	}

	/**
	 * Max lines.
	 *
	 * @return the int
	 */
	private int maxLines() {
		// Row count follows the larger of the two orientation line counts, 3 each by default, so
		// the row list covers every row either orientation can show.
		return Math.max(prefs.getInt("landscape_lines", 3), prefs.getInt("portrait_lines", 3));
	}

	/**
	 * Builds the weather screen.
	 *
	 * @param pm the pm
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the preference screen
	 */
	private PreferenceScreen buildWeatherScreen(final PreferenceManager pm, final String providerClass,
			final PluginStore d) {
		final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
		newScreen.setTitle(R.string.Weather_settings_title);

		addWeatherOptions(pm, newScreen);
		// Weather is the only built-in screen that passes true, so it is the only one with a
		// per-provider update interval.
		addPluginEntries(pm, newScreen, providerClass, true, d);
		return newScreen;
	}

	/**
	 * Adds the calendar accounts.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 */
	private void addCalendarAccounts(final PreferenceManager pm, final PreferenceScreen newScreen) {
		Cursor c = null;
		try {
			final CalendarAccountClickListener accountClickListener = new CalendarAccountClickListener(this);
			final ArrayList<String> hiddenAccounts = readStringList("calendar_accounts", null);
			// The calendar provider query can throw SQLiteException, which is logged and skipped.
			// The accounts category appears only when a cursor comes back.
			c = getContentResolver().query(Calendars.calendarsUri,
					new String[] { Calendars.getDisplayNameColumn() }, null, null, null);
			if (c != null) {
				final PreferenceCategory newCategory = new PreferenceCategory(this);
				newCategory.setTitle(R.string.calendar_accounts);
				newScreen.addPreference(newCategory);

				// The projection holds a single column, so the display name is at index 0.
				final int titleCol = 0;
				while (c.moveToNext()) {
					final String title = c.getString(titleCol);
					final CheckBoxPreference pref = createCheckBoxWithListener(title, null, null,
							!GarrivanUtils.containsString(hiddenAccounts, title), accountClickListener);
					newCategory.addPreference(pref);
				}
			}
		} catch (final SQLiteException e) {
			Log.d("WP", "Calendar Exception " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Builds the facebook screen.
	 *
	 * @param pm the pm
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the preference screen
	 */
	private PreferenceScreen buildFacebookScreen(final PreferenceManager pm, final String providerClass,
			final PluginStore d) {
		final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
		newScreen.setTitle(R.string.facebook_settings_title);
		addFacebookSection(pm, newScreen, providerClass, d);
		return newScreen;
	}

	/**
	 * Adds the all day preview.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 */
	private void addAllDayPreview(final PreferenceManager pm, final PreferenceScreen newScreen) {
		final String summary = getResources().getString(R.string.policy_all_dayevent_summary) + " ";

		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(advanceDayValues[1].toString());
		listPref.setKey("all_day_preview");
		listPref.setEntries(advanceDayLabels);
		listPref.setEntryValues(advanceDayValues);
		listPref.setTitle(R.string.policy_all_dayevent);
		// The default is "2" ("2 days in advance"). The same value is given to setDefaultValue and
		// to the lookup so the summary matches an unset key.
		final int idx = listPref.findIndexOfValue(prefs.getString("all_day_preview", advanceDayValues[1]
				.toString()));

		listPref.setSummary(summary + listPref.getEntries()[idx]);
		listPref.setDialogTitle(R.string.policy_all_dayevent);
		listPref.setOnPreferenceChangeListener(new PrefixedListSummaryListener(this, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Builds the twitter screen.
	 *
	 * @param pm the pm
	 * @param providerClass the provider class
	 * @param d the d
	 * @return the preference screen
	 */
	private PreferenceScreen buildTwitterScreen(final PreferenceManager pm, final String providerClass,
			final PluginStore d) {
		final PreferenceScreen newScreen = pm.createPreferenceScreen(this);
		newScreen.setTitle(R.string.twitter_settings_title);
		addTwitterSection(pm, newScreen, providerClass, d);
		return newScreen;
	}

	/**
	 * Adds the event preview.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 */
	private void addEventPreview(final PreferenceManager pm, final PreferenceScreen newScreen) {
		final String summary = getResources().getString(R.string.policy_event_summary) + " ";

		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(hourValues[2].toString());
		listPref.setKey("event_preview");
		listPref.setEntries(hourLabels);
		listPref.setEntryValues(hourValues);
		listPref.setTitle(R.string.policy_event);
		// The default is "4" ("4 hours in advance"). A stored value must be one of hourValues for
		// the lookup to find an index.
		final int idx = listPref.findIndexOfValue(prefs.getString("event_preview", hourValues[2].toString()));

		listPref.setSummary(summary + listPref.getEntries()[idx]);
		listPref.setDialogTitle(R.string.policy_event);
		listPref.setOnPreferenceChangeListener(new EventPreviewSummaryListener(this, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Adds the stream speed.
	 *
	 * @param pm the pm
	 * @param root the root
	 */
	private void addStreamSpeed(final PreferenceManager pm, final PreferenceScreen root) {
		final String summary = getResources().getString(R.string.stream_speed_summary) + " ";
		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(speedValues[1].toString());
		listPref.setKey("stream_speed");
		listPref.setEntries(speedLabels);
		listPref.setEntryValues(speedValues);
		listPref.setTitle(R.string.stream_speed_title);
		// The default is "25" ("Medium"). A stored value must be one of speedValues for the lookup
		// to find an index.
		final int idx = listPref.findIndexOfValue(prefs.getString("stream_speed", speedValues[1].toString()));
		listPref.setSummary(summary + listPref.getEntries()[idx]);
		listPref.setDialogTitle(R.string.stream_speed_title);
		listPref.setOnPreferenceChangeListener(new StreamSpeedSummaryListener(this, summary));
		root.addPreference(listPref);
	}

	/**
	 * Adds the stream position.
	 *
	 * @param pm the pm
	 * @param root the root
	 */
	private void addStreamPosition(final PreferenceManager pm, final PreferenceScreen root) {
		final Preference pref = new Preference(this);
		pref.setTitle(R.string.stream_pos_title);
		root.addPreference(pref);

		pref.setOnPreferenceClickListener(new StreamPosResetClickListener(this));

		boolean dragEnabled = false;

		// getWallpaperInfo returns null when a static wallpaper is set. Dragging is enabled only
		// when the active live wallpaper's service is GarrivanService.
		final WallpaperInfo wallInfo = WallpaperManager.getInstance(this).getWallpaperInfo();
		if (wallInfo != null) {
			String name = wallInfo.getServiceName();
			if (!TextUtils.isEmpty(name)) {
				dragEnabled = name.equals(GarrivanService.class.getName());
			}
		}
		pref.setEnabled(dragEnabled);
		if (dragEnabled) {
			pref.setSummary("Change stream position by dragging");
		} else {
			pref.setSummary("Change stream position after setting wallpaper");
		}
	}

	/**
	 * Adds the sms expiration.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 */
	private void addSmsExpiration(final PreferenceManager pm, final PreferenceScreen newScreen) {
		final String summary = getResources().getString(R.string.sms_summary) + " ";

		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(smsValues[0].toString());
		listPref.setKey("sms_expiration");
		listPref.setEntries(smsLabels);
		listPref.setEntryValues(smsValues);
		listPref.setTitle(R.string.sms_title);
		// The default is "1" ("1 day"). A stored value must be one of smsValues for the lookup to
		// find an index.
		final int idx = listPref.findIndexOfValue(prefs.getString("sms_expiration", smsValues[0]
				.toString()));
		listPref.setSummary(summary + listPref.getEntries()[idx]);
		listPref.setDialogTitle(R.string.sms_title);
		listPref.setOnPreferenceChangeListener(new PrefixSummaryListener(this, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Adds the weather options.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 */
	private void addWeatherOptions(final PreferenceManager pm, final PreferenceScreen newScreen) {

		newScreen.addPreference(createCheckBox("Degrees Fahrenheit",
				"If unchecked, degrees will display in Celcius", "units", true));
		gpsPref = createCheckBox("Use current location",
				"If checked, current conditions and forecasts for your current location will be displayed",
				"use_GPS", true);
		newScreen.addPreference(gpsPref);

		final Preference pref = new Preference(this);
		pref.setTitle(R.string.custom_location_title);
		pref.setSummary(R.string.custom_location_summary);
		newScreen.addPreference(pref);
		pref.setOnPreferenceClickListener(new OpenPlacePickerListener(this));
	}

	/**
	 * Adds the missed call expiration.
	 *
	 * @param pm the pm
	 * @param newScreen the new screen
	 */
	private void addMissedCallExpiration(final PreferenceManager pm, final PreferenceScreen newScreen) {
		final String summary = getResources().getString(R.string.missedcalls_summary) + " ";

		final ListPreference listPref = new ListPreference(this);
		listPref.setDefaultValue(missedValues[0].toString());
		listPref.setKey("missed_call_expiration");
		listPref.setEntries(missedLabels);
		listPref.setEntryValues(missedValues);
		listPref.setTitle(R.string.missedcalls_title);
		// The default is "1" ("1 day"). A stored value must be one of missedValues for the lookup
		// to find an index.
		final int idx = listPref.findIndexOfValue(prefs.getString("missed_call_expiration", missedValues[0]
				.toString()));
		listPref.setSummary(summary + listPref.getEntries()[idx]);
		listPref.setDialogTitle(R.string.missedcalls_title);
		listPref.setOnPreferenceChangeListener(new EntrySummaryListener(this, summary));
		newScreen.addPreference(listPref);
	}

	/**
	 * Inits the defaults.
	 *
	 * @param prefs the prefs
	 */
	public void initDefaults(final SharedPreferences prefs) {
		final boolean prefsSetup = prefs.getBoolean("prefs_setup", false);

		// This runs once per preferences file. Once prefs_setup is written, the prompted counters
		// are never reset here again.
		if (!prefsSetup) {
			final SharedPreferences.Editor prefsEd = prefs.edit();

			prefsEd.putBoolean("prefs_setup", true);
			prefsEd.putInt("facebook_prompted", 0);
			prefsEd.putInt("twitter_prompted", 0);

			prefsEd.commit();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request code 1 carries a picked image. Any other code, a cancelled result or a
			// missing URI falls through to the super call without doing anything.
			switch (requestCode) {
			case 1:
				if (data != null) {
					final Uri selectedImage = data.getData();
					if (selectedImage != null) {
						final Intent cropIntent = new Intent(this, PictureCropActivity.class);
						cropIntent.putExtra("com.picrop.uri", selectedImage);
						final WallpaperManager wm = WallpaperManager.getInstance(this);
						final int w = wm.getDesiredMinimumWidth();
						final int h = wm.getDesiredMinimumHeight();
						// The crop aspect ratio is the wallpaper's desired width over height. For
						// example, 960 by 800 gives 1.2.
						float aspect = (float) w / (float) h;
						cropIntent.putExtra("com.picrop.scale", aspect);
						cropIntent.putExtra("com.picrop.width", w);
						cropIntent.putExtra("com.picrop.height", h);
						startActivity(cropIntent);
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = getPreferenceManager();
		// This must run before getSharedPreferences and before any keyed preference is created, so
		// that reads, listeners and keyed preferences all use the "settings" file.
		preferenceManager.setSharedPreferencesName("settings");

		prefs = preferenceManager.getSharedPreferences();

		// initDefaults runs before the change listener is registered, so its first-run writes do
		// not reach onSharedPreferenceChanged.
		initDefaults(prefs);

		preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		final boolean running = prefs.getBoolean("running", false);
		if (running) {
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener registered in onCreate, so the destroyed activity no longer
		// receives preference changes.
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Until "running" is set, the startup activity is shown instead and this one finishes.
		// Otherwise the whole tree is rebuilt on every resume, so values changed elsewhere are
		// re-read.
		if (!prefs.getBoolean("running", false)) {
			final Intent intent = new Intent(this, StartupAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			finish();
		} else {
			final PreferenceScreen root = buildRootScreen(preferenceManager);
			setPreferenceScreen(root);
		}
		// Runs after the rebuild because followPref is recreated with the Twitter screen.
		updateFollowEnabled();
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Each key hands its update to a runnable through runOnUiThread, so the preference widgets
		// are only touched on the UI thread.
		if ("facebook_requested".equals(key)) {
			final boolean enable = sharedPreferences.getBoolean("facebook_requested", false);

			runOnUiThread(new CheckBoxUpdater(this, enable));
		}
		if ("twitter_requested".equals(key)) {
			final boolean enable = sharedPreferences.getBoolean("twitter_requested", false);

			runOnUiThread(new CheckBoxSyncRunnable(this, enable));
		}
		if ("follow_garrivan".equals(key)) {
			final boolean enable = sharedPreferences.getBoolean("follow_garrivan", false);

			runOnUiThread(new SetCheckedRunnable(this, enable));
		}
		if ("use_GPS".equals(key)) {
			// use_GPS defaults to true here, matching the default of the gpsPref checkbox.
			final boolean useGPS = sharedPreferences.getBoolean("use_GPS", true);
			runOnUiThread(new StartWeatherRunnable(this, useGPS));
		}
	}
}
