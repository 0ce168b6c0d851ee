/*
 * Bridges CameraHttpClient's worker threads to the UI: deliver() is package-private, so only the
 * http package calls it, and each call posts one onSuccess to the main looper's queue.
 */
package com.cybevel.ipcamera.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the body of an asynchronous CameraHttpClient request. onSuccess runs on the main
 * thread, so it may touch dialogs and views. It is called only for a 2xx answer; a failed request
 * is logged by the client and the callback never hears of it.
 */
public abstract class ResponseCallback {

    /**
     * Bound to the main looper whatever thread constructs the callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(String body);

    /** Called by CameraHttpClient on its own thread; hands the body to onSuccess on the main thread. */
    void deliver(final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(body);
            }
        });
    }
}
