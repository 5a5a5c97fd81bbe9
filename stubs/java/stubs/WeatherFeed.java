package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the weather feed (premium-weather-v2.ashx), on 127.0.0.1 only. It holds weather for
 * places and answers GET ?key=..&format=xml&q=lat,lon with the XML WeatherService parses, for the
 * held place nearest to q: the current condition, observed now (UTC) with a line break after the
 * time, and one weather element a forecast day, dated from the day it is asked. Fahrenheit and
 * miles are worked out from Celsius and km/h. WeatherService reads the feed's address from the system property garrivan.weather.url,
 * which start() points here.
 */
public class WeatherFeed {
  /** One held place: current temperature, weather code, wind, rain, and days of {maxC, minC, code}. */
  static class Place {
    double lat, lon, precipMM;
    int tempC, code, windKmph;
    String windDir;
    int[][] days;
  }

  private final List<Place> places = new ArrayList<>();
  private final HttpServer server;

  private WeatherFeed() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/feed/premium-weather-v2.ashx", this::answer);
    server.start();
  }

  /** Starts a feed and points WeatherService at it. */
  public static WeatherFeed start() throws IOException {
    WeatherFeed feed = new WeatherFeed();
    System.setProperty("garrivan.weather.url", "http://127.0.0.1:" + feed.server.getAddress().getPort() + "/feed/premium-weather-v2.ashx");
    return feed;
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized void addPlace(double lat, double lon, int tempC, int code, int windKmph, String windDir, double precipMM, int[]... days) {
    Place p = new Place();
    p.lat = lat; p.lon = lon; p.tempC = tempC; p.code = code; p.windKmph = windKmph; p.windDir = windDir; p.precipMM = precipMM; p.days = days;
    places.add(p);
  }

  private synchronized Place nearest(double lat, double lon) {
    Place best = null;
    for (Place p : places) {
      if (best == null || Math.hypot(p.lat - lat, p.lon - lon) < Math.hypot(best.lat - lat, best.lon - lon)) best = p;
    }
    return best;
  }

  private static int f(int c) {
    return Math.round(c * 9 / 5f + 32);
  }

  private void answer(HttpExchange ex) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>");
    Place p = null;
    try {
      String[] ll = q.get("q").split(",");
      p = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
    } catch (RuntimeException e) {
      // no or bad q: answered as an error below
    }
    if (q.get("key") == null || q.get("key").isEmpty() || !"xml".equals(q.get("format")) || p == null) {
      xml.append("<error><msg>Unable to find any matching weather location to the query submitted!</msg></error>");
    } else {
      SimpleDateFormat observed = new SimpleDateFormat("hh:mm a", Locale.US);
      observed.setTimeZone(TimeZone.getTimeZone("UTC"));
      xml.append("<request><type>LatLon</type><query>Lat ").append(p.lat).append(" and Lon ").append(p.lon).append("</query></request>")
         .append("<current_condition><observation_time>").append(observed.format(new Date())).append("</observation_time>\n")
         .append("<temp_C>").append(p.tempC).append("</temp_C><temp_F>").append(f(p.tempC)).append("</temp_F>")
         .append("<weatherCode>").append(p.code).append("</weatherCode>")
         .append("<windspeedMiles>").append(Math.round(p.windKmph / 1.609344f)).append("</windspeedMiles><windspeedKmph>").append(p.windKmph).append("</windspeedKmph>")
         .append("<winddir16Point>").append(p.windDir).append("</winddir16Point><precipMM>").append(p.precipMM).append("</precipMM></current_condition>");
      LocalDate today = LocalDate.now();
      for (int i = 0; i < p.days.length; i++) {
        int[] d = p.days[i];
        xml.append("<weather><date>").append(today.plusDays(i)).append("</date><maxtempC>").append(d[0]).append("</maxtempC><maxtempF>").append(f(d[0]))
           .append("</maxtempF><mintempC>").append(d[1]).append("</mintempC><mintempF>").append(f(d[1])).append("</mintempF><weatherCode>").append(d[2]).append("</weatherCode></weather>");
      }
    }
    byte[] body = xml.append("</data>").toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
