package com.example.demo;

import android.app.Application;

/** Declared in the manifest as android:name: gets AppStateInfo calls around onCreate. */
public class DemoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
