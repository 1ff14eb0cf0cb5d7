/*
 * Turns the close-system-dialogs broadcast into listener calls: the reason extra "homekey" becomes
 * onHomePressed and "recentapps" becomes onHomeLongPressed. Calls must go
 * setOnHomePressedListener, then startWatch, then stopWatch, because the setter is what creates
 * the receiver and starting before it registers nothing.
 */
package com.pelvivel.ywtsmartlock.until;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home and recent-apps keys through the system's close-system-dialogs broadcast.
 */
public class HYHomeWatcher {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;
    private BroadcastReceiver mReceiver;

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    public HYHomeWatcher(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new receiver and drops the old reference, so replace the listener only
     * while not watching; stopWatch unregisters just the current receiver.
     */
    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts with no reason, or arriving while the listener is null, are ignored;
                // other reasons match neither branch.
                if (reason == null || mListener == null) {
                    return;
                }
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    mListener.onHomePressed();
                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                    mListener.onHomeLongPressed();
                }
            }
        };
    }

    public void startWatch() {
        if (mReceiver != null) {
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so call this only after a matching startWatch.
     */
    public void stopWatch() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }
}
