package com.elrilor.garrivanSdk;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to build a message sent to the wallpaper.
 * <p>
 * Setter functions set the texts, images, colors, times and key/value pairs
 * that are written into the message intent.
 * @see MessageSender
 * @see GarrivanProvider
 */
public class BubbleMessage {

    private String line1;
    private String wrappedLine1;
    private String line2;
    private String title;
    private String syncId;
    private String groupId;
    private String userData;

    private int colors[] = new int[6];
    private boolean[] colorSet = new boolean[6];
    private long[] priorities = new long[4];
    private long timeOfEvent;
    private byte[] picture;
    private int viewedExpireCount;
    private Intent intent;
    private long displayTime;
    private long previewTime;
    private byte[] icon;
    private byte[] largeIcon;
    private byte[] eventBackground;
    private long removeTime;
    private long createTime;
    private JSONObject extraValues;
    private HashMap parcelables;

    /**
     * Constructor for a message to the wallpaper.
     * @param title = title of the message.
     * @param syncId  = text that identifies this message so it can be
     * updated (later) by identifying the message to be updated.
     * @param groupId  = id of the group the message belongs to.
     * @param line1 = first line of the message.
     * @param line2 = second line of the message.
     * @param intent = an Intent stored with the message.
     * @param removeTime = remove time sent with the message if greater than zero.
     */
    public BubbleMessage(String title, String syncId, String groupId, String line1,
                         String line2, Intent intent, long removeTime) {
        this.title = title;
        this.syncId = syncId;
        this.groupId = groupId;
        this.line1 = line1;
        this.line2 = line2;
        this.intent = intent;
        this.removeTime = removeTime;
        this.createTime = System.currentTimeMillis();
        for (int i = 0; i < 4; i++)
            priorities[i] = 0L;
    }

