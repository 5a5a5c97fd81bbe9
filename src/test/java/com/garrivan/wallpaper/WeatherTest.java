/*
 * Robolectric tests of the weather feature, run through WallpaperHost against the WeatherFeed
 * server and the PlaceGeocoder shadow. Before each test the default zone becomes Tokyo, the
 * geocoder holds only Paris, and a fresh 480x800 host is built, whose "settings" preferences each
 * test edits before show(). The tests cover four paths: a scheduled WeatherService start plus a
 * GPS fix, a stored place shown as a tapped bubble and popup, an unknown weather code, and a place
 * chosen in PlacePicker. The helpers read the bubble, the service starts and the broadcasts the
 * app has made.
 */
package com.garrivan.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrilor.garrivan.weather.InterstitialActivity;
import com.elrilor.garrivan.weather.PlacePicker;
import com.elrilor.garrivan.weather.WeatherService;
import com.elrilor.garrivanSdk.BubbleMessage;

import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PlaceGeocoder;
import stubs.WeatherFeed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
  /**
   * Static, so one server, started once in startFeed, serves every test in the class.
   */
  static WeatherFeed feed;
  WallpaperHost host;
  SharedPreferences prefs;
  /**
   * Captured before setUp replaces the default zone, so restoreZone can put it back.
   */
  final TimeZone zone = TimeZone.getDefault();

  @BeforeClass
  public static void startFeed() throws Exception {
    feed = WeatherFeed.start();
    feed.addPlace(48.85, 2.35, 12, 116, 15, "SW", 12.7, new int[] {14, 6, 113}, new int[] {15, 7, 116}, new int[] {9, 3, 296},
            new int[] {11, 4, 119}, new int[] {13, 5, 113}, new int[] {16, 8, 116});
    // A code the app doesn't know, now and tomorrow.
    feed.addPlace(-33.87, 151.21, 20, 999, 10, "E", 0, new int[] {25, 18, 113}, new int[] {24, 17, 999});
  }

  @AfterClass
  public static void stopFeed() {
    feed.stop();
  }

  @Before
  public void setUp() {
    // East of UTC, where local midnight falls on the day before in UTC.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    // The device's clock reads the feed's day.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    // The list is static and shared by all tests, so it must be cleared or earlier tests'
    // addresses would still match.
    PlaceGeocoder.addresses.clear();
    PlaceGeocoder.addresses.add(PlaceGeocoder.address("Paris", "FR", "France", 48.8566, 2.3522));
    host = new WallpaperHost(480, 800);
    prefs = host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /** The weather bubble on the wallpaper's rows, or null */
  private RowBubble weatherBubble() {
    // Walks every page's bubbles; the weather bubble is the one whose sync id is CURRENT.
    for (Page page : host.service.streams) {
      for (RowBubble bubble : page.bubbles) {
        if ("CURRENT".equals(bubble.getInfo().getSyncId())) return bubble;
      }
    }
    return null;
  }

  /** The first start of WeatherService, or null */
  private Intent weatherStart() {
    // host.started keeps starts in order, so this returns the earliest WeatherService start.
    for (Intent intent : host.started) {
      if (intent.getComponent().getClassName().equals(WeatherService.class.getName())) return intent;
    }
    return null;
  }

  /** The last CURRENT weather bubble broadcast, or null */
  private Intent currentBroadcast() {
    Intent bubble = null;
    for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
      // Overwrites on each match, so the last matching broadcast wins.
      if ("CURRENT".equals(sent.getStringExtra("com.elrilor.garrivan.syncid"))) bubble = sent;
    }
    return bubble;
  }

  private static String extra(Intent bubble, String key) {
    // Extras live under the weather package prefix, so "city" reads
    // com.elrilor.garrivan.weather.city.
    return BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather." + key, bubble);
  }

  @Test
  public void scheduleStartsWeatherAndGpsPlaceBecomesBubble() throws Exception {
    // With "units" false the asserts below expect the feed's Paris figures unconverted (12 and
    // 14).
    prefs.edit().putBoolean("units", false).commit();
    host.show();
    // Ten seconds of looper time in 100 steps lets the app reach its scheduled start; runUntil
    // then allows up to 10 s more.
    host.run(10000);
    host.runUntil(() -> weatherStart() != null);
    assertEquals(2, weatherStart().getIntExtra("com.elrilor.garrivan.garrivan_action", 0));
    host.run(500);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.8566);
    fix.setLongitude(2.3522);
    // The fix lies within half a degree of the Paris address, so PlaceGeocoder's reverse lookup
    // answers "Paris".
    shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    host.runUntil(() -> weatherBubble() != null);
    // The weather data sits in an intent nested under the event_intent extra of the bubble's
    // intent.
    Intent event = weatherBubble().getInfo().buildIntent(null).getParcelableExtra("com.elrilor.garrivan.event_intent");
    assertEquals("Paris", extra(event, "city"));
    assertEquals("12", extra(event, "current_temp"));
    assertEquals("14", extra(event, "max_temp"));
  }

  @Test
  public void tappedBubbleOpensPopupThatCloses() throws Exception {
    // GPS off with stored coordinates equal to the feed's first place, so no location fix is
    // needed.
    prefs.edit().putBoolean("use_GPS", false).putString("GPS_location", "48.85,2.35").putString("city_location", "Paris").commit();
    host.show();
    host.runUntil(() -> weatherBubble() != null);
    host.run(1000);
    RowBubble bubble = weatherBubble();
    // Rows stack from stripTop, one bubbleHeight each; adding 10 puts the touch just inside the
    // bubble's row, as bubble.x + 10 does across.
    float y = host.service.stripTop + host.service.streams.indexOf(bubble.page) * host.service.bubbleHeight + 10;
    host.touch(MotionEvent.ACTION_DOWN, bubble.x + 10, y);
    host.touch(MotionEvent.ACTION_UP, bubble.x + 10, y);
    Intent opened = shadowOf(host.app).getNextStartedActivity();
    Intent event = opened.getParcelableExtra("com.elrilor.garrivan.event_intent");
    // Units default to Fahrenheit, miles and inches.
    assertEquals("54", extra(event, "current_temp"));
    // These are the feed's figures converted: 12 °C is 53.6 °F, shown as 54; 12.7 mm is 0.5 in; 15
    // km/h is 9.3 mph, shown as 9.
    assertEquals("0.5in", extra(event, "rain"));
    assertEquals("9mph", extra(event, "wind_amt"));
    InterstitialActivity popup = Robolectric.buildActivity(InterstitialActivity.class, opened).setup().get();
    View view = popup.findViewById(R.id.weather_interstitial);
    // Drawing into a bitmap of the view's size runs its drawing code with native graphics; any
    // exception fails the test.
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    popup.findViewById(R.id.close).performClick();
    assertTrue(popup.isFinishing());
  }

  @Test
  public void unknownWeatherCodeGivesBubbleAndPopup() throws Exception {
    // These coordinates are the feed's second place, whose weather code is 999 today and tomorrow.
    prefs.edit().putBoolean("use_GPS", false).putString("GPS_location", "-33.87,151.21").putString("city_location", "Sydney").commit();
    host.show();
    host.runUntil(() -> weatherBubble() != null);
    Intent event = weatherBubble().getInfo().buildIntent(null).getParcelableExtra("com.elrilor.garrivan.event_intent");
    assertEquals("999", extra(event, "current_code"));
    InterstitialActivity popup = Robolectric.buildActivity(InterstitialActivity.class,
            new Intent().putExtra("com.elrilor.garrivan.event_intent", event)).setup().get();
    View view = popup.findViewById(R.id.weather_interstitial);
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  private void find(PlacePicker picker, String name) throws Exception {
    ((EditText) picker.findViewById(R.id.location)).setText(name);
    picker.findViewById(R.id.find).performClick();
    // Waits, for up to 10 s, until the latest dialog is no longer showing.
    host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void pickedPlaceTurnsGpsOffAndUpdatesWeather() throws Exception {
    // One address line and no locality: nothing to call it.
    Address sea = new Address(Locale.US);
    sea.setCountryCode("FR");
    sea.setCountryName("France");
    sea.setAddressLine(0, "Atlantis sea");
    // PlaceGeocoder matches "Atlantis" on this address's first line, so the lookup at 399 does
    // return it; the toast and empty list show that the picker leaves it out.
    PlaceGeocoder.addresses.add(sea);
    PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
    ListView list = picker.findViewById(R.id.listview);
    // "par" matches Paris's locality as a case-insensitive prefix but not "Atlantis sea".
    find(picker, "par");
    // Lays out the list's rows so getChildAt(0) is not null.
    shadowOf(list).populateItems();
    assertEquals("Paris, France", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    // A lookup that finds nothing empties the list, which a scroll reads.
    find(picker, "Atlantis");
    assertEquals("No Places found", ShadowToast.getTextOfLatestToast());
    assertEquals(0, list.getCount());
    // The previous lookup emptied the list, so Paris must be found again before it can be clicked.
    find(picker, "par");
    shadowOf(list).populateItems();
    list.getChildAt(0).performClick();
    assertTrue(picker.isFinishing());
    assertFalse(prefs.getBoolean("use_GPS", true));
    host.runUntil(() -> currentBroadcast() != null);
    // A pick starts WeatherService with the same action value as the scheduled start at 330.
    assertEquals(2, weatherStart().getIntExtra("com.elrilor.garrivan.garrivan_action", 0));
    assertEquals("Paris", extra(currentBroadcast(), "city"));
  }
}
