/*
 * A lazily created singleton Handler bound to the main looper, which lets code on any thread post
 * work to the UI thread.
 */
package com.pelvivel.ywtsmartlock.until;

import android.os.Handler;
import android.os.Looper;

/***
 * Description: 主线程Handler
 *
 */
public class HYMainHandler extends Handler {
    private volatile static HYMainHandler instance;

    public static HYMainHandler getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads.
        if (instance == null) {
            synchronized (HYMainHandler.class) {
                if (instance == null) {
                    instance = new HYMainHandler();
                }
            }
        }
        return instance;
    }

    private HYMainHandler() {
        super(Looper.getMainLooper());
    }
}
