/*
 * Runs a delayed retry by copying a RetryTask's state into a fresh task, since an AsyncTask
 * instance runs only once.
 */
package com.elrilor.garrivanSdk;

class RetryTaskRunnable implements Runnable {
    final RetryTask task;

    RetryTaskRunnable(RetryTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RetryTask retryTask = new RetryTask(
            task.service, task.attempts, task.maxAttempts, task.delayMs,
            task.payload);
        retryTask.execute();
    }
}
