/*
 * Minimal activity whose lifecycle overrides call the superclass first; onResume also counts each
 * resume in a private field.
 */
package com.example.hello;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private int resumes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumes++;
    }
}
