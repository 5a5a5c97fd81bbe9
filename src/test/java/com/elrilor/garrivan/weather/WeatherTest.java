package com.elrilor.garrivan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrilor.garrivanSdk.BubbleMessage;
import com.garrivan.wallpaper.GarrivanSDKService;
import com.garrivan.wallpaper.R;

import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.PlaceGeocoder;
import stubs.WeatherFeed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
  static WeatherFeed feed;

  @BeforeClass
  public static void startFeed() throws Exception {
    feed = WeatherFeed.start();
    feed.addPlace(48.85, 2.35, 12, 116, 15, "SW", 12.7, new int[] {14, 6, 113}, new int[] {15, 7, 116}, new int[] {9, 3, 296},
            new int[] {11, 4, 119}, new int[] {13, 5, 113}, new int[] {16, 8, 116});
  }

  @AfterClass
  public static void stopFeed() {
    feed.stop();
  }

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The device's clock reads the feed's day.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    PlaceGeocoder.addresses.clear();
    PlaceGeocoder.addresses.add(PlaceGeocoder.address("Paris", "FR", "France", 48.8566, 2.3522));
  }

  /** Starts WeatherService as the wallpaper's schedule does (action 2) and returns the bubble it posts. */
  private Intent postWeather(Intent start, Location fix) {
    Application app = RuntimeEnvironment.getApplication();
    GarrivanSDKService sdk = Robolectric.buildService(GarrivanSDKService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GarrivanSDKService.class), sdk.onBind(null));
    Robolectric.buildService(WeatherService.class, start).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    if (fix != null) shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Intent bubble = null;
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (i.getIntExtra("com.elrilor.garrivan.garrivan_action", 0) == 2) bubble = i;
    }
    return bubble;
  }

  private static Intent scheduledStart() {
    return new Intent().setClassName(RuntimeEnvironment.getApplication(), WeatherService.class.getName()).putExtra("com.elrilor.garrivan.garrivan_action", 2);
  }

  @Test
  public void tappedBubbleOpensPopup() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("use_GPS", false)
            .putString("GPS_location", "48.85,2.35").putString("city_location", "Paris").commit();
    Intent bubble = postWeather(scheduledStart(), null);
    // Units default to Fahrenheit, miles and inches.
    assertEquals("54", BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.current_temp", bubble));
    assertEquals("0.5in", BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.rain", bubble));
    assertEquals("9mph", BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.wind_amt", bubble));
    Intent tap = Intent.parseUri(bubble.getStringExtra("com.elrilor.garrivan.intent_description"), Intent.URI_INTENT_SCHEME);
    tap.putExtra("com.elrilor.garrivan.event_intent", bubble);
    InterstitialActivity act = Robolectric.buildActivity(InterstitialActivity.class, tap).setup().get();
    View popup = act.findViewById(R.id.weather_interstitial);
    Bitmap shot = Bitmap.createBitmap(popup.getWidth(), popup.getHeight(), Bitmap.Config.ARGB_8888);
    popup.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/weather_popup.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    act.findViewById(R.id.close).performClick();
    assertTrue(act.isFinishing());
  }

  @Test
  public void gpsFixBecomesCurrentWeatherBubble() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("units", false).commit();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.8566);
    fix.setLongitude(2.3522);
    Intent bubble = postWeather(scheduledStart(), fix);
    assertEquals("CURRENT", bubble.getStringExtra("com.elrilor.garrivan.syncid"));
    assertEquals("Paris", BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.city", bubble));
    assertEquals("12", BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.current_temp", bubble));
    byte[] png = bubble.getByteArrayExtra("com.elrilor.garrivan.event_background");
    try (FileOutputStream out = new FileOutputStream("target/weather_bubble.png")) { out.write(png); }
  }

  @Test
  public void pickedPlaceTurnsGpsOffAndUpdatesWeather() throws Exception {
    PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
    EditText location = picker.findViewById(R.id.location);
    location.setText("Atlantis");
    picker.findViewById(R.id.find).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("No Places found", ShadowToast.getTextOfLatestToast());
    location.setText("par");
    picker.findViewById(R.id.find).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = picker.findViewById(R.id.listview);
    shadowOf(list).populateItems();
    assertEquals("Paris, France", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    list.getChildAt(0).performClick();
    assertTrue(picker.isFinishing());
    assertFalse(picker.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("use_GPS", true));
    Intent bubble = postWeather(shadowOf(picker).getNextStartedService(), null);
    assertEquals("Paris", BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.city", bubble));
  }
}
