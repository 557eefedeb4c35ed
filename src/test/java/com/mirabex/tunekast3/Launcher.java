/*
 * A test with no assertions, used as a runner that reports through standard output. It prints the
 * application class, optionally starts one activity described by system properties, runs the main
 * looper for a while and dumps the resulting view tree, one line per view.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric: -Dactivity=class -Dextras=k=v,... -Dseconds=N.
 * Robolectric creates the Application from the manifest; the activity, when given, is started with
 * the extras, the app's time runs on, and its screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        System.out.println("Started " + Application.getInstance().getClass().getName());
        // Without -Dactivity the run ends after showing that the application started.
        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        // Each comma-separated pair is split at its first '=', so a=b=c gives key a and value b=c;
        // entries without '=' are skipped, and every value is put as a String.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // setup drives the activity through create, start and resume so it is on screen before
        // time runs.
        Activity started = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent)
            .setup().get();
        // Runs queued main-looper work for the given number of seconds (1 by default), so delayed
        // posts and timers within that span fire before printing.
        ShadowLooper.idleMainLooper(Long.getLong("seconds", 1), java.util.concurrent.TimeUnit.SECONDS);
        print(started.getWindow().getDecorView(), "");
        System.out.println("finishing: " + started.isFinishing());
    }

    private static void print(View view, String indent) {
        // Views with an id of 0 or below print no id; others show their resource entry name.
        String id = view.getId() <= 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A visible view adds nothing; otherwise gone or invisible is appended.
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + visibility);
        // Children follow their parent, indented two more spaces per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
