/*
 * Base for fragments that run background work through a JobRunner created in onCreate and read or
 * write trimmed TextView text by view id. load is called when the fragment becomes visible and
 * save when it is hidden. Both visibility changes from setMenuVisibility and the onResume/onPause
 * lifecycle trigger these hooks, so subclass overrides can run more than once per display.
 */
package com.mitarix.audiotagger;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mitarix.audiotagger.util.JobRunner;

public abstract class BaseFragment extends Fragment {

    protected JobRunner runner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity, otherwise this cast throws while the fragment
        // is being created.
        runner = new JobRunner((BaseActivity)getActivity());
    }

    protected void execute(JobRunner.Job job) {
        runner.runBackground(job);
    }

    /**
     * Returns "" when the view is not created yet, the id is not found, or any exception occurs.
     * Otherwise it returns the text with whitespace trimmed.
     */
    protected String getCtrlText(int id) {
        try {
            TextView textView = getView().findViewById(id);
            if(textView != null) {
                return textView.getText().toString().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    protected void setCtrlText(int id, String text) {
        try {
            TextView textView = getView().findViewById(id);
            if(textView != null) {
                // A null text throws here. The exception is printed and the view is left
                // unchanged.
                textView.setText(text.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Skipped until the view exists. onResume then performs the first load.
        if (this.getView() != null) {
            // called when fragment is visible
            if (menuVisible) {
                load();
            } else {
                // called when fragment is NOT visible
                save();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onPause() {
        // Runs save before super.onPause, while the views still hold the user's input.
        save();
        super.onPause();
    }

    // used to load data to the screen
    public void load() {
    }

    // used to save data from the screen
    public void save() {
    }

    public abstract boolean onItemLongClick(View view);
}
