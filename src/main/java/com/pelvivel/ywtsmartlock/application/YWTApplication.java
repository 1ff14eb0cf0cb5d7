/*
 * Tracks whether any of the app's activities is visible and announces changes inside the process.
 * A counter rises on each activity start and falls on each stop. The move from 0 to 1 sends a
 * local broadcast with the ENTERFOREGROUND action string, and the move from 1 to 0 sends one with
 * ENTERBACKGROUND. Listeners register with LocalBroadcastManager for those resource strings.
 */
package com.pelvivel.ywtsmartlock.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.pelvivel.ywtsmartlock.R;

public class YWTApplication extends Application {

    /**
     * Number of activities started but not yet stopped; it is changed only in lifecycle callbacks,
     * which run on the main thread.
     */
    private int mCount;

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        mCount = 0;
        // Counts started activities to broadcast app foreground/background transitions
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                mCount++;
                // When one activity opens another, the new one starts before the old one stops.
                // The count briefly reaches 2 and no broadcast fires, so only the first visible
                // activity triggers the foreground broadcast.
                if(mCount==1)
                {
                    Intent intent=new Intent(getString(R.string.ENTERFOREGROUND));
                    LocalBroadcastManager.getInstance(YWTApplication.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                mCount--;
                if(mCount==0)
                {
                    Intent intent=new Intent(getString(R.string.ENTERBACKGROUND));
                    LocalBroadcastManager.getInstance(YWTApplication.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
