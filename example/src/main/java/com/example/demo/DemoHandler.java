/*
 * Handler bound to the main looper. On a PING message it starts a new thread for the network
 * fetch, so the blocking call stays off the main thread.
 */
package com.example.demo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A Handler subclass: handleMessage gets AsynchronousInstrumentation calls. */
public class DemoHandler extends Handler {
    static final int PING = 1;

    public DemoHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PING) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The status code is discarded; only the call is made.
                    NetworkClient.fetchStatus("https://example.com/");
                }
            }).start();
        }
    }
}
