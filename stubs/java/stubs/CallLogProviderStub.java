package stubs;

import android.provider.CallLog;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's call log provider (content://call_log/calls): the calls with number,
 * cached name, date, type and new flag. Tests and the start install it and insert calls through
 * the ContentResolver.
 */
public class CallLogProviderStub extends TableProvider {

    public CallLogProviderStub() {
        super("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER,"
                + " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1)");
    }

    public static CallLogProviderStub install() {
        return Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
    }
}
