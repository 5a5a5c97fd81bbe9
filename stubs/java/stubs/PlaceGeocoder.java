package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder (named in
 * a test's or the start's @Config shadows). It holds the addresses a test or the start puts in
 * `addresses`; a name finds those whose locality or first address line starts with it, ignoring
 * case, and a point finds those within half a degree, nearest first. Robolectric's own
 * ShadowGeocoder keeps its answers per Geocoder, out of reach of the Geocoders the app makes.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {
  public static final List<Address> addresses = new ArrayList<>();

  /** An address as a geocoder gives it: first line the place, second the country. */
  public static Address address(String locality, String countryCode, String country, double lat, double lon) {
    Address a = new Address(Locale.US);
    a.setLocality(locality);
    a.setCountryCode(countryCode);
    a.setCountryName(country);
    a.setAddressLine(0, locality);
    a.setAddressLine(1, country);
    a.setLatitude(lat);
    a.setLongitude(lon);
    return a;
  }

  private static boolean starts(String text, String name) {
    return text != null && text.toLowerCase(Locale.ROOT).startsWith(name.trim().toLowerCase(Locale.ROOT));
  }

  @Implementation
  protected List<Address> getFromLocationName(String name, int max) {
    List<Address> found = new ArrayList<>();
    for (Address a : addresses) {
      if (found.size() < max && (starts(a.getLocality(), name) || starts(a.getAddressLine(0), name))) found.add(a);
    }
    return found;
  }

  @Implementation
  protected List<Address> getFromLocation(double lat, double lon, int max) {
    List<Address> found = new ArrayList<>();
    for (Address a : addresses) {
      if (Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon) <= 0.5) found.add(a);
    }
    found.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon), Math.hypot(b.getLatitude() - lat, b.getLongitude() - lon)));
    return found.subList(0, Math.min(max, found.size()));
  }
}
