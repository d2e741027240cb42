package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The device identifier sent with every report: the advertising ID when the ID service can be
 * bound and tracking is not limited, else an ID stored earlier or generated once. The service is
 * bound on a background thread; without one the identifier is set at once.
 */
final class AppIdentity {

    interface DispatcherListener {
        void reportFirstRun();
    }

    private static final String AD_ID_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private static AppIdentity instance;

    private final Context context;

    private final ArrayList<DispatcherListener> listeners = new ArrayList<DispatcherListener>();

    private String identifier;

    private boolean ready;

    /**
     * The application context is kept so the singleton never holds an activity; start runs once,
     * inside the class lock.
     */
    static synchronized AppIdentity getInstance(Context context) {
        if (instance == null) {
            instance = new AppIdentity(context.getApplicationContext());
            instance.start();
        }
        return instance;
    }

    private AppIdentity(Context context) {
        this.context = context;
    }

    private void start() {
        final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // With no ID service the identifier is set on the calling thread, before getInstance
        // returns.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            Logger.log("AppIdentity | no advertising ID service", 55);
            dispatch(null);
            return;
        }
        // Binding and the binder calls block, so they run off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dispatch(readAdvertisingId(intent));
            }
        }).start();
    }

    /**
     * Returns the advertising ID, or null when it cannot be read or tracking is limited.
     */
    private String readAdvertisingId(Intent intent) {
        AdIdServiceConnection connection = new AdIdServiceConnection();
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                IBinder binder = connection.takeBinder();
                // Code 1 replies with the ID string; code 2, sent with an extra int, replies
                // nonzero when tracking is limited.
                String id = transact(binder, 1, false).readString();
                boolean limited = transact(binder, 2, true).readInt() != 0;
                return limited ? null : id;
            } finally {
                // Runs even when a transaction throws, so the service is always released.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            Logger.log("AppIdentity | advertising ID failed: " + e, 55);
            return null;
        }
    }

    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(AD_ID_DESCRIPTOR);
        if (withFlag) {
            data.writeInt(1);
        }
        binder.transact(code, data, reply, 0);
        data.recycle();
        // Rethrows an exception raised by the service; the caller's catch turns it into a null ID.
        reply.readException();
        return reply;
    }

    private void dispatch(String advertisingId) {
        String id = advertisingId;
        try {
            SharedPreferences prefs = Analytics.getPreferences();
            // Without an advertising ID the stored identifier is reused; a new UUID is made only
            // when none is stored.
            if (id == null) {
                id = prefs.getString("identifier", UUID.randomUUID().toString());
            }
            prefs.edit().putString("identifier", id).commit();
        } catch (Exception e) {
            // No SDK context yet (a report from a process where init did not run).
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
        }
        ArrayList<DispatcherListener> waiting;
        // ready is set under the same lock as the snapshot, so a later listener runs directly and
        // each listener runs once, outside the lock.
        synchronized (this) {
            identifier = id;
            ready = true;
            waiting = new ArrayList<DispatcherListener>(listeners);
            listeners.clear();
        }
        for (DispatcherListener listener : waiting) {
            listener.reportFirstRun();
        }
    }

    /**
     * Returns at once: null until the identifier is known.
     */
    synchronized String getIdentifier() {
        return identifier;
    }

    /**
     * Calls the listener once the identifier is known, at once when it already is.
     */
    void registerListener(DispatcherListener listener) {
        // Check and add share dispatch's lock, so no listener is missed between them.
        synchronized (this) {
            if (!ready) {
                listeners.add(listener);
                return;
            }
        }
        listener.reportFirstRun();
    }
}
