package com.elrilor.garrivan.twitter;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

/** Handles a PostService command (Twitter's or Facebook's) on a background thread. */
public class PostServiceTask extends AsyncTask<Intent, Void, Integer> {

    /** A service whose commands this task runs. */
    public interface Command {
        Integer handleCommand(Intent intent);
    }

    final Service service;
    final int startId;

    public PostServiceTask(Service service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        Log.d("TW", "PostService onHandleIntent...");
        // Only the first intent is handled; any others are ignored.
        return ((Command) service).handleCommand(intents[0]);
    }

    protected void onPostExecute(Integer messageId) {
        // A value of -1 means no toast. Any other value is used as a string resource id.
        if (messageId.intValue() != -1) {
            Toast.makeText(service, messageId.intValue(), Toast.LENGTH_SHORT).show();
        }
        Log.d("TW", "PostService stopSelf");
        // The service stops once its latest command is done, whether or not a toast was shown.
        service.stopSelf(startId);
    }
}
