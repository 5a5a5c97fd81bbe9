/*
 * Static helpers for the wallpaper code. They turn server JSON text into a JSONObject or an
 * exception, parse numbers and preferences leniently, and build density-scaled icon bitmaps. They
 * also decode bitmaps with sampling, retrying at coarser samples after running out of memory.
 * Other helpers build text paints from style resources and expand time templates with %-tokens
 * into localized text. The only shared state is the constant attribute table, and several methods
 * change the Paint or Drawable passed in.
 */
package com.garrivan.wallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elrilor.garrivan.facebook.FacebookException;
import com.elrilor.garrivanSdk.GarrivanProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarrivanUtils {
	/**
	 * applyTextStyle reads this array by index (0 size, 1 typeface, 2 style, 3 color), so
	 * reordering it changes what those reads return.
	 */
	public static final int[] TEXT_ATTRS = {
		android.R.attr.textSize, 
		android.R.attr.typeface, 
		android.R.attr.textStyle, 
		android.R.attr.textColor,
		android.R.attr.textColorHighlight, 
		android.R.attr.textColorHint,
		android.R.attr.textColorLink
	};
	
	/**
	 * Creates the CookieSyncManager before using CookieManager, then removes every cookie; the log
	 * line only says whether any existed beforehand.
	 */
	public static void clearCookies(Context ctx) {
		CookieSyncManager.createInstance(ctx);
		CookieManager cookieManager = CookieManager.getInstance();
		Log.d("WP", "clearCookies " + (cookieManager.hasCookies() ? "Has Cookies" : "No Cookies"));
		cookieManager.removeAllCookie();
	}

	/**
	 * Checks run in a fixed order: a bare "false", then an "error" object, then error_code with
	 * error_msg, error_code alone, error_msg alone, and error_reason. The first match throws, and
	 * only text passing every check is returned.
	 */
	public static JSONObject parseGraphResponse(final String string) throws FacebookException, JSONException {

		// Some things aren't returned as JSON objects but just values.
		// Map them in order for JSON to parse properly.
		String wrappedString = string;
		if (string.equals("false"))
			throw new FacebookException("request failed");
		else if (string.equals("true"))
			wrappedString = "{value : true}";

		// Any other bare value, such as a number, is not an object and makes this constructor
		// throw JSONException.
		JSONObject jsonObject = new JSONObject(wrappedString);

		//
		// If the server returned an error then we are going to raise it immediately
		//
		if (jsonObject.has("error")) {
			// The code passed is 0 here. A missing message or type key makes getString throw
			// JSONException instead.
			JSONObject jsonError = jsonObject.getJSONObject("error");
			throw new FacebookException(jsonError.getString("message"), jsonError.getString("type"), 0);
		}

		//
		// If the server returned an error then check all the fields so we can populate the correct information to raise the 
		// correct type of exception.
		//
		if (jsonObject.has("error_code") && jsonObject.has("error_msg")) {
			// {"error_code":"190","error_msg":"x"} throws with message x and code 190; a
			// non-numeric code makes parseInt throw NumberFormatException.
			throw new FacebookException(jsonObject.getString("error_msg"), "",
					Integer.parseInt(jsonObject.getString("error_code")));
		} else if (jsonObject.has("error_code")) {
			throw new FacebookException("request failed", "",
					Integer.parseInt(jsonObject.getString("error_code")));
		} else if (jsonObject.has("error_msg")) {
			throw new FacebookException(jsonObject.getString("error_msg"));
		} else if (jsonObject.has("error_reason")) {
			throw new FacebookException(jsonObject.getString("error_reason"));
		}

		return jsonObject;

	}


	/**
	 * Returns the Julian day number of today's local midnight.
	 */
	public static int getTodayJulianDay() {
		Time today = new Time();
		today.setToNow();
		// Time.set takes second, minute, hour, day, month and year, so this keeps today's date and
		// zeroes the time of day.
		today.set(0, 0, 0, today.monthDay, today.month, today.year);
		long midnight = today.toMillis(true);
		// The Julian day wants the zone's offset at that midnight, in seconds.
		return Time.getJulianDay(midnight, TimeZone.getDefault().getOffset(midnight) / 1000);
	}

	/**
	 * Null, empty, non-numeric or out-of-range input gives 0: "42" gives 42, while "4x" gives 0.
	 */
	public static final int parseIntOrZero(String str)
	{
		int i = 0;
		if (!TextUtils.isEmpty(str))
			try {
				i = Integer.parseInt(str);
			} catch (NumberFormatException e) {}
		return i;
	}

	/**
	 * Same rules as parseIntOrZero, over the long range.
	 */
	public static final long parseLongOrZero(String str)
	{
		long l = 0L;
		if (!TextUtils.isEmpty(str))
			try {
				l = Long.parseLong(str);
			} catch (NumberFormatException e) {}
		return l;
	}

	/**
	 * Reads the preference as a string and parses it. A missing, empty or non-numeric value gives
	 * defaultValue, so "15" gives 15 and "abc" the default.
	 */
	public static int getIntPref(SharedPreferences prefs, String key, int defaultValue)
	{
		String val = prefs.getString(key, null);
		if (!TextUtils.isEmpty(val)) {
			try {
				return Integer.parseInt(val);
			}
			catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static int drawTextAndMeasure(Canvas canvas, Paint textPaint, String text,
			int start, int y, int size)
	{
		// This sets the paint's size as a side effect. Text size is 1.3 × size and the baseline
		// sits 0.97 × size below y. Example: size 20 gives text size 26, baseline y + 19.
		textPaint.setTextSize(size * 1.3f);
		canvas.drawText(text, start, y + (int) (size * 0.97f), textPaint);
		return (int) textPaint.measureText(text);
	}


	/**
	 * Uses the same 1.3 factor as drawTextAndMeasure so the widths match what it draws. The paint
	 * is left at that size.
	 */
	public static int measureTextAtSize(Paint textPaint, String text, int size) {
		textPaint.setTextSize(size * 1.3f);
		return (int) textPaint.measureText(text);
	}


	/**
	 * Shrinks in proportion but never enlarges. A 200×100 drawable at height 50 has scale 0.5 and
	 * gives 100; at height 150 it gives 200.
	 */
	public static int getScaledWidth(Drawable d, int newHeight) {
		int nw = d.getIntrinsicWidth();
		int nh = d.getIntrinsicHeight();

		float scale = (float)newHeight/nh;
		if (scale >= 1.0f) return nw;
		return  (int)(nw * scale);
	}

	/**
	 * Each OutOfMemoryError retries with twice the sample. Starting at 2, it tries 2, 4, 8 and 16,
	 * then returns null at 32. A missing file also gives null.
	 */
	public static Bitmap decodeSampledBitmapRetry(ContentResolver resolver, Uri uri, int sample) {
        Bitmap bm = null;
        
		// Stop retrying once the sample size reaches 32.
		if (sample < 32) {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	Rect r = new Rect();
	    	options.inSampleSize = sample;
	    	InputStream in = null;
	    	try {
	    		Log.d("WP", "decodeStreamRetry scale=" + sample);
	    		in = resolver.openInputStream(uri);
	    		bm = BitmapFactory.decodeStream(in, r, options);
	    	} catch (FileNotFoundException e) {
			} catch (OutOfMemoryError oom) {
				Log.d("WP", "decodeStreamRetry OOM");
				bm = decodeSampledBitmapRetry(resolver, uri, sample * 2);
			} finally {
	    		if (in != null) try { in.close(); } catch (IOException ioe) {}
			}
		}
        return bm;
	}

    /**
     * Works in two passes, first the dimensions and then the decode. A missing file gives null.
     */
    public static Bitmap decodeBitmapIdeal(ContentResolver resolver, Uri uri, 
    		int neededWidth, int neededHeight) {
        Bitmap bm = null;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inSampleSize = 1;
    	Rect r = new Rect();
    	InputStream in = null;
    	try {
    		// The bounds-only pass reads the size without allocating pixels. That stream is used
    		// up, so it is closed and the uri reopened for the real decode.
    		options.inJustDecodeBounds = true;
    		in = resolver.openInputStream(uri);
    		BitmapFactory.decodeStream(in, r, options);
    		if (in != null) try { in.close(); in = null; } catch (IOException ioe) {}
    	} catch (FileNotFoundException e) {
    		return bm;
    	}
    	
        int w = options.outWidth;
        int h = options.outHeight;
        int sampleSize = 1;
    	// Doubles the sample while either side stays above twice the need. A 4000×3000 image for
    	// 1080×960 stops at 2, giving 2000×1500.
    	while ((w / sampleSize > neededWidth * 2 ||
        		h / sampleSize > neededHeight * 2)) {
        	sampleSize *= 2;
        }
        	
    	options.inSampleSize = sampleSize;
    	options.inJustDecodeBounds = false;
    	try {
    		Log.d("WP", "decodeStreamIdeal scale=" + sampleSize);
    		in = resolver.openInputStream(uri);
    		bm = BitmapFactory.decodeStream(in, r, options);
    	} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError oom) {
			Log.d("WP", "decodeStreamIdeal OOM");
			// Retries at double the sample. If that reaches 32, the retry returns null straight
			// away.
			bm = decodeSampledBitmapRetry(resolver, uri, sampleSize * 2);
		} finally {
    		if (in != null) try { in.close(); } catch (IOException ioe) {}
		}
    	return bm;
    }

	/**
	 * At density 1.5 this makes a 40×42 bitmap with the drawable in rows 1 to 41, leaving one
	 * transparent row above and below. Running out of memory returns null.
	 */
	public static Bitmap drawableToBitmap(Context ctx, Drawable d) {
		if (d == null) return null;
		
		float density = GarrivanProvider.getDensity(ctx);

		final int ICON_HEIGHT = (int)(40.0f * density / 1.5f);
    	final int ICON_WIDTH = ICON_HEIGHT;
    	final int HEIGHT = ICON_HEIGHT + 2;
		
		try {
			Bitmap bitmap = Bitmap.createBitmap(ICON_WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0);
			
			d.setBounds(0, 1, ICON_WIDTH, ICON_HEIGHT + 1);
			d.draw(canvas);
			return bitmap;
		} catch (java.lang.OutOfMemoryError noMem) {}
		return null;
	}

	/**
	 * At density 1.5 the canvas is 73×73, the thumb fills the square from 10 to 60, and sideBuffer
	 * sits with its right edge at x 70 and its bottom on the canvas bottom. sideBuffer must not be
	 * null. The thumb's bounds are set before allocation, so the caller's drawable changes even
	 * when null is returned.
	 */
	public static Bitmap buildBubbleIcon(Context ctx, Drawable thumbBitmap, Drawable sideBuffer) {
		if (thumbBitmap == null) return null;
		
		float density = GarrivanProvider.getDensity(ctx);

		final int ICON_START = (int)(10.0f * density / 1.5f);
		final int ICON_END = (int)(60.0f * density / 1.5f);

    	final int WIDTH = (int)(73.0f * density / 1.5f);
    	final int HEIGHT = WIDTH;
    	final int BAR_OFFSET = (int)(70.0f * density / 1.5f);
		
		thumbBitmap.setBounds(ICON_START, ICON_START, ICON_END, ICON_END);
		try {
			Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0);
			
			thumbBitmap.draw(canvas);
			sideBuffer.setBounds(BAR_OFFSET - sideBuffer.getIntrinsicWidth(), HEIGHT - sideBuffer.getIntrinsicHeight(), BAR_OFFSET, HEIGHT);
			sideBuffer.draw(canvas);
			return bitmap;
		} catch (java.lang.OutOfMemoryError noMem) {}
		return null;
	}


	/**
	 * At density 1.5 the canvas is 80×80 and the thumb spans (0,2) to (72,72), making it 72 wide
	 * by 70 tall. sideBuffer sits flush in the bottom-right corner.
	 */
	public static Bitmap buildLargeBubbleIcon(Context ctx, Drawable thumbBitmap, Drawable sideBuffer) {
		if (thumbBitmap == null) return null;
		
		float density = GarrivanProvider.getDensity(ctx);

		final int ICON_HEIGHT = (int)(72.0f * density / 1.5f);
		final int ICON_WIDTH = ICON_HEIGHT;

		final int ICON_OFFSET = 2;
		final int WIDTH = (int)(80.0f * density / 1.5f);
    	final int HEIGHT = WIDTH;
		
		thumbBitmap.setBounds(0, ICON_OFFSET, ICON_WIDTH, ICON_HEIGHT);
		try {
			Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0);
			
			thumbBitmap.draw(canvas);
			sideBuffer.setBounds(WIDTH - sideBuffer.getIntrinsicWidth(), HEIGHT - sideBuffer.getIntrinsicHeight(), WIDTH, HEIGHT);
			sideBuffer.draw(canvas);
			return bitmap;
		} catch (java.lang.OutOfMemoryError noMem) {}
		return null;
	}


	/**
	 * The fill style is set after applyTextStyle, so the style resource cannot change it.
	 */
	public static Paint createTextPaint(Context ctx, int textStyle) {
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		applyTextStyle(ctx, textPaint, textStyle);
		textPaint.setStyle(Paint.Style.FILL);
		return textPaint;
	}

	/**
	 * Sets color and size only when the style defines them, then picks the typeface and fakes any
	 * bold or italic it lacks. The TypedArray is recycled at the end.
	 */
	public static void applyTextStyle(Context ctx, Paint textPaint, int textStyle) {

		TypedArray attrs = ctx.obtainStyledAttributes(textStyle, TEXT_ATTRS);

		ColorStateList textColors = attrs.getColorStateList(3);
		if (textColors != null)
			textPaint.setColor(textColors.getDefaultColor());
		int pixelSize = attrs.getDimensionPixelSize(0, 0);
		if (pixelSize != 0) {
			textPaint.setTextSize(pixelSize);
		}
		// Both reads give -1 when the attribute is absent. Typeface values 1 to 3 choose sans
		// serif, serif or monospace; any other value leaves null, which means the default face.
		int typefaceIndex = attrs.getInt(1, -1);
		int styleIndex = attrs.getInt(2, -1);

		Typeface typeface = null;
		switch (typefaceIndex) {
		case 1:
			typeface = Typeface.SANS_SERIF;
			break;
		case 2:
			typeface = Typeface.SERIF;
			break;
		case 3:
			typeface = Typeface.MONOSPACE;
			break;
		}

		if (styleIndex > 0) {
			if (typeface == null)
				typeface = Typeface.defaultFromStyle(styleIndex);
			else
				typeface = Typeface.create(typeface, styleIndex);

			textPaint.setTypeface(typeface);
			// Fakes only what the chosen face lacks. Asking for style 3 (bold 1 plus italic 2)
			// from a face that already has bold leaves need at 2, so there is no fake bold but a
			// -0.25 skew.
			int mask = ~(typeface != null ? typeface.getStyle() : 0);
			int need = styleIndex & mask;
			textPaint.setFakeBoldText((need & 1) != 0);
			textPaint.setTextSkewX((need & 2) != 0 ? -0.25F : 0.0F);
		} else {
			textPaint.setFakeBoldText(false);
			textPaint.setTextSkewX(0.0F);
			textPaint.setTypeface(typeface);
		}

		attrs.recycle();
	}

	/**
	 * Writes to the error log only when level is 4 and the message is non-empty; every other level
	 * is dropped.
	 */
	public static void logErrorAt(int level, String message) {
		if (!TextUtils.isEmpty(message)) {
			if (level == 4) {
				Log.e("WX", message);
			}
		}
	}

	public static void logErrorMessage(String message) {
		logErrorAt(1, message);
	}

	/**
	 * Expands tokens of the form %b, %d, %e or %t followed by decimal epoch milliseconds. "Due
	 * %d123 at %b456." becomes "Due " + formatRelativeDay(123) + " at " + formatClockTime(456) +
	 * ".". placeholders, if given, needs at least two slots and gets the span set by the last %e
	 * or %t token.
	 */
	public static String formatTimeTemplate(Context ctx, String pattern, int[] placeholders) {
		if (placeholders != null) {
			placeholders[0] = -1;
			placeholders[1] = -1;
		}

		// Without a '%' the pattern comes back unchanged, null included, and placeholders stay at
		// -1.
		if ((pattern == null) || (pattern.indexOf('%') == -1)) {
			return pattern;
		}

		StringBuilder sbResult = new StringBuilder();
		StringBuilder sbNumber = new StringBuilder();
		int n = pattern.length();
		
		int timeType = ' ';

		for (int i = 0; i < n; i++) {
			char c = pattern.charAt(i);
			switch (c) {
			// A '%' first flushes any pending token. If b, d, e or t follows, a new token starts
			// and that letter is skipped. Otherwise a literal '%' is written and the next
			// character is handled normally. A '%' at the very end adds nothing.
			case '%':
				appendFormattedTime(ctx, (char)timeType, sbResult, sbNumber, placeholders);
				timeType = ' ';
				if (i < n - 1) {
					c = pattern.charAt(i + 1);
					switch (c) {
					case 'b':
					case 'd':
					case 'e':
					case 't':
						timeType = c;
						i++;
						break;
					default:
						timeType = ' ';
						sbResult.append('%');
					}
				} 
				break;
			
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// Digits build the token's value only while a token is pending; otherwise they are
				// copied as plain text.
				if (timeType != ' ')
					sbNumber.append(c);
				else
					sbResult.append(c);
				break;
			default:
				// A token with no digits, such as "%d x", writes nothing for the token.
				appendFormattedTime(ctx, (char)timeType, sbResult, sbNumber, placeholders);
				sbResult.append(c);
				timeType = ' ';
			}
		}

		// Flushes a token that runs to the end of the pattern.
		appendFormattedTime(ctx, (char)timeType, sbResult, sbNumber, placeholders);

		return sbResult.toString();
	}

	/**
	 * Compares Julian days, using the current zone offset for both times. A difference of -1, 0 or
	 * 1 gives Yesterday, Today or Tomorrow; any other gives the formatted date with its weekday.
	 */
	public static String formatRelativeDay(Context ctx, long time) {
		String dateTimeString = null;
		long now = System.currentTimeMillis();
		long offset = TimeZone.getDefault().getOffset(now) / 1000L;
		int distance = Time.getJulianDay(time, offset) - Time.getJulianDay(now, offset);
		switch (distance) {
		case -1:
			dateTimeString = "Yesterday";
			break;
		case 0:
			dateTimeString = "Today";
			break;
		case 1:
			dateTimeString = "Tomorrow";
			break;
		default:
			dateTimeString = DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_WEEKDAY);
		}
		return dateTimeString;
	}

	/**
	 * Does nothing when no digits are pending. A digit run too long for a long makes parseLong
	 * throw NumberFormatException.
	 */
	private static void appendFormattedTime(Context ctx, char componentChar, StringBuilder resultBuilder,
			StringBuilder componentBuilder, int[] placeholders) {
		if (componentBuilder.length() > 0) {
			long component = Long.parseLong(componentBuilder.toString());
			componentBuilder.setLength(0);
			switch (componentChar) {
			case 'b':
				resultBuilder.append(formatClockTime(ctx, component));
				break;
			case 't':
			case 'e':
				resultBuilder.append(formatDateTimeClock(ctx, component));
				if (placeholders != null) {
					// Records the span of the last two characters of the text just appended.
					placeholders[0] = (resultBuilder.length() - 2);
					placeholders[1] = resultBuilder.length();
				}
				break;
			case 'd':
				resultBuilder.append(formatRelativeDay(ctx, component));				
				break;
			}
		}
	}

	/**
	 * In 12-hour mode the final two characters of the formatted time are dropped.
	 */
	public static String formatClockTime(Context ctx, long time) {
		String dateTimeString;
		if (DateFormat.is24HourFormat(ctx))
			dateTimeString = DateUtils.formatDateTime(ctx, time, 
					DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
		else {
			String timeString = DateUtils.formatDateTime(ctx, time, 
					DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_SHOW_TIME);
			dateTimeString = timeString.substring(0, timeString.length() - 2);
		}
		return dateTimeString;
	}

	/**
	 * Same formatting as formatClockTime, but the 12-hour result is kept whole.
	 */
	public static String formatDateTimeClock(Context ctx, long time) {
		String dateTimeString;
		if (DateFormat.is24HourFormat(ctx))
			dateTimeString = DateUtils.formatDateTime(ctx, time,
					DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
		else
			dateTimeString = DateUtils.formatDateTime(ctx, time,
					DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_SHOW_TIME);
		return dateTimeString;
	}

	/**
	 * Like formatDateTimeClock but without FORMAT_NO_NOON_MIDNIGHT.
	 */
	public static String formatTimeOfDay(Context ctx, long time) {
		String dateTimeString;
		if (DateFormat.is24HourFormat(ctx))
			dateTimeString = DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
		else
			dateTimeString = DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_TIME);
		return dateTimeString;
	}

	/**
	 * Takes only the width and height from the drawing rect, so the view's scroll offset does not
	 * shift the result.
	 */
	public static Rect getViewScreenRect(View view) {
		Rect viewRect = new Rect();
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		view.getDrawingRect(viewRect);

		// convert the rect from view local coordinates to screen
		viewRect.set(location[0], location[1], location[0] + viewRect.width(), location[1] + viewRect.height());

		return viewRect;
	}
	
	/**
	 * Expects a JSON array in the string preference and returns each element's toString. A missing
	 * value gives an empty list, and so does text that is not a valid array, after a log line.
	 */
	static public ArrayList getStringListPref(SharedPreferences prefs, String key) {
		String val = prefs.getString(key, null);
		ArrayList al = new ArrayList();
		if (!TextUtils.isEmpty(val)) {
			try {
				JSONArray imageNames = new JSONArray(val);
				final int nc = imageNames.length();
				for (int i = 0; i < nc; i++) {
					String name = imageNames.get(i).toString();
					al.add(name);
				}
			} catch (org.json.JSONException e) {
				Log.d("Wallpaper", "JSON Throw " + e.getMessage());
			}
		}
		return al;
	}

	/**
	 * Checks every entry without stopping early. Each entry must be a non-null String, and a null
	 * path matches nothing.
	 */
	public static boolean containsString(ArrayList pathList, String path) {
		boolean isIncluded = false;
		for (String pathFile : (ArrayList<String>) pathList) {
			if (pathFile.equals(path)) {
				isIncluded = true;
			}
		}
		return isIncluded;
	}
	
}
