/*
 * Turns PostService intents into Graph API form POSTs; handleCommand runs on the task and returns
 * an Integer. That value is a string resource id for the outcome, or -1. Comments send
 * access_token and message, while likes send only access_token. Both need a non-empty token and
 * URL in the extras.
 */
package com.elrilor.garrivan.facebook;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.elrilor.garrivan.twitter.PostServiceTask;
import com.garrivan.wallpaper.HttpFetcher;
import com.garrivan.wallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends comment and like requests to the Graph API off the main thread. Each start command runs
 * its own PostServiceTask.
 */
public class PostService extends Service implements PostServiceTask.Command
{
    public final static String EXTRA_CMD = "com.elrilor.garrivan.facebook.cmd";
    public final static String EXTRA_ACCESS = "com.elrilor.garrivan.facebook.access";
    public final static String EXTRA_ID = "com.elrilor.garrivan.facebook.id";
    public final static String EXTRA_URL = "com.elrilor.garrivan.facebook.URL";
    public final static String EXTRA_COMMENT = "com.elrilor.garrivan.facebook.comment";
    
    public final static int CMD_COMMENT = 1;
    public final static int CMD_LIKE = 2;
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Not bindable; the service is used only through startService.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        PostServiceTask postTask = new PostServiceTask(this, startId);
        postTask.execute(intent);
        
        // Not sticky: a restart after the system kills the service would bring a null intent.
        return START_NOT_STICKY;
    }
    
    public final Integer handleCommand(Intent intent)
    {
        final int cmd = intent.getIntExtra(EXTRA_CMD, 0);
        final String access_token = intent.getStringExtra(EXTRA_ACCESS);
        final String url = intent.getStringExtra(EXTRA_URL);
        
        // A missing command, an empty token or an empty URL each return -1 before any network
        // call.
        if (cmd == 0 
                || TextUtils.isEmpty(access_token)
                || TextUtils.isEmpty(url))
        {
            return Integer.valueOf(-1);
        }
        
        switch (cmd)
        {
        case CMD_COMMENT:
            String comment = intent.getStringExtra(EXTRA_COMMENT);
            if (TextUtils.isEmpty(comment))
            {
                return Integer.valueOf(-1);
            }
            else
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("access_token", access_token));
                nameValuePairs.add(new BasicNameValuePair("message", comment));
                HttpResponse result = HttpFetcher.post(url, nameValuePairs);
                // A null response counts as status 420, so it gets the failure string; only
                // exactly 200 counts as success.
                int resultCode = result != null ? result.getStatusLine().getStatusCode() : 420;
                return Integer.valueOf(resultCode == 200 ? R.string.post_facebook_reply_done : R.string.post_facebook_reply_fail);
            }
        case CMD_LIKE:
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("access_token", access_token));
            HttpResponse result = HttpFetcher.post(url, nameValuePairs);
            int resultCode = result != null ? result.getStatusLine().getStatusCode() : 420;
            // A successful like returns -1, whereas a successful comment returns the done string.
            return Integer.valueOf(resultCode == 200 ? -1 : R.string.post_facebook_like_fail);
        default:
            return Integer.valueOf(-1);
        }
    }
}
