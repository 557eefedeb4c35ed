package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;

/**
 * Receives the car media status and tells AutoHelper whether the car's media is connected.
 */
public class AndroidAutoConnectedReceiver extends BroadcastReceiver {
    static final String STATUS_EXTRA = "media_connection_status";
    static final String CONNECTED = "media_connected";

    @Override
    public void onReceive(Context context, Intent intent) {
        AutoHelper.carMediaConnected = CONNECTED.equals(intent.getStringExtra(STATUS_EXTRA));
        LogFactory.get().i(AndroidAutoConnectedReceiver.class, "car media connected: " + AutoHelper.carMediaConnected);
    }
}
