/*
 * Binds to the tester app's service when one answers ACTION and reads two flags from it.
 * setAppContext must run first, since start() queries the package manager through appContext.
 * Binding is asynchronous: the ServiceConnection sets service once connected, and until then, or
 * after a disconnect or stop(), connected() is false and both flag getters return false.
 */
package com.axhive.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.axhive.logging.LogFactory;

import java.util.List;

/**
 * Binds to the service of the separate tester app, when it is installed, and asks it whether
 * debugging and stream saving are on. The service answers one transaction with a Bundle holding
 * the booleans "debug" and "saveStream".
 */
public class TesterServiceAccessor {
    public static final String ACTION = "com.axhive.tester.TESTER_SERVICE";
    public static final String DEBUG = "debug";
    public static final String SAVE_STREAM = "saveStream";

    /**
     * Process-wide instance; its binding state is shared by every caller.
     */
    private static final TesterServiceAccessor instance = new TesterServiceAccessor();

    private Context appContext;
    private boolean bound;
    /**
     * Written by the connection callbacks and read by flags() from any thread.
     */
    private volatile IBinder service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            LogFactory.get().i(TesterServiceAccessor.class, "tester service connected: " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static TesterServiceAccessor get() {
        return instance;
    }

    public void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Binds to the tester service when the tester app is installed.
     */
    public synchronized void start() {
        Intent intent = new Intent(ACTION);
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
        // No tester app installed: bound stays false, so checkAndStartService() queries again on
        // its next call.
        if (services.isEmpty()) {
            return;
        }
        // When several services match, the first becomes the explicit target.
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        // bound records whether bindService accepted the request, not whether the service has
        // connected yet.
        bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void checkAndStartService() {
        if (!bound) {
            start();
        }
    }

    public synchronized void stop() {
        if (bound) {
            appContext.unbindService(connection);
            bound = false;
        }
        // Cleared even when not bound, so flags() stops transacting at once instead of waiting for
        // onServiceDisconnected.
        service = null;
    }

    public boolean connected() {
        return service != null;
    }

    public boolean isDebugEnabled() {
        return flags().getBoolean(DEBUG);
    }

    public boolean isSaveStreamEnabled() {
        return flags().getBoolean(SAVE_STREAM);
    }

    private Bundle flags() {
        // Read once into a local so a disconnect between the null check and transact cannot null
        // it mid-call.
        IBinder binder = service;
        if (binder == null) {
            return Bundle.EMPTY;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // An empty request on the first transaction code; the reply is rewound and read back
            // as a Bundle.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.setDataPosition(0);
            Bundle bundle = reply.readBundle(getClass().getClassLoader());
            return bundle == null ? Bundle.EMPTY : bundle;
        } catch (Exception e) {
            LogFactory.get().e(TesterServiceAccessor.class, "tester service failed", e);
            return Bundle.EMPTY;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
