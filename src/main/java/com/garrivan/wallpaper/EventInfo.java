/*
 * Holds one bubble message read from the extras of the intent it is built from, then lays it out
 * and paints it into a row bitmap. The wallpaper engine calls measure first, which fixes width,
 * height, text positions, the icon and the time text. It then calls drawBubble, which uses those
 * values at a given origin. Timing fields from the intent decide when the bubble may show
 * (isBeforePreview), its priority (pickPriority), and when it is expired or purged. viewCount,
 * raised once per pass across the screen, feeds the view-count expiry. On a tap, buildIntent
 * rebuilds the target intent and writeToIntent attaches the source intent so the opened screen can
 * read the bubble back.
 */
package com.garrivan.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.elrilor.garrivanSdk.BubbleMessage;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo {
    /**
     * Four days in milliseconds (1000*60*60*24*4 = 345,600,000, which fits in int before
     * widening); shouldPurge keeps an expired bubble that was already removed for this long.
     */
    private static final long PURGE_DELAY = 1000*60*60*24*4;

    /**
     * Per-index colors from the intent: 0 side stripe, 1 title, 2 line1, 3 line2, 4 time text, 5
     * the bkg_alpha extra. colorSet marks which were present, and savedColors holds a paint's own
     * color while an override is applied.
     */
    private int[] colors = new int[6];
    private int[] savedColors = new int[6];
    private boolean[] colorSet = new boolean[6];

    private int colorWidth;
    private int colorHeight;
    private float colorRadius;
    private int timeTopMargin;
    private int pictureWidth;
    private int ampmMargin;
    private int iconMargin;
    private int timeTextWidth;
    private int ampmSpace;

    /**
     * Raised by incrementViewCount and compared against expireCount in isExpired.
     */
    private int viewCount;
    /**
     * Stays true until measure runs; measure sets it false unless a background image fails to
     * decode.
     */
    private boolean empty = true;

    private TextBlock title;
    private TextBlock line1Layout;
    private TextBlock line2Layout;
    /**
     * Time-of-day text built once in measure from displayTime; any trailing am/pm is removed and
     * shown as ampmIcon instead.
     */
    private String timeText;
    private Bitmap ampmIcon;
    private Drawable icon;
    private int iconWidth;
    private int iconHeight;
    private RectF colorRect;
    private Drawable picture;
    private String key;

    /**
     * Set by measure and zero until then, so getWidth and getHeight mean something only after
     * measuring.
     */
    private int width;
    private int height;

    /**
     * Recomputed on each measure; when non-empty it replaces line1 and is drawn with the status
     * paint.
     */
    private String status;
    private long now;

    private Intent intent;
    private Page page;

    private int padding;
    private boolean hasBackground;
    private int textTop;
    private String line1;
    private String wrappedLine1;
    private String line2;
    private String intentUri;
    private String provider;
    private String syncId;
    private String userData;
    /**
     * Absolute times in milliseconds read from the intent; 0 means the time is not set.
     */
    private long removeTime;
    private long displayTime;
    private long eventTime;
    /**
     * Up to four timestamps, one per priority level; see pickPriority.
     */
    private long[] priorities;
    private long previewTime;
    private long createTime;
    private String groupId;
    private String[] parcelableNames;
    private Parcelable[] parcelables;
    /**
     * View limit; -1 when the extra is absent, which disables view-based expiry.
     */
    private int expireCount;
    /**
     * Whether the intent brought its own icon; if not, measure picks a fallback icon by priority
     * each time it runs.
     */
    private boolean hasIcon;
    /**
     * Set by markRemoved; shouldPurge uses it to delay purging.
     */
    private boolean removed;

	/**
	 * Reads every displayed value from the intent extras up front. The intent itself is kept for
	 * the background image, the icon check in writeToIntent and the JSON extra values.
	 */
	public EventInfo(Resources res, Intent intent) {
        colorWidth = res.getDimensionPixelSize(R.dimen.color_width);
        colorHeight = res.getDimensionPixelSize(R.dimen.color_height);
        colorRadius = res.getDimension(R.dimen.color_radius);
        timeTopMargin = res.getDimensionPixelSize(R.dimen.time_top_margin);
        pictureWidth = res.getDimensionPixelSize(R.dimen.picture_width);
        ampmMargin = res.getDimensionPixelSize(R.dimen.ampm_margin);
        iconMargin = res.getDimensionPixelSize(R.dimen.icon_margin);

        this.intent = intent;

        title = new TextBlock(intent.getStringExtra("com.elrilor.garrivan.title"));
        wrappedLine1 = intent.getStringExtra("com.elrilor.garrivan.wrapped_line1");
        line1 = intent.getStringExtra("com.elrilor.garrivan.line1");
        line2 = intent.getStringExtra("com.elrilor.garrivan.line2");
        line1Layout = new TextBlock();
        line2Layout = new TextBlock();
        syncId = intent.getStringExtra("com.elrilor.garrivan.syncid");
        provider = intent.getStringExtra("com.elrilor.garrivan.provider");
        userData = intent.getStringExtra("com.elrilor.garrivan.user_data");
        
        readColor(intent, "com.elrilor.garrivan.color", 0);
        if (colorSet[0]) {
            // The stripe rectangle is needed only when a stripe color was given; drawBubble reads
            // colorRect only under the same colorSet[0] test.
            colorRect = new RectF();
        }
        readColor(intent, "com.elrilor.garrivan.color_title", 1);
        readColor(intent, "com.elrilor.garrivan.color_line1", 2);
        readColor(intent, "com.elrilor.garrivan.color_line2", 3);
        readColor(intent, "com.elrilor.garrivan.color_time", 4);
        readColor(intent, "com.elrilor.garrivan.bkg_alpha", 5);
        picture = BubbleMessage.decodeDrawable(res, intent.getByteArrayExtra("com.elrilor.garrivan.picture"));
        icon = BubbleMessage.decodeDrawable(res, intent.getByteArrayExtra("com.elrilor.garrivan.icon"));
        hasIcon = icon != null;
        intentUri = intent.getStringExtra("com.elrilor.garrivan.intent_description");
        priorities = intent.getLongArrayExtra("com.elrilor.garrivan.priority");
        displayTime = intent.getLongExtra("com.elrilor.garrivan.display_time", 0);
        eventTime = intent.getLongExtra("com.elrilor.garrivan.time_of_event", 0);
        previewTime = intent.getLongExtra("com.elrilor.garrivan.preview_time", 0);
        removeTime = intent.getLongExtra("com.elrilor.garrivan.remove_time", 0);
        // -1 marks no view limit, since isExpired only counts positive values.
        expireCount = intent.getIntExtra("com.elrilor.garrivan.viewed_expire_count", -1);

        // Combines provider and sync id, e.g. provider "cal" and sync id "42" give "cal:42".
        key = makeKey(provider, syncId);
        groupId = intent.getStringExtra("com.elrilor.garrivan.groupid");
        createTime = intent.getLongExtra("com.elrilor.garrivan.create_time", 0);

        parcelableNames =
                intent.getStringArrayExtra("com.elrilor.garrivan.parcelable_names");
        parcelables = intent.getParcelableArrayExtra("com.elrilor.garrivan.parcelable_parcelables");

        // When a background is present, measure and drawBubble use that image alone and skip all
        // text layout.
        hasBackground = intent.hasExtra("com.elrilor.garrivan.event_background");
	}

    /**
     * Plain concatenation, so a null provider or sync id appears as the text "null" in the key,
     * and the key itself is never null.
     */
    public static String makeKey(String provider, String syncid) {
        return provider + ":" + syncid;
    }

    /**
     * Saves the paint's current color before overriding it so restoreColor can put it back. The
     * paints are shared by all bubbles, so each apply must be paired with a restore.
     */
    private void applyColor(int colorIndex, Paint paint) {
        if (colorSet[colorIndex]) {
            savedColors[colorIndex] = paint.getColor();
            paint.setColor(colors[colorIndex]);
        }
    }

    /**
     * Only a present extra counts; a missing one leaves the slot unset, so the paint's own color
     * is used.
     */
    private void readColor(Intent intent, String key, int index) {
        if (intent.hasExtra(key)) {
            colors[index] = intent.getIntExtra(key, 0);
            colorSet[index] = true;
        }
    }

    /**
     * e.g. ("minute", 1) gives "1 minute" and ("day", 3) gives "3 days".
     */
    private String pluralize(String word, long count) {
        if (count == 1) {
            return String.valueOf(count)  + " " + word;
        } else {
            return String.valueOf(count)  + " " + word + "s";
        }
    }

    private void restoreColor(int colorIndex, Paint paint) {
        if (colorSet[colorIndex]) {
            paint.setColor(savedColors[colorIndex]);
        }
    }

    /**
     * Picks the largest unit strictly exceeded and adds one to whole minutes. 29.5 minutes
     * (1,770,000 ms) is 29 whole minutes, shown as "30 minutes", and 30 seconds gives "1 minute".
     * Exactly 60 minutes stays in the minute branch as "61 minutes", while 90 minutes gives "1
     * hour".
     */
    private String formatTimeLeft(long delta) {
        String str;

        long minutes = delta / (60 * 1000);
        if (minutes > 60) {
            long hours = minutes/60;
            if (hours > 24) {
                long days = hours/24;
                str = pluralize("day", days);
            } else {
                str = pluralize("hour", hours);
            }
        } else {
            str = pluralize("minute", minutes + 1);
        }
        return str;
    }

    /**
     * Looks ahead one hour only. An event 10 minutes away reads "Starts in 11 minutes", one 45
     * minutes away leaves the status empty, and one already begun reads "In progress". eventTime 0
     * means no status at all.
     */
    private void updateStatus() {
        now = System.currentTimeMillis();
        status = "";
        if (eventTime > 0 && (eventTime - now) <= (1 * 60 * 60 * 1000)) {
            long delta = eventTime - now;
            if (delta > 0 && delta <= (30 * 60 * 1000)) {
                status = "Starts in " + formatTimeLeft(delta);
            } else if (delta <= 0) {
                status = "In progress";
            }
        }
    }
    
    /**
     * Debug text for logState: the expiry time in local month/day hour:minute, the view limit, or
     * both.
     */
    private String expireText() {
        String text = "";
        if (removeTime > 0) {
            Time time = new Time();
            time.set(removeTime);
            time.normalize(true);
            text = " Expire @ " + time.format("%m/%d %H:%M");
        }
        if (expireCount > 0) {
            text += " Expire @ " + expireCount + " views";
        }
        return text;
    }
    
    
    /**
     * Returns null when there is no intent description or it fails to parse as an intent: URI. The
     * parsed intent gets provider, event intent and sync id through writeToIntent, plus the
     * parcelable arrays only when both are present.
     */
    public Intent buildIntent(Drawable plusIcon) {
        if (!TextUtils.isEmpty(intentUri)) {
            try {
                Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                writeToIntent(intent, plusIcon);
                if (parcelableNames != null && parcelables != null) {
                    intent.putExtra("com.elrilor.garrivan.parcelable_names", parcelableNames);
                    intent.putExtra("com.elrilor.garrivan.parcelable_parcelables", parcelables);
                }
                return intent;

            } catch (URISyntaxException e) {
            }
        }
        return null;
    }

    void incrementViewCount() {
    	viewCount++;
    }

    /**
     * Paints at (x, y) using the layout from the last measure call. textPaints index 0 is the
     * title, 1 line1, 2 line2, 3 status, 5 the fill and 6 the time.
     */
    void drawBubble(Context context, Canvas canvas, Paint[] textPaints, 
    		RectF bgRect, long now, int x, int y) {
        if (hasBackground) {
            Resources res = context.getResources();
            // The background image is decoded from the intent on every call and drawn at its own
            // size, with no text.
            Drawable drawable = BubbleMessage.decodeDrawable(res, intent.getByteArrayExtra("com.elrilor.garrivan.event_background"));
            drawable.setBounds(x, y, x + drawable.getIntrinsicWidth(), y + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            bgRect.set(x, y, (x + width), (y + height));
            // A translucent black rounded panel: black at alpha 50, then alpha goes back to 255 so
            // the same paint draws the stripe opaque.
            textPaints[5].setColor(0xff000000);
            textPaints[5].setAlpha(50);
            canvas.drawRoundRect(bgRect, colorRadius, colorRadius, textPaints[5]);
            textPaints[5].setAlpha(255);

            int left = x + padding;

            if (colorSet[0]) {
                textPaints[5].setColor(colors[0]);
                int ledTop = y + (height - colorHeight)/2;
                // colorRect spans colorWidth on both sides of x, and the clip keeps only the right
                // half, so the stripe has rounded corners on its right edge only; the text then
                // starts colorWidth further right.
                colorRect.set(x - colorWidth, ledTop,
                        x + colorWidth, ledTop + colorHeight);
                canvas.save();
                canvas.clipRect(x, ledTop, x + colorWidth, ledTop + colorHeight);
                canvas.drawRoundRect(colorRect, colorRadius, colorRadius, textPaints[5]);
                canvas.restore();
                left += colorWidth;
            }

            if (icon != null) {
                int iconTop = y + (height - iconHeight)/2;
                icon.setBounds(left, iconTop, left + iconWidth, iconTop + iconHeight);
                icon.draw(canvas);
                left += iconWidth + iconMargin;
            }
            int lineTop = y + textTop;
            applyColor(1, textPaints[0]);
            // Each drawText returns the height it used, which moves the next line down.
            lineTop += title.drawText(canvas, textPaints[0], left, lineTop);
            restoreColor(1, textPaints[0]);
            // The status line keeps the status paint's own color, with no override.
            if (!TextUtils.isEmpty(status)) {
                lineTop += line1Layout.drawText(canvas, textPaints[3], left, lineTop);
            } else {
                applyColor(2, textPaints[1]);
                lineTop += line1Layout.drawText(canvas, textPaints[1], left, lineTop);
                restoreColor(2, textPaints[1]);
            }
            applyColor(3, textPaints[2]);
            line2Layout.drawText(canvas, textPaints[2], left, lineTop);
            restoreColor(3, textPaints[2]);


            int picBottom, picLeft, picTop, picRight;
            if (picture != null) {
                // The picture sits in the bottom-right corner, pictureWidth wide and pictureWidth
                // + 2 tall, with its bottom padding + 7 above the panel's bottom.
                picBottom = y + height - (padding + 7);
                picRight = x + width - padding;

                picTop = picBottom - (pictureWidth + 2);
                picLeft = picRight - pictureWidth;
                picture.setBounds(picLeft, picTop, picRight, picBottom);
                picture.draw(canvas);
            }

            if (!TextUtils.isEmpty(timeText)) {
                Paint paint = textPaints[6];
                // Right-aligns the time text and its am/pm icon inside the padding, using
                // timeTextWidth and ampmSpace from measure.
                int timeLeft = x + width - padding - (timeTextWidth + ampmSpace);
                applyColor(4, paint);
                canvas.drawText(timeText, timeLeft, y + timeTopMargin - paint.ascent(), paint);
                restoreColor(4, paint);

                if (ampmIcon != null) {
                    picLeft = timeLeft + (timeTextWidth + ampmMargin);
                    picTop = y + timeTopMargin + 3;
                    // Places the am/pm bitmap so its bottom is 3 pixels below the text baseline (y
                    // + timeTopMargin - ascent).
                    int ampmTop = (int)-paint.ascent() + picTop - ampmIcon.getHeight();
                    canvas.drawBitmap(ampmIcon, picLeft, ampmTop, null);
                }
            }
        }
    }

    /**
     * Sets width, height and text positions. The fixed parts (icon with margin, picture, stripe)
     * are summed first, the time text is measured, and the text lines share what is left. Example:
     * maxWidth 600 and fixed parts of 100 leave contentWidth 500, and a time width of 80 leaves
     * the title 420. If the widest line is 450 and padding is 8, width is min(450, 500) + 16 + 100
     * = 566.
     */
    void measure(Context context, Paint[] textPaints, int padding, int maxWidth, long now, Drawable swipeIcon, Drawable plusIcon, Page page) {
    	this.page = page;
    	if (hasBackground) {
    		Resources res = context.getResources();
            BitmapDrawable drawable = (BitmapDrawable)BubbleMessage.decodeDrawable(res, intent.getByteArrayExtra("com.elrilor.garrivan.event_background"));
            // A background that doesn't decode leaves the bubble empty with zero size.
            if (drawable == null) {
        		width = 0;
        		height = 0;
        		empty = true;
            } else {
            	height = drawable.getIntrinsicHeight();
            	width = drawable.getIntrinsicWidth();
            	empty = false;
            }
    	} else {    		
    		empty = false;
	        this.padding = padding;
	
	        Resources res = context.getResources();
	        height = res.getDimensionPixelSize(R.dimen.bubble_height);
	
	        updateStatus();
	
	        int timeW = 0;
	
	        int bubbleWidth = 0;
	
	
	        // Without its own icon, priority 0 gets plusIcon and any other level gets swipeIcon;
	        // the choice is made on every measure because priority changes with time.
	        if (!hasIcon) {
                if (pickPriority(now) == 0) {
                    icon = plusIcon;
                } else {
                    icon = swipeIcon;
                }
            }
	        if (icon != null) {
	            iconWidth = icon.getIntrinsicWidth();
	            iconHeight = icon.getIntrinsicHeight();
	            // An icon taller than the panel minus padding on both sides is scaled down to that
	            // height, with its width scaled to match by GarrivanUtils.getScaledWidth.
	            int max = height - padding*2;
	            if (iconHeight > max) {
	                iconWidth = GarrivanUtils.getScaledWidth(icon, max);
	                iconHeight = max;
	            }
	            bubbleWidth += iconWidth + iconMargin;
	        }
	        if (picture != null) {
	            bubbleWidth += pictureWidth;
	        }
	        if (colorSet[0]) {
	            bubbleWidth += colorWidth;
	        }
	        
	        if (displayTime != 0) {
	            // Formatted only once, so later measures reuse the stripped text and icon.
	            if (timeText == null) {
	                timeText = GarrivanUtils.formatTimeOfDay(context, displayTime);
	                // e.g. "9:30am" becomes "9:30" with the ic_am bitmap drawn beside it; text
	                // without an am/pm suffix gets no icon.
	                if (timeText.endsWith("am")) {
	                    ampmIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_am)).getBitmap();
	                    timeText = timeText.substring(0, timeText.length() - 2);
	                }
	                if (timeText.endsWith("pm")) {
	                    ampmIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_pm)).getBitmap();
	                    timeText = timeText.substring(0, timeText.length() - 2);
	                }
	            }
	
	            timeTextWidth = (int)textPaints[6].measureText(timeText);
	            timeW = timeTextWidth + res.getDimensionPixelSize(R.dimen.time_left_margin);
	            if (ampmIcon != null) {
	                ampmSpace = ampmIcon.getWidth() + ampmMargin;
	                timeW += ampmSpace;
	            } else {
	                ampmSpace = 0;
	            }
	        }
	
	        int bubbleRight = 0;
	
	        int contentWidth = maxWidth - bubbleWidth;
	        int contWidth = contentWidth - timeW;
	        // The title gets one line in the width left beside the time column; the other lines
	        // use the full content width, since the time sits at the top beside the title.
	        title.measureAt(textPaints[0], contWidth, 1);
	        bubbleRight = timeW + title.getMeasuredWidth();
	
	        if (!TextUtils.isEmpty(status)) {
	            line1Layout.setTimeText(context, status);
	            line1Layout.measureAt(textPaints[3], contentWidth, 1);
	        } else if (!TextUtils.isEmpty(wrappedLine1)) {
	            line1Layout.setTimeText(context, wrappedLine1);
	            line1Layout.measureAt(textPaints[1], contentWidth, 2);
	        } else {
	            line1Layout.setTimeText(context, line1);
	            line1Layout.measureAt(textPaints[1], contentWidth, 1);
	        }
	        bubbleRight = Math.max(line1Layout.getMeasuredWidth(), bubbleRight);
	        
	        line2Layout.setTimeText(context, line2);
	        line2Layout.measureAt(textPaints[2], contentWidth, 1);
	        bubbleRight = Math.max(line2Layout.getMeasuredWidth(), bubbleRight);
	
	        int h = title.measureHeight(textPaints[0]);
	        h += line1Layout.measureHeight(textPaints[1]);
	        h += line2Layout.measureHeight(textPaints[2]);
	
	        // Centers the stacked text vertically in the panel.
	        textTop = (height - h)/2;

	        // The text width never exceeds contentWidth, even if a line measured wider.
	        bubbleRight = Math.min(bubbleRight, contentWidth) + padding*2;
	        width = bubbleRight + bubbleWidth;
    	}
    }

    /**
     * Adds the sync id only when it is non-empty, so messages without one carry no syncid extra.
     */
    public void putSyncId(Intent intent) {
        if (!TextUtils.isEmpty(syncId)) {
            intent.putExtra("com.elrilor.garrivan.syncid", syncId);
        }
    }

    /**
     * The plusIcon is saved as PNG into the kept event intent only when that intent has no icon,
     * so later calls find the extra and skip compressing again. The event intent then travels
     * inside the target intent under event_intent, which InterstitialActivity reads back.
     */
    public void writeToIntent(Intent intent, Drawable plusIcon) {
        intent.putExtra("com.elrilor.garrivan.provider", provider);
        if (!this.intent.hasExtra("com.elrilor.garrivan.icon") && plusIcon != null) {
            Bitmap bitmap = ((BitmapDrawable)plusIcon).getBitmap();
            byte[] data = BubbleMessage.compressToPng(bitmap);
            this.intent.putExtra("com.elrilor.garrivan.icon", data);
        }
        intent.putExtra("com.elrilor.garrivan.event_intent", this.intent);
        putSyncId(intent);
    }

    /**
     * The log category is picked in this order: removed, expired, preview time not yet passed,
     * otherwise a shown event.
     */
    public void logState(String tag, long now) {
        String details = " Key=" + key + " P=" + pickPriority(now) + " " +title + " " + line1 + expireText() +" viewed="+ viewCount;
        if (isRemoved()) {
            Log.d("WP", tag + " Removed" + details);
        } else if (isExpired(now)) {
            Log.d("WP", tag + " Expired" + details);
        } else if (!isBeforePreview(now)) {
            Log.d("WP", tag + " Not drawable" + details);
        } else {
            Log.d("WP", tag + " Event" + details);
        }
    }

    /**
     * True once previewTime has passed; with no preview time (0) it is true at once.
     */
    boolean isBeforePreview(long now) {
        return previewTime < now;
    }


	/**
	 * Keys come from makeKey and are never null, so this compares provider and sync id pairs.
	 */
	boolean hasSameKey(EventInfo other) {
		return other.key.equals(key);
	}

	public int getWidth() {
		return width;
	}


    /**
     * Merges the pair into a JSON object kept in the event intent's extra_values extra, creating
     * it on first use. Nothing happens for an empty key or value, or when the bubble has no target
     * intent. A stored value that isn't valid JSON prints the stack trace and leaves the extra as
     * it was.
     */
    public void putExtraValue(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(intentUri)) {
            String extraVals = intent.getStringExtra("com.elrilor.garrivan.extra_values");
            try {
                JSONObject json;
                if (TextUtils.isEmpty(extraVals)) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(extraVals);
                }
                json.put(key, value);
                intent.putExtra("com.elrilor.garrivan.extra_values", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expired when the remove time has passed or the view count has reached a positive limit; with
     * expireCount 3 the bubble expires after its third pass.
     */
    boolean isExpired(long now) {
        return (removeTime != 0 && removeTime < now) || (expireCount > 0 && expireCount <= viewCount);
    }

	int getHeight() {
		return height;
	}

    /**
     * Returns the first level from 0 to 3 whose timestamp is set and already passed, so a lower
     * level wins once it is due. With no array, or none due, it returns 2. A non-null array needs
     * at least four entries.
     */
    int pickPriority(long now) {
        if (priorities != null) {
            for (int i=0; i<4; i++) {
                if (priorities[i] > 0 && priorities[i] < now) {
                    return i;
                }
            }
        }
        return 2;
    }


	public boolean isEmpty() {
		return empty;
	}
	
    /**
     * An expired bubble is purged at once unless it was marked removed; a removed one waits until
     * its remove time is PURGE_DELAY old. The view-count test ignores time, so a bubble expired by
     * views is purged in both cases.
     */
    public boolean shouldPurge(long now) {
        return (isExpired(now) && !removed)
                || (isExpired(now - PURGE_DELAY));
    }

    public String getTitle() {
        return title.toString();
    }

    /**
     * Sets the remove time one millisecond in the past, so isExpired is true at once.
     */
    public void expireNow() {
        removeTime = System.currentTimeMillis() - 1;
    }

    public void markRemoved() {
        removed = true;
    }

	public boolean isRemoved() {
		return removed;
	}

	public String getKey() {
		return key;
	}

	public String getProvider() {
		return provider;
	}
	
	public String getSyncId() {
		return syncId;
	}
}
