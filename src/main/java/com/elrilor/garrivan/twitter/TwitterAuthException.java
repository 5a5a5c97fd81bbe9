/*
 * Checked exception thrown by TwitterClient's OAuth methods, wrapping the underlying twitter4j or
 * runtime failure.
 */
package com.elrilor.garrivan.twitter;

public class TwitterAuthException extends Exception {
    public TwitterAuthException() {
        super();
    }

    public TwitterAuthException(String msg) {
        super(msg);
    }

    public TwitterAuthException(String msg, Throwable t) {
        super(msg, t);
    }

    public TwitterAuthException(Throwable t) {
        super(t);
    }
}