    /**
     * Converts a compressed png in an array of bytes reconstituted as a Drawable.
     * @param res = Resources used to instantiate the converted Drawable.
     * @param bytes = array of compressed bytes to convert.
     * @return Drawable, or null if the bytes are null or could not be decoded.
     */
    public static Drawable decodeDrawable(Resources res, byte[] bytes) {
        if (bytes != null) {
            Rect pad = new Rect();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(
                        new ByteArrayInputStream(bytes), pad, options);
                if (bitmap != null) {
                    byte[] ninePatchChunk = bitmap.getNinePatchChunk();
                    if (ninePatchChunk != null
                            && NinePatch.isNinePatchChunk(ninePatchChunk)) {
                        return new NinePatchDrawable(
                                res, bitmap, ninePatchChunk, pad, null);
                    } else {
                        return new BitmapDrawable(res, bitmap);
                    }
                }
            } catch (OutOfMemoryError ex) {
                Log.d("aroMessage", "getDrawable OutOfMemory " + ex.getMessage());
            }
        }
        return null;
    }

    static String toJsonArray(ArrayList stringArray) {
        String retVal = null;
        JSONArray jsonArray = null;
        if (stringArray != null) {
            for (String value : (ArrayList<String>)stringArray) {
                if (jsonArray == null)
                    jsonArray = new JSONArray();
                jsonArray.put(value);
            }
            if (jsonArray != null)
                retVal = jsonArray.toString();
        }
        return retVal;
    }

    /**
     * Extracts an intent from a SendMessage intent.
     * @param key as added to the send message intent using addKeyIntentValue().
     * @param intent carrying the extra values of a message.
     * @return the Intent originally added to the send message intent.
     * @see BubbleMessage#addKeyIntentValue(String, android.content.Intent)
     */
    public static Intent getIntentFromExtra(String key, Intent intent) {
        String intentUri = getExtraValueFromIntent(key, intent);
        Intent retVal = null;
        if (!TextUtils.isEmpty(intentUri)) {
            try {
                retVal = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                // Default return value is null.
            }
        }
        return retVal;
    }

    static String getExtraValue(String key, String extraValues) {
        if (TextUtils.isEmpty(key))
            throw new InvalidParameterException("getExtraValue: Key must" +
                    " have a value");
        if (TextUtils.isEmpty(extraValues))
            throw new InvalidParameterException("getExtraValue: ExtraValues" +
                    " must have a value");
        String retVal = null;
        try {
            JSONObject jsonObject = new JSONObject(extraValues);
            if (jsonObject.has(key))
                retVal = jsonObject.getString(key);
        } catch (JSONException ex) {
            Log.d("aroMessage", "JSONException " + ex.getMessage() +
                    " for key " + key + " in " + extraValues);
        }
        return retVal;
    }

    /**
     * Extracts a String value from a Message intent using a key.
     * @param key = value for a key placed in a Message intent.
     * @param intent = Message intent.
     * @return String related to the key or null if the key is not present.
     */
    public static String getExtraValueFromIntent(String key, Intent intent) {
        String retVal = null;
        String extraValues = intent.getStringExtra(
                "com.elrilor.garrivan.extra_values");
        if (extraValues != null)
            retVal = getExtraValue(key, extraValues);
        return retVal;
    }

    static ArrayList parseJsonArray(String jsonArray) {
        ArrayList retVal = new ArrayList();
        if (!TextUtils.isEmpty(jsonArray)) {
            try {
                JSONArray myArray = new JSONArray(jsonArray);
                int len = myArray.length();
                for (int i = 0; i < len; i++) {
                    retVal.add(myArray.get(i).toString());
                }
            } catch (JSONException ex) {
                Log.d("aroMessage", "JSON Throw " + ex.getMessage());
            }
        }
        return retVal;
    }

    /**
     * Extracts a list of Strings from a Message intent using a key.
     * @param key = key value for an ArrayList&lt;String> placed in a Message intent.
     * @param intent = Message intent.
     * @return ArrayList&lt;String> related to the key or null if the key is not present.
     */
    public static ArrayList getExtraStringArray(String key, Intent intent) {
        if (TextUtils.isEmpty(key))
            throw new InvalidParameterException("getExtraStringArray: Key must" +
                    " have a value");
        ArrayList retVal = null;
        String jsonArray = getExtraValueFromIntent(key, intent);
        if (!TextUtils.isEmpty(jsonArray))
            retVal = parseJsonArray(jsonArray);
        return retVal;
    }

    /**
     * Converts a Bitmap to the PNG bytes used for images and icons of a message.
     * @param bitmap Bitmap Image to convert.
     * @return compressed PNG.
     * @see BubbleMessage#setIcon(android.graphics.Bitmap)
     * @see BubbleMessage#setPicture(android.graphics.Bitmap)
     * @see BubbleMessage#setEventBackground(android.graphics.Bitmap)
     * @see BubbleMessage#setLargeIcon(android.graphics.Bitmap)
     */
    public static byte[] compressToPng(Bitmap bitmap) {
        ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
        byte[] bytes = pngStream.toByteArray();
        try {
            pngStream.close();
        } catch(IOException ex) {
            // Do nothing - Won't happen.
        }
        return bytes;
    }

    int getViewedExpireCount() {
        return viewedExpireCount;
    }

    /**
     * Sets the viewed expire count; it is sent with the message when greater
     * than zero.
     * @param count = viewed expire count.
     */
    public void setViewedExpireCount(int count) {
        this.viewedExpireCount = count;
    }

    /**
     * Sets the priority for an icon index.
     * @param iconIndex index of icon, 0 to 3.
     * @param priority priority value.
     */
    public void setPriority(int iconIndex, long priority) {
        if (iconIndex < 0 || iconIndex > 3)
            throw new InvalidParameterException("Priority must be between " +
                    "PRIORITY_HIGH and PRIORITY_LOW");
        priorities[iconIndex] = priority;
    }

    /**
     * Sets the time of the event.
     * @param timeOfEvent = time in milliseconds.
     * @see BubbleMessage#getTimeOfEvent()
     */
    public void setTimeOfEvent(long timeOfEvent) {
        this.timeOfEvent = timeOfEvent;
    }

    void putPriorities(Intent intent) {
        intent.putExtra("com.elrilor.garrivan.priority", priorities);
    }

    void putEventBackground(Intent intent, String extra) {
        if (eventBackground != null)
            intent.putExtra(extra, eventBackground);
    }

    /**
     * Sets the image that is displayed in the Bubble.
     * @param bitmap image to set.
     */
    public void setPicture(Bitmap bitmap) {
        picture = compressToPng(bitmap);
    }

    public void setWrappedLine1(String wrappedLine1) {
        this.wrappedLine1 = wrappedLine1;
    }

    /**
     * Add a key/intent pair to the message.
     * @param key = unique text that can later be used to identify the content of the intent.
     * @param intent = intent stored as a uri under the key.
     * @see Intent#toUri(int)
     */
    public void addKeyIntentValue(String key, Intent intent) {
        addKeyValue(key, intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * Add a unique key/value to the BubbleMessage for (later) retrieval.
     * @see MessageSender#updateMessageKeyValue(android.content.Context, String, String, String)
     * @see MessageSender#getProviderClassName()
     */
    public void addKeyValue(String key, String value) {
        if (TextUtils.isEmpty(key))
            throw new InvalidParameterException("addKeyValue: Key must have a value");
        if (TextUtils.isEmpty(value))
            throw new InvalidParameterException("addKeyValue: Value must have a value");
        if (extraValues == null)
            extraValues = new JSONObject();
        try {
            extraValues.put(key, value);
        } catch (JSONException ex) {
            Log.d("aroMessage", "Throw adding " + key + " " + value + " " +
                    ex.getMessage());
        }
    }

    /**
     * Add a key and ArrayList&lt;String> value to the BubbleMessage for (later) retrieval.
     * @param key = unique text that can later be used to identify the value.
     * @param stringArray = any number of strings.
     */
    public void addKeyStringArrayValue(String key, ArrayList stringArray) {
        if (TextUtils.isEmpty(key))
            throw new InvalidParameterException("addKeyStringArrayValue: Key must have a value");
        if (stringArray == null || stringArray.size() == 0)
            throw new InvalidParameterException("addKeyStringArrayValue: Value must have a value");
        if (extraValues == null)
            extraValues = new JSONObject();
        try {
            extraValues.put(key, toJsonArray(stringArray));
        } catch (JSONException ex) {
            Log.d("aroMessage", "Throw adding " + key + " " + stringArray + " " +
                    ex.getMessage());
        }
    }

    long getTimeOfEvent() {
        return timeOfEvent;
    }

    /**
     * Sets the color of this message.
     * @param color Color as argb value.
     */
    public void setColor(int color) {
        colorSet[0] = true;
        colors[0] = color;
    }

    /**
     * Sets the display time of this message.
     * @param displayTime in milliseconds.
     */
    public void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    void putParcelables(Intent intent) {
        if (parcelables != null) {
            Set set = parcelables.entrySet();
            int count = set.size();
            if (count > 0) {
                String[] names = new String[count];
                Parcelable[] parcelArray = new Parcelable[count];
                int idx = 0;
                Iterator<Map.Entry> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Parcelable> pair = it.next();
                    names[idx] = pair.getKey();
                    parcelArray[idx] = pair.getValue();
                    idx++;
                }
                intent.putExtra("com.elrilor.garrivan.parcelable_names", names);
                intent.putExtra("com.elrilor.garrivan.parcelable_parcelables", parcelArray);
            }
        }
    }

    void putIcon(Intent intent, String extra) {
        if (icon != null)
            intent.putExtra(extra, icon);
    }

    /**
     * Sets the icon sent with this message.
     * @param icon icon image.
     */
    public void setIcon(Bitmap icon) {
        this.icon = compressToPng(icon);
    }

    /**
     * Sets the UserData value.
     * @param userData = a string of information supplied by the sender of a message.
     */
    public void setUserData(String userData) {
        this.userData = userData;
    }

    String getExtraValues() {
        return extraValues != null ? extraValues.toString() : null;
    }

    /**
     * Sets the color to use for the title of this message.
     * @param color Color as argb value.
     */
    public void setTitleColor(int color) {
        colorSet[1] = true;
        colors[1] = color;
    }

    /**
     * Sets the preview time of this message.
     * @param previewTime in milliseconds.
     */
    public void setPreviewTime(long previewTime) {
        this.previewTime = previewTime;
    }

    void putLargeIcon(Intent intent, String extra) {
        if (largeIcon != null)
            intent.putExtra(extra, largeIcon);
    }

    /**
     * Sets the large icon sent with this message.
     * @param icon large icon image.
     */
    public void setLargeIcon(Bitmap icon) {
        this.largeIcon = compressToPng(icon);
    }

    String getTitle() {
        return title;
    }

    /**
     * Sets the color to use for the first line of this message.
     * @param color Color as argb value.
     */
    public void setLine1Color(int color) {
        colorSet[2] = true;
        colors[2] = color;
    }

    void putPicture(Intent intent, String extra) {
        if (picture != null)
            intent.putExtra(extra, picture);
    }

    /**
     * Sets the event background image.
     * @param background image, or null to clear it.
     */
    public void setEventBackground(Bitmap background) {
        if (background != null)
            eventBackground = compressToPng(background);
        else
            eventBackground = null;
    }

    /**
     * Sync id of this message.
     * @return the sync id given when the message was created.
     */
    public String getSyncId() {
        return syncId;
    }

    /**
     * Sets the color for the second line of this message.
     * @param color Color as argb value.
     */
    public void setLine2Color(int color) {
        colorSet[3] = true;
        colors[3] = color;
    }

    String getGroupId() {
        return groupId;
    }

    /**
     * Sets the color of the time.
     * @param color Color as argb value.
     */
    public void setTimeColor(int color) {
        colorSet[4] = true;
        colors[4] = color;
    }

    String getWrappedLine1() {
        return wrappedLine1;
    }

    /**
     * Sets the alpha of the background of this message.
     * @param alpha Transparency value.
     */
    public void setBackgroundAlpha(int alpha) {
        colorSet[5] = true;
        colors[5] = alpha;
    }

    String getLine1() {
        return line1;
    }

    boolean hasColor(int idx) {
        return colorSet[idx];
    }

    int getColor(int idx) {
        return colors[idx];
    }

    String getLine2() {
        return line2;
    }

    String getIntentUri() {
        return intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : null;
    }

    long getDisplayTime() {
        return displayTime;
    }

    long getPreviewTime() {
        return previewTime;
    }

    long getCreateTime() {
        return createTime;
    }

    long getRemoveTime() {
        return removeTime;
    }

    String getUserData() {
        return userData;
    }
}
