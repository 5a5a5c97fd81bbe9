/*
 * Fetches weather for a saved location from an XML feed, parses it into WeatherData, and publishes
 * a BubbleMessage that carries a rendered card bitmap and key/value extras. isAccepted reads the
 * saved coordinates, city and units from the "settings" preferences. loadWeather then sends the
 * coordinates to the feed, and parseStream walks the XML with a pull parser, filling the current
 * conditions and adding one DayForecast per weather element. buildCurrentBubble picks today's
 * forecast by Julian day, sizes the card with measureCardWidth, paints it with drawCard and
 * attaches the current and forecast values as extras. When GPS is enabled, onPluginReady starts a
 * LocationFinder, and saveLocation stores the coordinates and city that later fetches read.
 */
package com.elrilor.garrivan.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.HttpFetcher;
import com.garrivan.wallpaper.GarrivanUtils;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.GarrivanProvider;
import com.elrilor.garrivanSdk.PluginService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WeatherService extends PluginService {
  /**
   * Set by parseWeatherData as each section is parsed and cleared at the start of every
   * parseStream call, which succeeds only if both end up true. hasForecast holds the result for
   * the last weather element read, not for all of them.
   */
  private boolean hasCurrent;
  private boolean hasForecast;
  /**
   * Turns on the WX log lines. It is read from the DEBUG preference in onPluginReady, so it stays
   * false until that has run.
   */
  boolean debug;
  /**
   * Created once in onPluginReady while use_GPS is on and reused on later calls; set to null when
   * GPS is off.
   */
  LocationFinder locationTracker;

  public WeatherService() {
    super(0, 0);
  }

  /**
   * Card width is the label width, then padding, then the icon width, then the high/low column,
   * then a trailing padding. The high/low column counts only when both values are non-empty, which
   * is the same condition drawCard uses to draw them. The paint's text size is left changed.
   */
  static int measureCardWidth(Paint paint, Drawable dIcon, String temperature,
                              String cityName, String temperatureHigh, String temperatureLow, int subTextSize, int height, int padding) {
    int currentWidth = measureLabelWidth(paint, temperature, cityName, subTextSize, height);
    int highLowWidth = 0;
    if (!TextUtils.isEmpty(temperatureHigh) && !TextUtils.isEmpty(temperatureLow)) {
      // The high/low text is one fifth of the height. For example, height 50 gives size 10, and
      // the column is the wider of the two labels plus 5 pixels of spacing.
      final int range = height / 5;
      paint.setTextSize(range);
      highLowWidth = Math.max((int) paint.measureText(temperatureHigh + "\u00B0"),
              (int) paint.measureText(temperatureLow + "\u00B0"));
      highLowWidth += range / 2;
    }
    // In buildCurrentBubble the icon passed here is the thermometer, which drawCard places one
    // padding after the label.
    int cWidth = currentWidth + padding + dIcon.getIntrinsicWidth();
    return cWidth + highLowWidth + padding;
  }

  /**
   * The label width is the wider of two things: the temperature with its degree sign, measured at
   * height minus subTextSize, and the city line at subTextSize. A city longer than 22 characters
   * is measured as its first 22 plus "...", the same cut drawCard applies. An empty city yields
   * just the temperature width.
   */
  static int measureLabelWidth(Paint paint, String temperature, String cityName, int subTextSize, int height) {
    int currentWidth = GarrivanUtils.measureTextAtSize(paint, temperature + "\u00B0", height - subTextSize);
    int cityWidth = 0;
    if (!TextUtils.isEmpty(cityName)) {
      String cityString = cityName;
      if (cityName.length() > 22) {
        cityString = cityName.substring(0, 22) + "...";
      }
      paint.setTextSize(subTextSize);
      cityWidth = (int) paint.measureText(cityString);
    }
    return Math.max(currentWidth, cityWidth);
  }

  /**
   * Reads count characters starting at offset as an integer. It returns -1 if the string is too
   * short or the slice is not a number. For example, "07:45 PM" at offset 3, count 2 gives 45.
   * Callers treat -1 as failure.
   */
  private int parseDigits(String value, int offset, int count) {
    final int end = offset + count;
    if (value.length() >= end) {
      String sub = value.substring(offset, end);
      try {
        return Integer.parseInt(sub);
      } catch (NumberFormatException e) {
      }
    }
    return -1;
  }

  /**
   * Returns the first forecast whose day equals today's Julian day, or null if none matches. The
   * current time is only logged.
   */
  private DayForecast findTodayForecast(ArrayList<DayForecast> forecasts) {
    int todayJd = GarrivanUtils.getTodayJulianDay();
    final Time time = new Time();
    time.setToNow();
    if (debug) Log.d("WX", "Now = " + time.hour + ":" + time.minute);
    for (DayForecast forecast : forecasts) {
      if (forecast.day == todayJd) {
        if (debug) Log.d("WX", "Found for " + forecast.date);
        return forecast;
      }
    }
    return null;
  }

  /**
   * Returns null unless current conditions exist and the weather code, temperature, precipitation,
   * wind direction, wind speed and city are all non-empty; isAccepted treats null as failure.
   * Otherwise it renders the card bitmap and attaches the current values, today's high and low,
   * and per-day forecast arrays as extras.
   */
  private BubbleMessage buildCurrentBubble(WeatherData weatherData) {
    BubbleMessage message = null;

    if (weatherData.current != null && !TextUtils.isEmpty(weatherData.current.weatherCode) &&
            !TextUtils.isEmpty(weatherData.current.temperature) &&
            !TextUtils.isEmpty(weatherData.current.precipitation) &&
            !TextUtils.isEmpty(weatherData.current.windDirection) &&
            !TextUtils.isEmpty(weatherData.current.windSpeed) &&
            !TextUtils.isEmpty(weatherData.current.city)) {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setClassName("com.elrilor.garrivan", "com.elrilor.garrivan.weather.InterstitialActivity");
      // Opens InterstitialActivity by explicit class name. The flags reuse an existing instance on
      // top of the stack and keep the screen out of recents.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      message = new BubbleMessage(null, "CURRENT", null, null, null, intent, 0L);
      final Drawable dThermometer = getResources().getDrawable(R.drawable.thermometer);
      final Drawable dArrow = getResources().getDrawable(R.drawable.arrow);
      final int thermometerHeight = dThermometer.getIntrinsicHeight();
      final int height = GarrivanProvider.getPixelSize(getBaseContext());
      // The card height comes from GarrivanProvider.getPixelSize, and padding is a fifth of it: 60
      // pixels gives 12.
      final int padding = height / 5;
      Drawable dIcon = getResources().getDrawable(iconForCurrentTime(weatherData.current.weatherCode));
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      float scale;
      // Scales the weather icon to the card height while keeping its aspect ratio. For example, a
      // 120 by 100 icon in a 60-pixel card gets scale 0.5 and is drawn 60 by 50.
      scale = (float) height / dIcon.getIntrinsicHeight();
      final int intrinsicHeight = (int) (dIcon.getIntrinsicHeight() * scale);
      final int intrinsicWidth = (int) (dIcon.getIntrinsicWidth() * scale);
      final DayForecast todayForecast = findTodayForecast(weatherData.forecasts);
      String temperatureHigh = null;
      String temperatureLow = null;
      if (todayForecast != null) {
        // high holds maxtempC/maxtempF and low holds mintempC/mintempF, in the units the parser
        // chose; they become the high and low shown on the card.
        temperatureHigh = todayForecast.high;
        temperatureLow = todayForecast.low;
      }
      // Width must match what drawCard paints. The label starts at intrinsicWidth + 10 after the
      // weather icon, and the card is measured at thermometerHeight with a
      // subtext size of 18. Change these numbers together with the drawCard call below.
      final int width = measureCardWidth(paint, dThermometer, weatherData.current.temperature, weatherData.current.city, temperatureHigh, temperatureLow, 18, thermometerHeight, padding)
              + intrinsicWidth + 10;
      // Six extra rows are added because the icon is drawn 3 pixels down and so reaches height +
      // 3. The rounded background covers only the first height rows.
      final Bitmap background = Bitmap.createBitmap(width, height + 6, Bitmap.Config.ARGB_8888);
      // Clears to fully transparent, so only the rounded rectangle, icon and card text are
      // visible.
      background.eraseColor(0);
      final RectF rect = new RectF(0, 0, width, height);
      Canvas canvas = new Canvas(background);
      paint.setColor(Color.BLACK);
      // Alpha 50 out of 255 gives a faint translucent black backdrop.
      paint.setAlpha(50);
      canvas.drawRoundRect(rect, 10, 10, paint);
      dIcon.setBounds(0, 3, intrinsicWidth, intrinsicHeight + 3);
      dIcon.draw(canvas);
      // Centers the thermometer-high content band vertically. A 60-pixel card with a 40-pixel
      // thermometer gives y = 10.
      int y = (height - thermometerHeight) / 2;
      drawCard(getResources(), canvas, paint, dThermometer, dArrow, weatherData.current.temperature, weatherData.current.city, 18, weatherData.fahrenheit, temperatureHigh, temperatureLow, thermometerHeight, padding, intrinsicWidth + 10, y);
      message.setEventBackground(background);
      message.addKeyValue("com.elrilor.garrivan.weather.current_code", weatherData.current.weatherCode);
      message.addKeyValue("com.elrilor.garrivan.weather.current_temp", weatherData.current.temperature);
      if (!TextUtils.isEmpty(temperatureHigh)) {
        message.addKeyValue("com.elrilor.garrivan.weather.max_temp", temperatureHigh);
      }
      if (!TextUtils.isEmpty(temperatureLow)) {
        message.addKeyValue("com.elrilor.garrivan.weather.min_temp", temperatureLow);
      }
      message.addKeyValue("com.elrilor.garrivan.weather.rain", weatherData.current.precipitation);
      message.addKeyValue("com.elrilor.garrivan.weather.wind_dir", weatherData.current.windDirection);
      message.addKeyValue("com.elrilor.garrivan.weather.wind_amt", weatherData.current.windSpeed);
      message.addKeyValue("com.elrilor.garrivan.weather.city", weatherData.current.city);
      // "F" when fahrenheit is true, matching the temp_F, windspeedMiles and inch fields chosen by
      // the parser.
      message.addKeyValue("com.elrilor.garrivan.weather.units", weatherData.fahrenheit ? "F" : "C");
      // observationTime is not part of the non-empty check above, so it stays unset when
      // observation_time could not be read.
      message.addKeyValue("com.elrilor.garrivan.weather.time", weatherData.current.observationTime);
      final ArrayList<String> forecastJulianDay = new ArrayList<String>(weatherData.forecasts.size());
      final ArrayList<String> forecastIcons = new ArrayList<String>(weatherData.forecasts.size());
      final ArrayList<String> forecastMax = new ArrayList<String>(weatherData.forecasts.size());
      final ArrayList<String> forecastMin = new ArrayList<String>(weatherData.forecasts.size());
      // Today's Julian day in local time. Forecast days before today are dropped. The four lists are
      // filled together, so index i refers to the same day in each.
      int today = GarrivanUtils.getTodayJulianDay();
      for (DayForecast forecast : weatherData.forecasts) {
        if (forecast.day >= today) {
          forecastJulianDay.add(String.valueOf(forecast.day));
          forecastIcons.add(forecast.weatherCode);
          forecastMax.add(forecast.high);
          forecastMin.add(forecast.low);
        }
      }
      // The four arrays share index order, so receivers must read them together.
      message.addKeyStringArrayValue("com.elrilor.garrivan.weather.forecast_code", forecastIcons);
      message.addKeyStringArrayValue("com.elrilor.garrivan.weather.forecast_date", forecastJulianDay);
      message.addKeyStringArrayValue("com.elrilor.garrivan.weather.forecast_max_temp", forecastMax);
      message.addKeyStringArrayValue("com.elrilor.garrivan.weather.forecast_min_temp", forecastMin);
    }
    return message;
  }

  /**
   * Reverse-geocodes the coordinates, asking for up to 100 results. It prefers the first non-empty
   * locality and otherwise falls back to an address line. It returns null when neither is found or
   * the geocoder throws IOException.
   */
  String fetchCityName(double lat, double lon) {
    if (debug) Log.d("WX", "fetchCityName");
    Geocoder gcd = new Geocoder(this);
    try {
      List<Address> addresses = gcd.getFromLocation(lat,
              lon, 100);
      for (Address address : addresses) {
        String locality = address.getLocality();
        if (!TextUtils.isEmpty(locality)) {
          return locality;
        }
      }
      // No locality found, fall back to the first address line
      for (Address address : addresses) {
        if (address.getMaxAddressLineIndex() > 0) {
          String addressLine = address.getAddressLine(0);
          if (!TextUtils.isEmpty(addressLine)) {
            return addressLine;
          }
        }
      }
      return null;
    } catch (IOException e) {
    }
    return null;
  }

  /**
   * Draws the label (the temperature with its unit letter, plus an optional city line), then the
   * thermometer one padding to the right. When both a high and a low are given, it also draws the
   * arrow and the high/low column. xPos and yPos are the top-left of the label band, and height is
   * the band's height. The paint's color, alpha and text size are left changed.
   */
  static void drawCard(Resources res, Canvas canvas, Paint paint, Drawable dThermometer, Drawable dArrow, String temperature,
                       String cityName, int subTextSize, boolean fahrenheit, String temperatureHigh, String temperatureLow, int height, int padding, int xPos, int yPos) {
    int currentWidth = 0;
    paint.setColor(Color.WHITE);
    paint.setAlpha(255);
    // With no city, the temperature uses the full height and the unit is drawn in its bubble
    // style.
    if (TextUtils.isEmpty(cityName)) {
      currentWidth += GarrivanUtils.drawTextAndMeasure(canvas, paint, temperature + "\u00B0", xPos, yPos, height);
      drawUnitLabel(res, canvas, paint, fahrenheit ? "F" : "C", true, xPos + currentWidth, yPos, height);
    } else {
      // With a city, the temperature shrinks by subTextSize to leave room for the city line, whose
      // baseline sits at the bottom of the band.
      int tRight = GarrivanUtils.drawTextAndMeasure(canvas, paint, temperature + "\u00B0", xPos, yPos, height - subTextSize);
      drawUnitLabel(res, canvas, paint, fahrenheit ? "F" : "C", false, xPos + tRight, yPos, height - subTextSize);
      if (cityName.length() > 22) {
        cityName = cityName.substring(0, 22) + "...";
      }
      paint.setTextSize(subTextSize);
      canvas.drawText(cityName, xPos, yPos + height, paint);
      int cityWidth = (int) paint.measureText(cityName);
      currentWidth += Math.max(tRight, cityWidth);
    }
    // The thermometer starts one padding after the wider of the temperature and city texts.
    xPos += currentWidth;
    xPos += padding;
    // Centers the thermometer in the band. buildCurrentBubble passes the thermometer's own height,
    // so iY1 is 0 there.
    int iY1 = (height - dThermometer.getIntrinsicHeight()) / 2;
    int iY2 = iY1 + dThermometer.getIntrinsicHeight();
    dThermometer.setBounds(xPos, yPos + iY1, xPos + dThermometer.getIntrinsicWidth(), yPos + iY2);
    dThermometer.draw(canvas);
    if (!TextUtils.isEmpty(temperatureHigh) && !TextUtils.isEmpty(temperatureLow)) {
      int iHigh = GarrivanUtils.parseIntOrZero(temperatureHigh);
      int iLow = GarrivanUtils.parseIntOrZero(temperatureLow);
      // Place the arrow on the thermometer where the current temperature lies between the day's high and low
      int span = height - dArrow.getIntrinsicHeight();
      // Clamps the current temperature into the low-to-high range: with low 10 and high 20, a
      // current of 25 is treated as 20 and a current of 5 as 10.
      float targetY = (float) Math.max(GarrivanUtils.parseIntOrZero(temperature), iLow);
      targetY = Math.min(iHigh, targetY);
      float delta = (float) iHigh - (float) iLow;
      float pixelsPerDegree = (float) span / delta;
      // Measures the arrow's offset from the top of the thermometer, centered on the target. With
      // height 100, an arrow 10 pixels high, high 20, low 10 and current 15: span 90, 9 pixels per
      // degree, 9 × 5 − 5 = 40.
      int pos = (int) (pixelsPerDegree * (float) (iHigh - targetY))
              - dArrow.getIntrinsicHeight() / 2;
      dArrow.setBounds(xPos, yPos + iY1 + pos, xPos + dArrow.getIntrinsicWidth(), yPos + iY1 + pos + dArrow.getIntrinsicHeight());
      dArrow.draw(canvas);
      currentWidth = dThermometer.getIntrinsicWidth();
      xPos += currentWidth;
      // The high/low column starts after the thermometer plus a gap of a tenth of the height.
      int spacing = height / 10;
      xPos += spacing;
      paint.setTextSize(height / 5);
      paint.setAlpha(255);
      // ascent() is negative, so subtracting it puts the top of the high text level with the
      // thermometer top. The low text's baseline sits at the thermometer bottom.
      canvas.drawText(temperatureHigh + "\u00B0", xPos, yPos + iY1 - paint.ascent(), paint);
      // The low value is drawn slightly dimmer than the high.
      paint.setAlpha(200);
      canvas.drawText(temperatureLow + "\u00B0", xPos, yPos + iY2, paint);
    }
  }

  /**
   * Draws the unit letter near the right end of the temperature text. With the temperature flag
   * set, it uses 30% of the height on a category_background bubble; otherwise it uses 40% with no
   * bubble. For example, height 60 with the flag gives unitHeight 18 and bubble padding 3.
   */
  private static void drawUnitLabel(Resources res, Canvas canvas, Paint paint, String unit, boolean temperature, int xPos, int yPos, int height) {
    int unitHeight;
    if (temperature) {
      unitHeight = (int) (height * 0.3f);
    } else {
      unitHeight = (int) (height * 0.4f);
    }
    paint.setColor(Color.WHITE);
    paint.setAlpha(255);
    int w = GarrivanUtils.measureTextAtSize(paint, unit, unitHeight);
    // Moves left by 1.6 unit widths from the end of the temperature text, so the letter sits over
    // the tail of that text rather than after it.
    xPos -= (int) (w * 1.6f);
    // Drops the letter to 60% of the band height.
    yPos = (int) (yPos + height * 0.6f);
    if (temperature) {
      Drawable dBubble = res.getDrawable(R.drawable.category_background);
      int padding = unitHeight / 5;
      // The bubble moves one more padding left and extends one padding past the text on every
      // side.
      xPos -= padding;
      dBubble.setBounds(xPos
              - padding, yPos - padding, xPos + w + padding, yPos + unitHeight + padding);
      dBubble.draw(canvas);
    }
    paint.setAlpha(200);
    GarrivanUtils.drawTextAndMeasure(canvas, paint, unit, xPos, yPos, unitHeight);
  }

  /**
   * Returns parseStream's result. It returns false when the response or entity is null or when
   * reading or parsing throws. The stream is closed in the finally block whenever it was opened,
   * and close errors are ignored.
   */
  private boolean parseResponse(HttpResponse response, WeatherData data) {
    if (response != null) {
      final HttpEntity entity = response.getEntity();
      if (entity != null) {
        InputStream stream = null;
        try {
          stream = entity.getContent();
          return parseStream(stream, data);
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Handles one parser event per call and returns true to keep the loop in parseStream going. It
   * returns false at the end of the document, at the closing data tag, or when a current_condition
   * or weather section fails to parse.
   */
  private boolean parseWeatherData(XmlPullParser parser, WeatherData data) throws IOException, XmlPullParserException {
    switch (parser.getEventType()) {
      case XmlPullParser.END_DOCUMENT:
        return false;
      case XmlPullParser.START_TAG:
        String name = parser.getName();
        if (name.equals("current_condition")) {
          // The saved city name (city_location) is copied into the conditions before parsing, and is
          // later shown on the card and sent as the city extra.
          data.current.city = data.city;
          hasCurrent = parseCurrentCondition(parser, data.current, data.fahrenheit);
          if (!hasCurrent) {
            return false;
          }
        }
        // The new DayForecast is added to the list before parsing, so an entry from a failed
        // section stays in forecasts.
        if (name.equals("weather")) {
          DayForecast forecast = new DayForecast(this);
          data.forecasts.add(forecast);
          hasForecast = parseForecastDay(parser, forecast, data.fahrenheit);
          if (!hasForecast) {
            return false;
          }
        }
        break;
      case XmlPullParser.END_TAG:
        if ("data".equals(parser.getName())) {
          return false;
        }
        break;
    }
    // Sections return with the parser on their own closing tag, and this advance steps past it.
    parser.next();
    return true;
  }

  /**
   * Copies text into conditions until the closing current_condition tag, returning true there and
   * false at the end of the document. The fahrenheit flag picks which unit's temperature and wind
   * tags are kept.
   */
  private boolean parseCurrentCondition(XmlPullParser parser, CurrentConditions conditions, boolean fahrenheit) throws IOException, XmlPullParserException {
    String currentTag = null;
    while (true) {
      switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
          // Each TEXT event is applied to the name of the most recent start tag.
          currentTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          final String text = parser.getText().trim();
          if (currentTag.equals("observation_time")) {
            // Expects "hh:mm AM" layout: the hour at offsets 0–1, the minute at 3–4 and the
            // meridiem at 6–7. "07:45 PM" gives 7, 45 and "PM".
            int hour = parseDigits(text, 0, 2);
            int minute = parseDigits(text, 3, 2);
            String meridiem = text.length() >= 8 ? text.substring(6, 8) : null;
            if (debug) Log.d("WX", "Time " + hour + ":" + minute + " " + meridiem);
            // Observation time is read as a UTC time of day on today's date
            if (!TextUtils.isEmpty(meridiem) && hour != -1 && minute != -1) {
              Time outputTime = new Time("UTC");
              outputTime.setToNow();
              // Converts to 24-hour time: "07:45 PM" becomes 19:45, and "12:10 AM" becomes 0:10.
              // "12:xx PM" stays at 12.
              if (meridiem.equals("PM") && hour < 12) {
                hour += 12;
              } else if (meridiem.equals("AM") && hour == 12) {
                hour = 0;
              }
              // Keeps today's UTC date and replaces only the time of day; toMillis(true) ignores
              // the daylight-saving flag.
              outputTime.set(0, minute, hour, outputTime.monthDay, outputTime.month, outputTime.year);
              long date = outputTime.toMillis(true);
              String dateString = GarrivanUtils.formatTimeOfDay(getBaseContext(), date);
              conditions.observationTime = dateString;
              if (debug) Log.d("WX", "TimeStr " + dateString);
            }
          }
          if (currentTag.equals("temp_C") && !fahrenheit) {
            conditions.temperature = text;
          }
          if (currentTag.equals("temp_F") && fahrenheit) {
            conditions.temperature = text;
          }
          if (currentTag.equals("weatherCode")) {
            conditions.weatherCode = text;
          }
          if (currentTag.equals("windspeedMiles") && fahrenheit) {
            conditions.windSpeed = text + "mph";
          }
          if (currentTag.equals("windspeedKmph") && !fahrenheit) {
            conditions.windSpeed = text + "Kmph";
          }
          if (currentTag.equals("winddir16Point")) {
            conditions.windDirection = text;
          }
          if (currentTag.equals("precipMM")) {
            // Metric keeps the feed's millimetres with an "mm" suffix.
            if (!fahrenheit) {
              conditions.precipitation = text + "mm";
            } else {
              try {
                float rain = Float.parseFloat(text);
                // Millimetres to inches, 25.4 mm per inch: "12.7" becomes "0.5in". A non-numeric
                // value leaves precipitation unchanged.
                rain /= 25.4f;
                conditions.precipitation = String.format("%.1fin", rain);
              } catch (NumberFormatException e) {
              }
            }
          }
          if (currentTag.equals("humidity")) {
          }
          break;
        case XmlPullParser.END_TAG:
          if ("current_condition".equals(parser.getName())) {
            return true;
          }
          break;
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.END_DOCUMENT:
          return false;
      }
      parser.next();
    }
  }

  /**
   * Reads a year at offsets 0–3, a month at 5–6 and a day at 8–9, and returns UTC midnight of that
   * day in milliseconds. Month is reduced by one because Time months are zero-based. It returns 0
   * if any part fails to parse.
   */
  private long parseDateMillis(String date) {
    int year = parseDigits(date, 0, 4);
    int month = parseDigits(date, 5, 2);
    int dayOfMonth = parseDigits(date, 8, 2);
    if (year != -1 && month != -1 && dayOfMonth != -1) {
      Time time = new Time("UTC");
      time.set(0, 0, 0, dayOfMonth, month - 1, year);
      return time.toMillis(false);
    }
    return 0;
  }

  /**
   * Fills one DayForecast until the closing weather tag, returning true there and false at the end
   * of the document. Only the date, the high and low in the chosen units, and the weather code are
   * kept.
   */
  private boolean parseForecastDay(XmlPullParser parser, DayForecast forecast, boolean fahrenheit) throws IOException, XmlPullParserException {
    String currentTag = null;
    while (true) {
      switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          final String text = parser.getText().trim();
          if (currentTag.equals("date")) {
            forecast.date = text;
            long millis = parseDateMillis(text);
            // A failed date leaves day unchanged, so that forecast will not match today in
            // findTodayForecast.
            if (millis > 0) {
              // A GMT offset of 0 makes the day number follow the UTC date.
              forecast.day = Time.getJulianDay(millis, 0);
              if (debug) Log.d("WX", "Forcast for " + text + " on jd=" + forecast.day);
            }
          }
          if (currentTag.equals("maxtempC") && !fahrenheit) {
            forecast.high = text;
          }
          if (currentTag.equals("maxtempF") && fahrenheit) {
            forecast.high = text;
          }
          if (currentTag.equals("mintempC") && !fahrenheit) {
            forecast.low = text;
          }
          if (currentTag.equals("mintempF") && fahrenheit) {
            forecast.low = text;
          }
          if (currentTag.equals("weatherCode")) {
            forecast.weatherCode = text;
          }
          if (currentTag.equals("windspeedMiles")) {
          }
          if (currentTag.equals("windspeedKmph")) {
          }
          if (currentTag.equals("winddir16Point")) {
          }
          break;
        case XmlPullParser.END_TAG:
          if ("weather".equals(parser.getName())) {
            return true;
          }
          break;
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.END_DOCUMENT:
          return false;
      }
      parser.next();
    }
  }

  /**
   * Advances until the parser sits on a start tag with the given name and returns true, leaving
   * the parser on that tag. It returns false at the end of the document.
   */
  private static boolean seekElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
    while (true) {
      switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
          if (isStartTag(parser, name)) {
            return true;
          }
          break;
        case XmlPullParser.END_DOCUMENT:
          return false;
      }
      parser.next();
    }
  }

  /**
   * Stores the coordinates as "lat,lon" and the city name. loadWeather sends that pair as the q
   * parameter, and isAccepted needs both values. commit() writes synchronously before returning.
   */
  final void saveLocation(String city, String lat, String lon) {
    SharedPreferences.Editor edit = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
    edit.putString("GPS_location", lat + "," + lon);
    edit.putString("city_location", city);
    edit.commit();
    if (debug) Log.d("WX", "saveLocation " + city);
  }

  /**
   * Returns false with no network request when no location is saved. Otherwise it fetches and
   * parses the feed into data.
   */
  private boolean loadWeather(WeatherData data) {
    final List<NameValuePair> params = new ArrayList<NameValuePair>(4);
    params.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
    params.add(new BasicNameValuePair("feedkey", "YOUR_FEED_KEY"));
    params.add(new BasicNameValuePair("format", "xml"));
    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
    String gpsLocation = prefs.getString("GPS_location", null);
    if (debug) Log.d("WX", "loadWeather for " + gpsLocation);
    if (!TextUtils.isEmpty(gpsLocation)) {
      params.add(new BasicNameValuePair("q", gpsLocation));
      // The garrivan.weather.url system property, when set, replaces the built-in feed address.
      return parseResponse(HttpFetcher.fetch(System.getProperty("garrivan.weather.url", "https://www.worldweatheronline.com/feed/premium-weather-v2.ashx"), params), data);
    }
    return false;
  }

  private static boolean isStartTag(XmlPullParser parser, String name) throws XmlPullParserException {
    return parser.getEventType() == XmlPullParser.START_TAG && name.equals(parser.getName());
  }

  /**
   * Maps a feed weather code to English text. Unlisted codes get "Unknown code" followed by the
   * raw string, which includes codes that fail to parse and become 0.
   */
  static String describeCode(String code) {
    String text = "Unknown code " + code;
    switch (GarrivanUtils.parseIntOrZero(code)) {
      case 113:
        text = "Clear/Sunny";
        break;
      case 116:
        text = "Partly cloudy";
        break;
      case 119:
        text = "Cloudy";
        break;
      case 122:
        text = "Overcast";
        break;
      case 143:
        text = "Mist";
        break;
      case 176:
        text = "Showers";
        break;
      case 179:
        text = "Snow showers";
        break;
      case 182:
        text = "Sleet";
        break;
      case 185:
        text = "Freezing drizzle";
        break;
      case 200:
        text = "Thunder";
        break;
      case 227:
        text = "Blowing snow";
        break;
      case 230:
        text = "Blizzard";
        break;
      case 248:
        text = "Fog";
        break;
      case 260:
        text = "Freezing fog";
        break;
      case 263:
        text = "Patchy light drizzle";
        break;
      case 266:
        text = "Light drizzle";
        break;
      case 281:
        text = "Freezing drizzle";
        break;
      case 284:
        text = "Heavy freezing drizzle";
        break;
      case 293:
        text = "Patchy light rain";
        break;
      case 296:
        text = "Light rain";
        break;
      case 299:
        text = "Moderate rain at times";
        break;
      case 302:
        text = "Moderate rain";
        break;
      case 305:
        text = "Heavy rain at times";
        break;
      case 308:
        text = "Heavy rain";
        break;
      case 311:
        text = "Light freezing rain";
        break;
      case 314:
        text = "Moderate freezing rain";
        break;
      case 317:
        text = "Light sleet";
        break;
      case 320:
        text = "Heavy sleet";
        break;
      case 323:
        text = "Light snow showers";
        break;
      case 326:
        text = "Light snow";
        break;
      case 329:
        text = "Moderate snow showers";
        break;
      case 332:
        text = "Moderate snow";
        break;
      case 335:
        text = "Heavy snow";
        break;
      case 338:
        text = "Heavy snow";
        break;
      case 350:
        text = "Ice pellets";
        break;
      case 353:
        text = "Light rain shower";
        break;
      case 356:
        text = "Heavy rain shower";
        break;
      case 359:
        text = "Torrential rain shower";
        break;
      case 362:
        text = "Light sleet showers";
        break;
      case 365:
        text = "Heavy sleet showers";
        break;
      case 368:
        text = "Light snow showers";
        break;
      case 371:
        text = "Heavy snow showers";
        break;
      case 374:
        text = "Light ice pellet showers";
        break;
      case 377:
        text = "Heavy ice pellet showers";
        break;
      case 386:
        text = "Patchy light rain with thunder";
        break;
      case 389:
        text = "Heavy rain with thunder";
        break;
      case 392:
        text = "Light snow with thunder";
        break;
      case 395:
        text = "Heavy snow with thunder";
        break;

    }
    return text;
  }

  /**
   * Chooses the day or night icon by the local hour.
   */
  static int iconForCurrentTime(String code) {
    final Time time = new Time();
    time.setToNow();
    // Hours 5 through 20 count as day, so 20:59 is day and 21:00 is night.
    boolean day = time.hour <= 20 && time.hour >= 5;
    return day ? dayIcon(code) : nightIcon(code);
  }

  /**
   * Codes not listed get the default icon w14, and so does an unparseable code, since it parses as
   * 0. The codes grouped at 230 keep w14 too.
   */
  static int dayIcon(String code) {
    int icon = R.drawable.w14;
    switch (GarrivanUtils.parseIntOrZero(code)) {
      case 113:
        icon = R.drawable.w32;
        break;
      case 116:
        icon = R.drawable.w28;
        break;
      case 119:
        icon = R.drawable.w25;
        break;
      case 122:
        icon = R.drawable.w25;
        break;
      case 143:
        icon = R.drawable.w9;
        break;
      case 176:
        icon = R.drawable.w39;
        break;
      case 179:
        icon = R.drawable.w41;
        break;
      case 182:
        icon = R.drawable.w41;
        break;
      case 185:
        icon = R.drawable.w39;
        break;
      case 200:
        icon = R.drawable.w37;
        break;
      case 227:
        icon = R.drawable.w15;
        break;
      case 230:
      case 320:
      case 329:
      case 332:
      case 335:
      case 338:
        // These codes keep the default icon
        break;
      case 248:
        icon = R.drawable.w20;
        break;
      case 260:
        icon = R.drawable.w20;
        break;
      case 263:
        icon = R.drawable.w39;
        break;
      case 266:
        icon = R.drawable.w11;
        break;
      case 281:
        icon = R.drawable.w11;
        break;
      case 284:
        icon = R.drawable.w11;
        break;
      case 293:
        icon = R.drawable.w39;
        break;
      case 296:
        icon = R.drawable.w11;
        break;
      case 299:
        icon = R.drawable.w12;
        break;
      case 302:
        icon = R.drawable.w12;
        break;
      case 305:
        icon = R.drawable.w12;
        break;
      case 308:
        icon = R.drawable.w12;
        break;
      case 311:
        icon = R.drawable.w11;
        break;
      case 314:
        icon = R.drawable.w12;
        break;
      case 317:
        icon = R.drawable.w13;
        break;
      case 323:
        icon = R.drawable.w41;
        break;
      case 326:
        icon = R.drawable.w13;
        break;
      case 350:
        icon = R.drawable.w18;
        break;
      case 353:
        icon = R.drawable.w11;
        break;
      case 356:
        icon = R.drawable.w12;
        break;
      case 359:
        icon = R.drawable.w12;
        break;
      case 362:
        icon = R.drawable.w13;
        break;
      case 365:
        icon = R.drawable.w16;
        break;
      case 368:
        icon = R.drawable.w13;
        break;
      case 371:
        icon = R.drawable.w16;
        break;
      case 374:
        icon = R.drawable.w18;
        break;
      case 377:
        icon = R.drawable.w16;
        break;
      case 386:
        icon = R.drawable.w37;
        break;
      case 389:
        icon = R.drawable.w37;
        break;
      case 392:
        icon = R.drawable.w13;
        break;
      case 395:
        icon = R.drawable.w16;
        break;
      default:
        icon = R.drawable.w14;
        break;
    }
    return icon;
  }

  /**
   * Same code set as dayIcon; unlisted codes and the 230 group get w14.
   */
  static int nightIcon(String code) {
    // Compared with dayIcon, only codes 113, 116, 176, 179, 182, 185, 200, 263, 293, 323, 386 and
    // 389 map to different icons.
    int icon = R.drawable.w14;
    switch (GarrivanUtils.parseIntOrZero(code)) {
      case 113:
        icon = R.drawable.w31;
        break;
      case 116:
        icon = R.drawable.w27;
        break;
      case 119:
        icon = R.drawable.w25;
        break;
      case 122:
        icon = R.drawable.w25;
        break;
      case 143:
        icon = R.drawable.w9;
        break;
      case 176:
        icon = R.drawable.w45;
        break;
      case 179:
        icon = R.drawable.w46;
        break;
      case 182:
        icon = R.drawable.w46;
        break;
      case 185:
        icon = R.drawable.w45;
        break;
      case 200:
        icon = R.drawable.w47;
        break;
      case 227:
        icon = R.drawable.w15;
        break;
      case 230:
      case 320:
      case 329:
      case 332:
      case 335:
      case 338:
        // These codes keep the default icon
        break;
      case 248:
        icon = R.drawable.w20;
        break;
      case 260:
        icon = R.drawable.w20;
        break;
      case 263:
        icon = R.drawable.w45;
        break;
      case 266:
        icon = R.drawable.w11;
        break;
      case 281:
        icon = R.drawable.w11;
        break;
      case 284:
        icon = R.drawable.w11;
        break;
      case 293:
        icon = R.drawable.w45;
        break;
      case 296:
        icon = R.drawable.w11;
        break;
      case 299:
        icon = R.drawable.w12;
        break;
      case 302:
        icon = R.drawable.w12;
        break;
      case 305:
        icon = R.drawable.w12;
        break;
      case 308:
        icon = R.drawable.w12;
        break;
      case 311:
        icon = R.drawable.w11;
        break;
      case 314:
        icon = R.drawable.w12;
        break;
      case 317:
        icon = R.drawable.w13;
        break;
      case 323:
        icon = R.drawable.w46;
        break;
      case 326:
        icon = R.drawable.w13;
        break;
      case 350:
        icon = R.drawable.w18;
        break;
      case 353:
        icon = R.drawable.w11;
        break;
      case 356:
        icon = R.drawable.w12;
        break;
      case 359:
        icon = R.drawable.w12;
        break;
      case 362:
        icon = R.drawable.w13;
        break;
      case 365:
        icon = R.drawable.w16;
        break;
      case 368:
        icon = R.drawable.w13;
        break;
      case 371:
        icon = R.drawable.w16;
        break;
      case 374:
        icon = R.drawable.w18;
        break;
      case 377:
        icon = R.drawable.w16;
        break;
      case 386:
        icon = R.drawable.w47;
        break;
      case 389:
        icon = R.drawable.w47;
        break;
      case 392:
        icon = R.drawable.w13;
        break;
      case 395:
        icon = R.drawable.w16;
        break;
      default:
        icon = R.drawable.w14;
        break;
    }
    return icon;
  }

  /**
   * Runs one refresh from saved settings. It returns true only if the fetch and parse both succeed
   * and a bubble was built and handed to handleBubble. Any other outcome returns false.
   */
  @Override
  protected boolean isAccepted(Object intent) {
    final SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
    final WeatherData data = new WeatherData(this);
    data.location = prefs.getString("GPS_location", null);
    data.city = prefs.getString("city_location", null);
    // Units default to Fahrenheit when the preference is absent.
    data.fahrenheit = prefs.getBoolean("units", true);
    // Both the coordinates and the city must be saved; the city is copied into the current
    // conditions during parsing.
    if (!TextUtils.isEmpty(data.location) && !TextUtils.isEmpty(data.city)) {
      if (loadWeather(data)) {
        final BubbleMessage bubbleMessage = buildCurrentBubble(data);
        if (bubbleMessage != null) {
          handleBubble(bubbleMessage);
          return true;
        }
      }
    } else {
      if (debug) Log.d("WX", "mLatLon or mCity Empty");
    }
    return false;
  }

  /**
   * Needs locationTracker to be non-null; onPluginReady creates it just before calling this.
   */
  private void findLocation() {
    if (debug) Log.d("WX", "Using GPS to find Location");
    locationTracker.start(new WeatherLocationHandler(this));
  }

  /**
   * Parses the feed into data and returns true only if a current_condition section and the last
   * weather section both parsed.
   */
  public boolean parseStream(InputStream stream, WeatherData data) throws IOException, XmlPullParserException {
    final XmlPullParser parser = Xml.newPullParser();
    // A null encoding lets the parser detect the encoding itself.
    parser.setInput(stream, null);
    hasCurrent = hasForecast = false;
    if (seekElement(parser, "data")) {
      // Each call handles one event; the loop stops when parseWeatherData returns false.
      while (parseWeatherData(parser, data))
        ;
    }
    // The non-short-circuit & reads both flags; the result is the same as with &&.
    return hasCurrent & hasForecast;
  }


  @Override
  protected void onPluginReady() {
    // Reads the DEBUG and use_GPS preferences, then starts location tracking or drops the tracker.
    // GPS defaults to on.
    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
    boolean gps = prefs.getBoolean("use_GPS", true);
    debug = prefs.getBoolean("DEBUG", false);
    if (debug) Log.d("WX", "Weather onPluginCreate");
    if (gps) {
      // Reuses an existing tracker so repeated calls don't create a second one.
      if (locationTracker == null) {
        locationTracker = new LocationFinder(this);
      }
      findLocation();
    } else {
      locationTracker = null;
    }

  }

  @Override
  protected void onPluginStart() {
    // debug reflects the preference only if onPluginReady has already run.
    if (debug) Log.d("WX", "onLoadBubbles ");
    runBackgroundTask(3, 10 * 1000, null);
  }
}
