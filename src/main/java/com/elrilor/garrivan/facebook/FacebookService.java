/*
 * Pulls the user's Facebook home feed, turns posts into bubble messages, and keeps posts that a
 * per-friend level rule holds back in a persisted queue. Called with null user data, isAccepted
 * fetches the user id and the feed. parseFeedMessages then filters, levels and sorts the posts,
 * and eligibleMessage decides for each whether to show it now, replace an older bubble by the same
 * author, or queue it. When a bubble expires or is removed, the onSync callbacks map its tag back
 * to a friend record, and addNextMessage offers that friend's queued post. The token lives in the
 * facebook_prefs file written by FacebookAct, and the queue is kept as a JSON array in plugin
 * data.
 */
package com.elrilor.garrivan.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.HttpFetcher;
import com.garrivan.wallpaper.GarrivanUtils;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.PluginService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService extends PluginService {
	/**
	 * Key of the token inside FACEBOOK_PREFS_ID; FacebookAct uses the same key to read the token
	 * out of the OAuth result bundle.
	 */
	static final String ACCESS_TOKEN_PREF_KEY = "access_token";
	static final String FACEBOOK_PREFS_ID = "facebook_prefs"; 
	public static final String FACEBOOK_MESSAGE_LIKE_KEY = "com.elrilor.garrivan.facebook.liked";
	/**
	 * Badge drawn onto each friend's avatar by the GarrivanUtils icon builders; it is loaded in
	 * onPluginReady and is null before that.
	 */
	private Drawable badgeDrawable;
	
	/**
	 * Posts held back by eligibleMessage until their friend has a free slot. The queue is loaded
	 * lazily by getMessageQueue and set to null by clearMessageQueue, so read it only through that
	 * getter.
	 */
	private ConcurrentLinkedQueue<Comment> messageQueue;
	/**
	 * Id of the signed-in account from the Graph /me call. It stays null until fetchUserId
	 * succeeds, and while it is null no post is marked liked and getTargetName stops at the first
	 * recipient that carries an id.
	 */
	private String userId;
	/**
	 * Number of views a bubble gets before it expires, passed to setViewedExpireCount;
	 * loadPreferences reads facebook_msg_views with the current value as the default.
	 */
	private int viewLimit = 5;
	private boolean debugLogging;
	
	/**
	 * Sets the order in which parsed posts are offered, so earlier entries claim per-author slots
	 * first.
	 */
	private Comparator<Comment> messageComparator = new CommentTimeComparator(this);
	public FacebookService() {
		super(R.drawable.facebook_icon, 0);
	}
	
	/** System properties that point the Graph API and the sign-in page elsewhere (tests and the start: the stand-ins). */
	static final String GRAPH_KEY = "garrivan.facebook.graph", SIGN_IN_KEY = "garrivan.facebook.signin";

	/** url as the code names it, or its path and query under the base that system property key sets. */
	static String baseUrl(String key, String url){
		// The substring starts at the first '/' at or after index 8, which skips the scheme's
		// slashes: a url whose path is /me becomes the base followed by /me. The url therefore
		// needs a path after its host, or substring receives -1 and throws.
		String base = System.getProperty(key);
		return base == null ? url : base + url.substring(url.indexOf('/', 8));
	}
	
	public static int levelToStringRes(int level){
		// Only exactly 50 maps to level_50; any higher value, such as 70, maps to level_90, and
		// any lower value, such as 30, maps to level_0.
		if(level > 50){
		return R.string.level_90;
		}else if(level < 50){
			return R.string.level_0;
		}else{
			return R.string.level_50;
		}
	}
	
	private int parseIntSlice(String time, int start, int length) {
		// Returns -1 when the string is too short for the slice or the slice is not a plain
		// integer; for example, 2 characters from index 5 need a length of at least 7.
		int result = -1;
		int end = start + length;
		if(time.length() >= end){
			String slice = time.substring(start, end);
			try{
				result = Integer.parseInt(slice);
			}catch(NumberFormatException ne){
				//ignore error
			}
		}
		return result;
	}
	
	public static BubbleMessage createSetupMessage(Resources res, String packageName){
			// The bubble expires one hour (3,600,000 ms) after it is created; its title, icon and
			// line come from fixed text and resources.
			BubbleMessage message = new BubbleMessage("Set up Facebook"
					,packageName
					,null
					,null
					,null
					,null
					,System.currentTimeMillis() + 60*60*1000); // expiration
			BitmapDrawable drawable = (BitmapDrawable)res.getDrawable(R.drawable.ic_facebook);
			message.setIcon(drawable.getBitmap()); 
			message.setWrappedLine1("Tap to enable your Facebook Stream"); // line1
			
			return message;
	}
	
	private BubbleMessage buildMessageBubble(String accessToken, Comment messageItem) {
		BubbleMessage bubbleMessage;
		
		Context context = getBaseContext();
		
		// Records 1 in the first stats slot and the current time for this friend record; the
		// viewed and user-removed callbacks use the second and third slots.
		FriendStore.updateStats(context, messageItem.recId, 1, 0, 0, System.currentTimeMillis());

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.setLength(0);
		// The profile link of the post's author, stored under the 'view' key further down; it
		// links to the author, not to the post.
		stringBuilder.append("http://m.facebook.com/#!/profile.php?id=");
		stringBuilder.append(messageItem.fromId);
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setData(Uri.parse(stringBuilder.toString()));
		
		long displayTime = messageItem.time;
		
		// The bubble's own event opens FacebookInterstitial by explicit class name, and is
		// excluded from recents so the popup leaves no entry there.
		Intent eventIntent = new Intent(Intent.ACTION_VIEW);
		eventIntent.setClassName("com.elrilor.garrivan", "com.elrilor.garrivan.facebook.FacebookInterstitial");
		eventIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		bubbleMessage = new BubbleMessage(messageItem.fromName //
				, messageItem.id //
				, messageItem.fromId//
				, null //
				, null //
				, eventIntent //
				, 0);
		
		// Expiry here is counted in views; the expiration argument passed to the constructor above
		// is 0.
		bubbleMessage.setViewedExpireCount(this.viewLimit);
		bubbleMessage.setWrappedLine1(messageItem.message); // line1
		
		// The avatar download is best effort. A bad url, an IO error, a null body or an image that
		// cannot be decoded all leave the bubble without an icon, and the rest is built as usual.
		try{
			// Goes through baseUrl so the GRAPH_KEY property can redirect the picture request.
			String attachIconUrl = baseUrl(GRAPH_KEY, "http://graph.facebook.com/" + messageItem.fromId + "/picture");
			String userAgent = System.getProperties().getProperty("http.agent") + " FacebookAndroidSDK";
			URL embeddedUrl = new URL(attachIconUrl);
			byte[] bytes = HttpFetcher.fetchBytes(embeddedUrl, userAgent);
			if(bytes != null){
				Drawable drawable = BubbleMessage.decodeDrawable(getResources(), bytes);
				if(drawable != null){
					Bitmap icon = GarrivanUtils.buildBubbleIcon(context, drawable, badgeDrawable); 
					bubbleMessage.setIcon(icon);
					
					Bitmap largeIcon = GarrivanUtils.buildLargeBubbleIcon(context, drawable, badgeDrawable);
					if(largeIcon != null){
						bubbleMessage.setLargeIcon(largeIcon);
					}
				}
			}
		}catch (MalformedURLException e) {
			
		}catch (IOException e) {
			
		}
		
		// Display time and priority both use the post's time from the feed, not the time the
		// bubble was built.
		bubbleMessage.setDisplayTime(displayTime);
		bubbleMessage.setPriority(2, displayTime);

		bubbleMessage.addKeyIntentValue("view", view);
		bubbleMessage.addKeyValue("accessToken", accessToken);
		bubbleMessage.addKeyValue("postId", messageItem.id);
		bubbleMessage.addKeyValue("fromId", messageItem.fromId);
		// Stored as the text 'true' or 'false', the same form onActionWithIntent writes back.
		bubbleMessage.addKeyValue(FACEBOOK_MESSAGE_LIKE_KEY, messageItem.likes ? "true" : "false");
		
		//colors
		bubbleMessage.setTitleColor(Color.WHITE);
		bubbleMessage.setLine1Color(Color.rgb(0xbb, 0xbb, 0xbb));
		bubbleMessage.setLine2Color(Color.rgb(0xbb, 0xbb, 0xbb));
		bubbleMessage.setTimeColor(Color.rgb(0xbb, 0xbb, 0xbb));
		// 51 out of 255 is about 20% opacity.
		bubbleMessage.setBackgroundAlpha(51);
		bubbleMessage.setUserData(String.valueOf(messageItem.recId));
		
		return bubbleMessage;
	}

	public static String describeViewLevel(Context context, int level) {
		Resources resources = context.getResources();
		return resources.getString(levelToStringRes(level));
	}
	
	private void addNextMessage(long recId){
		// Without a token this returns without scheduling a shutdown.
		String accessToken = getAccessToken();
		if(!TextUtils.isEmpty(accessToken)){
			int size = getActiveBubbleCount();
			// The lookup is by friend record, so it finds the first queued post by the friend
			// whose bubble just left, not the post that left.
			Comment messageItem = findMessageById(recId);
			if(messageItem != null){
				if(debugLogging){
					Log.d("WP", "Facebook addNextMessage");
				}
				// addToQueue is false because the post is already queued; an eligible post is
				// removed from the queue, and the removal is persisted before the task receives
				// it.
				if(eligibleMessage(messageItem, size, false)){
					removeMessage(messageItem);
					// Same code and delay as onPluginStart, but with the post as the task's data
					// instead of null.
					runBackgroundTask(3, 10000, messageItem);
					return;
				}
			}
			// Reached when nothing is queued for this friend, or when the queued post still fails
			// its level rule.
			scheduleShutdown();
		}
	}
	
	public static void clearAccessToken(Context context){
		// Removes the token from the same file FacebookAct writes and getAccessToken reads, then
		// clears cookies as well.
		SharedPreferences settings = context.getSharedPreferences(FACEBOOK_PREFS_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(ACCESS_TOKEN_PREF_KEY);
		editor.commit();
		
		GarrivanUtils.clearCookies(context);
	}
	
	private void queueMessage(Comment messageItem) {
		// Adds only in memory; parseFeedMessages persists the queue with saveMessageQueue after
		// its loop.
		getMessageQueue().add(messageItem);
	}

	private void parseFeedMessages(JSONObject response, String accessToken){
		// Builds the candidate list first, then clears and rebuilds the stored queue. A
		// JSONException can only arise in the parsing part, so a malformed feed leaves the
		// previous queue untouched.
		ArrayList<Comment> commentStream = new ArrayList<Comment>();
		
		try {
			JSONArray jsonArray = response.getJSONArray("data");
			int length = jsonArray.length();
			
			for(int i = 0; i < length; ++i){
				JSONObject object = jsonArray.getJSONObject(i);
				
				String id = null;
				String updateTime = null;
				String comment = null;
				String name = null;
				String facebookId = null;
				boolean likes = false;
				
				if(object.has("id")){
					id = object.getString("id");
				}
				
				if(object.has("updated_time")){
					// updated_time takes precedence; created_time is used only when updated_time
					// is absent.
					updateTime = object.getString("updated_time");
				}
				
				if(updateTime == null && object.has("created_time")){
					updateTime = object.getString("created_time");
				}
				
				if(object.has("message")){
					comment = object.getString("message");
				}
				
				if(object.has("from")){
					JSONObject from = object.getJSONObject("from");
					if(from.has("name")){
						name = from.getString("name");
					}
					if(from.has("id")){
						facebookId = from.getString("id");
					}
				}
				
				String target = getTargetName(object);
				// Posts addressed to someone else get an '@name: ' prefix, so 'hi' sent to X
				// becomes '@X: hi'.
				if(!TextUtils.isEmpty(target) && comment != null){
					comment = "@" + target + ": " + comment;
				}
				
				// likes stays false unless the user's id appears among the likers; the check is
				// skipped while userId is unknown.
				if(userId != null && object.has("likes")){
					JSONObject jsonLikes = object.getJSONObject("likes");
					if(jsonLikes.has("data")){
						JSONArray arrLikes = jsonLikes.getJSONArray("data");
						int numLikes = arrLikes.length();
						for(int x = 0; x < numLikes; ++x){
							JSONObject like = arrLikes.getJSONObject(x);
							if(like.has("id")){
								String likeId = like.getString("id");
								if(userId.equals(likeId)){
									likes = true;
								}
							}
						}
					}
				}
				
				// Posts missing their text, id or time, or whose bubble status is nonzero, are
				// dropped before FriendStore counts them. Each kept post adds 1 to its author's
				// received count and takes that record's level.
				if(comment != null && id != null && updateTime != null && isNotHidden(id)){
					long recId = FriendStore.addReceivedCount(getBaseContext(), name, facebookId, 1);
					int level = FriendStore.getLevel(getBaseContext(), recId);
					commentStream.add(new Comment(this, id, level, recId, name, facebookId, comment, parseIsoTime(updateTime), likes));
				}
			}
			
			//complete
			Collections.sort(commentStream, messageComparator);
			
			if(debugLogging){
				Log.d("WP", "FB mCurrentMessages.size()=" + getActiveBubbleCount());
			}
			
			//clear the stored queue
			clearMessageQueue();
			
			// Taken in sorted order, each post becomes a bubble now or lands in the freshly
			// cleared queue; eligibleMessage may also delete an older bubble by the same author to
			// make room.
			for (Comment messageItem : commentStream) {
				int displayed = getActiveBubbleCount();
				if(eligibleMessage(messageItem, displayed, true)){
						BubbleMessage bubbleMessage = buildMessageBubble(accessToken, messageItem);
						handleBubble(bubbleMessage);
				}
			}
			
			// If nothing was queued, messageQueue is still null here, and the stored data stays
			// cleared.
			saveMessageQueue();

		} catch (JSONException json) {
			Log.d("WP", "JSONException " + json.getMessage());
		}
	}
	
	/**
	 * A nonzero bubble status rules a post out, and level 80 and up always passes. Levels 50 to 79
	 * cap an author's active bubbles at 1, 2 or 3 and, at the cap, replace that author's oldest
	 * bubble. Levels below 50 require 8, 24, 48 or 168 hours since the friend was last shown, and
	 * levels below 10 never pass.
	 */
	private boolean eligibleMessage(Comment messageItem, int displayed, boolean addToQueue){ 
		//check if this message is currently being displayed (or has been removed by a user)
		boolean eligible;
		if(getBubbleStatus(messageItem.id) != 0){
			if(debugLogging){
				Log.d("WP", "FB Skipping Message for " + messageItem.fromName + " since it is displayed or removed");
			}
			eligible = false;
		//check level if necessary:	
		}else if(messageItem.level >= 90){
			//[WP] (Level 90) Facebook Message Added
			if(debugLogging){
				Log.d("WP", "FB (Level 90) Message Added for " + messageItem.fromName);
			}
			eligible = true;
		}else if(messageItem.level >= 80){
			//[WP] (Level 80) Facebook Message Added
			if(debugLogging){
				Log.d("WP", "FB (Level 80) Message Added for " + messageItem.fromName);
			}
			eligible = true;
		}else{
			// Both lookups are keyed by author id and used only by levels 50 to 79; a null
			// previousId means there is no bubble to replace.
			String previousId = findOldestIdForGroup(messageItem.fromId, messageItem.time);
			int countForPerson = countActiveBubblesForGroup(messageItem.fromId);
			if(messageItem.level >= 70){
				//(Level 70) Facebook Message Replace
				if(countForPerson < 3){ 
					if(debugLogging){
						Log.d("WP", "FB (Level 70) Message Added for " + messageItem.fromName);
					}
					eligible = true;
				}else if(previousId != null){
					if(debugLogging){
						Log.d("WP", "FB (Level 70) Message Replaced for " + messageItem.fromName);
					}
					// Deleting the old tag before accepting keeps this author at the cap rather
					// than above it.
					deleteMessageTag(previousId);
					eligible = true;
				}else{
					if(addToQueue){
						queueMessage(messageItem);
					}
					// This branch is only reached with countForPerson at 3 or more, so it always
					// rejects.
					if(countForPerson >= 3){
						eligible = false;
					}else{
						eligible = true;
					}
					if(debugLogging){
						Log.d("WP", "FB (Level 70) Message Skipped for " + messageItem.fromName + " because " + countForPerson + " posts.");
					}
				}
			}else if(messageItem.level >= 60){
				//(Level 60) Facebook Message Replace
				if(countForPerson < 2){ 
					// Level 60 to 69 follows the same pattern with a cap of 2.
					if(debugLogging){
						Log.d("WP", "FB (Level 60) Message Added for " + messageItem.fromName);
					}
					eligible = true;
				}else if(previousId != null){
					if(debugLogging){
						Log.d("WP", "FB (Level 60) Message Replaced for " + messageItem.fromName);
					}
					deleteMessageTag(previousId);
					eligible = true;
				}else{
					if(addToQueue){
						queueMessage(messageItem);
					}
					// As above, this branch is only reached at the cap, so it always rejects.
					if(countForPerson >= 2){
						eligible = false;
					}else{
						eligible = true;
					}
					if(debugLogging){
						Log.d("WP", "FB (Level 60) Message Skipped for " + messageItem.fromName + " because " + countForPerson + " posts.");
					}
				}
			}else if(messageItem.level >= 50){
				//(Level 50) Facebook Message Replace
				if(countForPerson < 1){ 
					// Level 50 to 59 allows a single active bubble per author.
					if(debugLogging){
						Log.d("WP", "FB (Level 50) Message Added for " + messageItem.fromName);
					}
					eligible = true;
				}else if(previousId != null){
					if(debugLogging){
						Log.d("WP", "FB (Level 50) Message Replaced for " + messageItem.fromName);
					}
					deleteMessageTag(previousId);
					eligible = true;
				}else{
					if(addToQueue){
						queueMessage(messageItem);
					}
					if(countForPerson >= 1){
						eligible = false;
					}else{
						eligible = true;
					}
					if(debugLogging){
						Log.d("WP", "FB (Level 50) Message Skipped for " + messageItem.fromName + " because " + countForPerson + " posts.");
					}
				}
			}else{
				// Below level 50 the rule is the time since this friend was last shown, not a
				// bubble count.
				long time = FriendStore.getLastShownTime(getBaseContext(), messageItem.recId);
				// A friend never shown (stored time 0 or less) counts as Integer.MAX_VALUE hours
				// and so passes every threshold below.
				int timeSinceLastDisplayed = Integer.MAX_VALUE;
				if(time > 0){
					long now = System.currentTimeMillis();
					// Whole hours, truncated: 7 h 59 min gives 7, which is still short of the
					// 8-hour threshold for level 40.
					timeSinceLastDisplayed = (int)((now - time) / (1000*60*60)); // hours
				}
				if(messageItem.level >= 40){
					//(Level 40) Facebook Message Replace
					int factor = 8; // hours since last post
					// Level 40 to 49: a friend last shown 10 hours ago passes (10 >= 8), while one
					// shown 5 hours ago is queued and rejected.
					if(timeSinceLastDisplayed >= factor){ 
						if(debugLogging){
							Log.d("WP", "FB (Level 40) Message Added for " + messageItem.fromName);
						}
						eligible = true;
					}else{
						if(addToQueue){
							queueMessage(messageItem);
						}
						// Only reached below the threshold, so this always rejects.
						if(timeSinceLastDisplayed < factor){
							eligible = false;
						}else{
							eligible = true;
						}
						if(debugLogging){
							Log.d("WP", "FB (Level 40) Message Skipped for " + messageItem.fromName + " because " + timeSinceLastDisplayed + " hours since last post.");
						}
					}
				}else if(messageItem.level >= 30){
					//(Level 30) Facebook Message Replace
					int factor = 24; // hours since last post
					// Level 30 to 39 waits 24 hours; level 20 to 29 below waits 48.
					if(timeSinceLastDisplayed >= factor){ 
						if(debugLogging){
							Log.d("WP", "FB (Level 30) Message Added for " + messageItem.fromName);
						}
						eligible = true;
					}else{
						if(addToQueue){
							queueMessage(messageItem);
						}
						if(timeSinceLastDisplayed < factor){
							eligible = false;
						}else{
							eligible = true;
						}
						if(debugLogging){
							Log.d("WP", "FB (Level 30) Message Skipped for " + messageItem.fromName + " because " + timeSinceLastDisplayed + " hours since last post.");
						}
					}
				}else if(messageItem.level >= 20){
					//(Level 20) Facebook Message Replace
					int factor = 48; // hours since last post
					if(timeSinceLastDisplayed >= factor){ 
						if(debugLogging){
							Log.d("WP", "FB (Level 20) Message Added for " + messageItem.fromName);
						}
						eligible = true;
					}else{
						if(addToQueue){
							queueMessage(messageItem);
						}
						if(timeSinceLastDisplayed < factor){
							eligible = false;
						}else{
							eligible = true;
						}
						if(debugLogging){
							Log.d("WP", "FB (Level 20) Message Skipped for " + messageItem.fromName + " because " + timeSinceLastDisplayed + " hours since last post.");
						}
					}
				}else if(messageItem.level >= 10){
					//(Level 10) Facebook Message Replace
					int factor = 7*24; // 7 days
					// Level 10 to 19 waits a week, 168 hours.
					if(timeSinceLastDisplayed >= factor){ 
						if(debugLogging){
							Log.d("WP", "FB (Level 10) Message Added for " + messageItem.fromName);
						}
						eligible = true;
					}else{
						if(addToQueue){
							queueMessage(messageItem);
						}
						if(timeSinceLastDisplayed < factor){
							eligible = false;
						}else{
							eligible = true;
						}
						if(debugLogging){
							Log.d("WP", "FB (Level 10) Message Skipped for " + messageItem.fromName + " because " + timeSinceLastDisplayed + " hours since last post.");
						}
					}
				}else{
					//(Level 0) Facebook Message Replace
					eligible = false;
					if(debugLogging){
						Log.d("WP", "FB (Level 0) Message Skipped for " + messageItem.fromName + " because you don't like their posts.");
					}
				}
			}
		}
			
		return eligible;
	}

	private Comment findMessageById(long recId) {
		// Returns the first match in queue order, or null when there is none.
		Comment messageItem = null;
		for(Comment item : getMessageQueue()){
			if(item.recId == recId){
				messageItem = item;
				break;
			}
		}
		return messageItem;
	}
	
	private String getTargetName(JSONObject object) throws JSONException{
		String name = null;
		// Recipients are scanned in order. An entry with another user's id clears name and then
		// supplies its own name if it has one; an entry with the user's own id, or any id while
		// userId is null, stops the scan. For example, [{other, X}] gives X, while [{self},
		// {other, X}] gives null.
		if(object.has("to")){
			JSONObject to = object.getJSONObject("to");
			if(to.has("data")){
				JSONArray arr = to.getJSONArray("data");
				int count = arr.length();
				for(int n = 0; n < count; ++n){
					JSONObject item = arr.getJSONObject(n);
					if(item.has("id")){
						String id = item.getString("id");
						if(userId != null && !userId.equals(id)){
							name = null;
						}else{
							//no target name for the user's own id or an unknown user
							break;
						}
					}
					
					if(item.has("name")){
						name = item.getString("name");
						break;
					}
				}
			}
		}
		return name;
	}
	
	private void removeMessage(Comment messageItem) {
		// The removal is persisted at once, so a later reload of the queue from plugin data no
		// longer contains the post.
		getMessageQueue().remove(messageItem);
		saveMessageQueue();
	}
	
	private String getMessageName(long recId){
		return FriendStore.getName(this, recId);
	}
	
	private void fetchUserId(String accessToken) {
		Bundle params = new Bundle();
		params.putString("format", "json");
		params.putString("access_token", accessToken);
		String response;
		try {
			// A network failure returns with userId still null, so isAccepted tries again on its
			// next run.
			response = HttpFetcher.requestText(baseUrl(GRAPH_KEY, "https://graph.facebook.com/me"), 
					"GET", params);
		} catch (MalformedURLException e) {
			return;
		} catch (IOException e) {
			return;
		}
			try{
				// A Graph error reported as a FacebookException is ignored here and also leaves
				// userId unset.
				JSONObject resp = GarrivanUtils.parseGraphResponse(response);
				if(resp.has("id")){
					userId = resp.getString("id");
				}
			} catch (JSONException e) {
				Log.e("WP", "JSON Error:" + e.getMessage());
			} catch (FacebookException e) {
				
	        }
	}

	//time format: yyyy-MM-ddTHH:mm:ss+0000
	private long parseIsoTime(String time){
		// Seconds and the offset are not read, so the text is taken as UTC; a time that is too
		// short or garbled yields -1 fields.
		int year = parseIntSlice(time, 0, 4);
		int month = parseIntSlice(time, 5, 2);
		int day = parseIntSlice(time, 8, 2);
		int hour = parseIntSlice(time, 11, 2);
		int minute = parseIntSlice(time, 14, 2);

		// The fields are set in UTC with the month shifted to 0-based, then the same instant is
		// expressed in the local zone before conversion to epoch milliseconds.
		Time t = new Time("UTC");
		t.set(0, minute, hour, day, month-1, year);
		t.switchTimezone(Time.getCurrentTimezone());
	    return t.toMillis(false);
	}
	
	private boolean isNotHidden(String id){
		// The same status test eligibleMessage starts with.
		return getBubbleStatus(id) == 0;
	}

	private long getRecordId(String tag){
		String stringId = getMessageTag(tag);
		// A tag with no stored value maps to record 0.
		return (stringId != null)? Long.parseLong(stringId): 0;
	}
	
	private ConcurrentLinkedQueue<Comment> getMessageQueue(){
		// Loaded once from plugin data. Entries that parseMessage rejects are skipped, and a JSON
		// error keeps the entries read before it.
		if(messageQueue == null){
			messageQueue = new ConcurrentLinkedQueue<Comment>();
			String data = getPluginData();
			if(!TextUtils.isEmpty(data)){
				try{
					JSONArray arr = new JSONArray(data);
					int count = arr.length();
					for(int i = 0; i < count; ++ i){
						Comment item = parseMessage(arr.getJSONObject(i));
						if(item != null){
							messageQueue.add(item);
						}
					}
				} catch (JSONException e) {
					// its OK if there is no data
								}
			}
		}
		
		return messageQueue;
	}

	private void clearMessageQueue(){
		// Clears both the stored and the in-memory copy; the next getMessageQueue call starts an
		// empty queue if the stored data reads back empty.
		savePluginData(null);
		messageQueue = null;
	}
	
	private void saveMessageQueue() {

		// The queue is only null here right after clearMessageQueue with nothing queued since, so
		// the stored copy is cleared too.
		if(messageQueue == null){
			savePluginData(null);
		}else{
			JSONArray arr = new JSONArray();
			for(Comment item : messageQueue){
				arr.put(item.toJson());
			}

			savePluginData(arr.toString());
		}
	}
	
	private String getAccessToken(){
		// Null when no token was saved; callers treat null and empty alike through
		// TextUtils.isEmpty.
		SharedPreferences prefs = getSharedPreferences(FACEBOOK_PREFS_ID, Context.MODE_PRIVATE); 
		return prefs.getString(ACCESS_TOKEN_PREF_KEY, null);
	}
	
	private void disableFacebook(){
		if(debugLogging){
			Log.d("WP", "Facebook Disabled due to OAuth key issue");
		}
		// Resets facebook_requested, the same flag FacebookAct clears on a failed sign-in;
		// facebook_enabled is left as it is.
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebook_requested", false);
		editor.commit();		
	}

	@Override
	protected boolean isAccepted(Object userData) {
		// Returns false only when the feed request itself fails on the network. A missing token, a
		// post passed as userData, and JSON or Graph errors all return true.
		String accessToken = getAccessToken();
		if(debugLogging){
			Log.d("WP", "Facebook onLoadBubbles...");
		}
		
		boolean success = true;
		if(!TextUtils.isEmpty(accessToken)){
			// Fetched lazily and retried on each run until it succeeds, since likes and recipient
			// names depend on it.
			if(userId == null){
				fetchUserId(accessToken);
			}
			
			if(userData != null){
				// A non-null userData must be a Comment; it becomes a bubble directly, without
				// another feed request.
				Comment messageItem = (Comment) userData;
				BubbleMessage bubbleMessage = buildMessageBubble(accessToken, messageItem);
				handleBubble(bubbleMessage);
			}else{
				Bundle params = new Bundle();
				params.putString("format", "json");
				params.putString("access_token", accessToken);
				String response;
				try {
					response = HttpFetcher.requestText(baseUrl(GRAPH_KEY, "https://graph.facebook.com/me/home"), 
							"GET", params);
				} catch (MalformedURLException e) {
					return false;
				} catch (IOException e) {
					return false;
				}
					try{
						JSONObject feedResponse = GarrivanUtils.parseGraphResponse(response);
						
						parseFeedMessages(feedResponse, accessToken);
					} catch (JSONException e) {
						Log.e("WP", "JSON Error:" + e.getMessage());
					} catch (FacebookException e) {
						String errorText = e.getMessage();
						// These prefixes mean the token or the app signature was rejected. The
						// token and cookies are cleared and facebook_requested is reset, so later
						// runs go straight to disableFacebook until the user signs in again.
						if(errorText.startsWith("Error validating application") //
							|| errorText.startsWith("Error validating access token") //
							|| errorText.startsWith("Invalid access token signature") //
							|| errorText.startsWith("Bad signature") //
							
								){
							
							Log.e("WP", "Facebook Error:" + errorText + " clearing access token");

							clearAccessToken(getBaseContext());
							disableFacebook();
						}else{
							Log.e("WP", "Unknown Facebook Error:" + errorText);
						}
			       }
			}
		}else{
			disableFacebook();
		}
		
		return success;
	}

	@Override
	protected void onPluginStart() {
		// Runs with null data; addNextMessage passes a post in that position instead.
		runBackgroundTask(3, 10000, null);
	}

	@Override
	protected void onPluginReady() {
		// buildMessageBubble hands badgeDrawable to the icon builders, so bubbles built before
		// this runs pass null as the badge.
		badgeDrawable = getResources().getDrawable(R.drawable.badge_facebook);
		loadPreferences(getSharedPreferences("settings", Context.MODE_PRIVATE));
	}

	public void loadPreferences(SharedPreferences prefs){
		// Keeps the current viewLimit as the default; DEBUG switches on the debugLogging-guarded
		// log lines in this class.
		this.viewLimit = GarrivanUtils.getIntPref(prefs, "facebook_msg_views", this.viewLimit); 
		debugLogging = prefs.getBoolean("DEBUG", false);
	}
	
	@Override
	protected void onSyncFinished(String tag){ // on expire
		// On expiry the slot goes to the next queued post by the same friend.
		long recId = getRecordId(tag);
		String messageName = getMessageName(recId);
		if(debugLogging){
			Log.d("WP", "Facebook Message Expired for " + messageName);
		}
		addNextMessage(recId);
	}
	
	@Override
	protected void onSyncCancelled(String tag){
		long recId = getRecordId(tag);
		String messageName = getMessageName(recId);
		if(debugLogging){
			Log.d("WP", "Facebook Message Viewed for " + messageName);
		}
		// A viewed bubble only adds to the second stats slot and is not replaced by a queued post.
		FriendStore.updateStats(this, recId, 0, 1, 0, 0);
		scheduleShutdown();
	}

	@Override
	protected void onSyncFailed(String tag){ // user removes
		long recId = getRecordId(tag);
		String messageName = getMessageName(recId);
		if(debugLogging){
			Log.d("WP", "Facebook Message Removed by user for " + messageName);
		}
		// Removal by the user adds to the third stats slot, then offers the friend's next queued
		// post.
		FriendStore.updateStats(this, recId, 0, 0, 1, 0);
		addNextMessage(recId);
	}
	
	@Override
	protected void onSyncStarted(String tag){ // removed by garrivan app
		
		long recId = getRecordId(tag);
		String messageName = getMessageName(recId);
		if(debugLogging){
			Log.d("WP", "Facebook Message Removed by app for " + messageName);
		}
		// Removal by the app records no stat and only offers the next post.
		addNextMessage(recId);
	}
	
	public Comment parseMessage(JSONObject obj){
		Comment messageItem = null;
		try {
			// A missing key, or a level, recId, time or likes value that JSONObject cannot
			// convert, yields null after a log line, and getMessageQueue then skips the entry.
			messageItem = new Comment(this //
					,(String)obj.get("id") //
					,obj.getInt("level") //
					,obj.getLong("recId") //
					,(String)obj.get("fromName") //
					,(String)obj.get("fromId") //
					,(String)obj.get("message") //
					,obj.getLong("time") //
					,obj.getBoolean("likes")); 
		} catch (JSONException e) {
			Log.d("WP", "JSON from Facebook throw " + e.getMessage());
		}
		
		return messageItem;
	}

	@Override
	protected void onActionWithIntent(String tag, Intent intent) {
		// Writes the intent's like flag back under the like key for this tag as 'true' or 'false';
		// a missing extra counts as false.
		createBubble(tag, FACEBOOK_MESSAGE_LIKE_KEY, 
				intent.getBooleanExtra(FACEBOOK_MESSAGE_LIKE_KEY, false)? "true" : "false");
		scheduleShutdown();
	}

}
