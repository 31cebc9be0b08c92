package android.app;

import android.os.Bundle;

/** Compile-time stand-in for the Android SDK class; never packed into a jar. */
public class Activity {
    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onResume() {
    }
}
