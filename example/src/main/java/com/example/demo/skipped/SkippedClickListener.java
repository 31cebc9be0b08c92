package com.example.demo.skipped;

import android.util.Log;
import android.view.View;

/** Under the package that build.gradle excludes: must come out of the transform unchanged. */
public class SkippedClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        Log.i("demo", "skipped click");
    }
}
