/*
 * Builds a vertical layout in code with two buttons and a WebView, then loads a page. The activity
 * itself handles clicks on the first button and opens SecondActivity, while the second button gets
 * the listener from the skipped package. Each resume posts a PING to the handler, which runs the
 * network fetch on a new thread.
 */
package com.example.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.demo.skipped.SkippedClickListener;

/** An activity that is its own click listener: lifecycle and onClick hooks. */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Created once with the activity, so every resume posts to the same main-looper handler.
     */
    private final DemoHandler handler = new DemoHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(this);
        root.addView(next);

        Button other = new Button(this);
        other.setText("Other");
        other.setOnClickListener(new SkippedClickListener());
        root.addView(other);

        WebView web = new WebView(this);
        web.setWebViewClient(new DemoWebViewClient());
        web.setWebChromeClient(new DemoWebChromeClient());
        root.addView(web);
        web.loadUrl("https://example.com/");

        // Runs after every child has been added to root, so the finished tree is installed in one
        // call.
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.sendEmptyMessage(DemoHandler.PING);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, SecondActivity.class));
    }
}
