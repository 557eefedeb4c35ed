/*
 * Plain stand-in for the outside ad network that AdManager's places ask for ads. No ad service is
 * here: it answers "no ad" unless a test's own call to setFill(true) makes it fill. A filled
 * interstitial shows as a plain placeholder with a Close button; a filled banner is a plain
 * placeholder view. Answers come on the main thread, as the network's callbacks would.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdNetwork {
    public interface Callback {
        void onFilled(View banner);

        void onNotFilled();
    }

    public interface ShowCallback {
        void onShown();

        void onShowFailed();

        void onClosed();
    }

    private static boolean fill;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void setFill(boolean filled) {
        fill = filled;
    }

    /**
     * Asks for an ad; a banner request (banner true) is filled with the banner's view.
     */
    public static void request(final Context context, final boolean banner, final Callback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onFilled(banner ? placeholder(context, "Ad") : null);
                } else {
                    callback.onNotFilled();
                }
            }
        });
    }

    public static void showInterstitial(Activity activity, final ShowCallback callback) {
        if (activity.isFinishing()) {
            callback.onShowFailed();
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        layout.addView(placeholder(activity, "Ad"));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                callback.onShown();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onClosed();
            }
        });
        dialog.show();
    }

    private static TextView placeholder(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
        view.setMinHeight(100);
        return view;
    }
}
