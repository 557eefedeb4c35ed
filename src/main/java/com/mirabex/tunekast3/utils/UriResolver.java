package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Singleton;

/**
 * Opens a url inside the app when one of the app's own screens handles it.
 */
@Singleton
public class UriResolver {
    /**
     * True when the app itself handles the url; then the screen is started.
     */
    public boolean resloverUrl(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(activity.getPackageName());
        if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
