package com.mirabex.tunekast3.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;

/**
 * After the media notification is dismissed the app's running state is cleared, as on a crash.
 */
public class AfterNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MirabexAppUtils.setRunningInstance(context, false);
        MainActivity.mainActivityRunning = false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(R.layout.main_screen);
        }
    }
}
