/*
 * Abstract activity whose onCreate only delegates to Activity; SecondActivity extends it instead
 * of Activity.
 */
package com.example.demo;

import android.app.Activity;
import android.os.Bundle;

/** The app's own base activity. */
public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
