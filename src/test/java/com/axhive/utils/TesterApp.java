/*
 * Registers a fake service with Robolectric's package manager and wires up binding to it, so code
 * that looks up TesterServiceAccessor.ACTION finds and binds it.
 */
package com.axhive.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the separate tester app in tests: installs its service, which answers with the
 * one flag given set.
 */
public final class TesterApp {
    private TesterApp() {
    }

    public static void install(final String flag) {
        ComponentName tester = new ComponentName("com.axhive.tester", "com.axhive.tester.TesterService");
        // addServiceIfNotPresent keeps repeated installs within one test from registering the
        // component twice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(tester);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForService(tester, new IntentFilter(TesterServiceAccessor.ACTION));
        // A bindService for an intent with this action and component is connected to the Binder
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(TesterServiceAccessor.ACTION).setComponent(tester), tester, new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    // Every transaction code gets the same reply, a Bundle with the one flag set
                    // to true; the request data is ignored.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(flag, true);
                    reply.writeBundle(bundle);
                    return true;
                }
            });
    }
}
