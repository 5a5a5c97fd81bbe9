/*
 * Checks on a background thread whether the service accepts a payload, retrying after a delay
 * until it is accepted or the attempts run out; either way the service then gets onTaskDone.
 */
package com.elrilor.garrivanSdk;

import android.os.AsyncTask;

class RetryTask extends AsyncTask<Void, Void, Boolean> {

    final PluginService service;
    int attempts;
    int maxAttempts;
    Object payload;
    int delayMs;

    RetryTask(PluginService service, int attempts, int maxAttempts,
              int delayMS, Object payload) {
        super();
        this.service = service;
        this.delayMs = delayMS;
        this.maxAttempts = maxAttempts;
        this.payload = payload;
        this.attempts = attempts;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return service.isAccepted(payload);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result)
            service.onTaskDone();
        else {
            attempts++;
            // Starting at attempts 0 with maxAttempts 2, checks run at attempts 0, 1 and 2; the
            // third failure makes 3, which ends the retries.
            if (attempts <= maxAttempts) {
                service.handler.postDelayed(
                    new RetryTaskRunnable(this), delayMs);
            } else {
                service.onTaskDone();
            }
        }
    }
}
