/*
 * Fragment that builds its view in code. onCreateView returns a TextView created with the host
 * activity as its context, and onResume only calls the superclass.
 */
package com.example.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A framework fragment: onCreateView and lifecycle hooks. */
public class DemoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText("Fragment");
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
