/*
 * Holds one comment's author, text, time, level, recId and like flag, and turns them into a
 * JSONObject whose keys match the field names. The service reference is kept but never written
 * into the JSON.
 */
package com.elrilor.garrivan.facebook;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class Comment
{
    final FacebookService service;
    
    String id;
    String fromName;
    String fromId;
    String message;
    long time;
    int level;
    long recId;
    boolean likes;
    
    public Comment(FacebookService service, String id, int level, long recId, String fromName, String fromId, String message, long time, boolean hasLikes)
    {
        this.service = service;
        this.id = id;
        this.fromName = fromName;
        this.fromId = fromId;
        this.message = message;
        this.time = time;
        this.level = level;
        this.recId = recId;
        this.likes = hasLikes;
    }
    
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("id", id);
            json.put("level", level);
            json.put("recId", recId);
            json.put("fromName", fromName);
            json.put("fromId", fromId);
            json.put("message", message);
            json.put("time", time);
            json.put("likes", likes);
        }
        catch (JSONException e)
        {
            Log.d("WP", "JSON Facebook throw " + e.getMessage());
            // On any JSONException the whole object is dropped and null is returned, never a
            // partial object, so callers must check for null.
            json = null;
        }
        
        return json;
    }
}
