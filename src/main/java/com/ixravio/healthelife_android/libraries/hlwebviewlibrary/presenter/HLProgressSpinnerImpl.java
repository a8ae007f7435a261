/*
 * Adds an indeterminate ProgressBar to the activity's content frame and removes it again. The
 * spinner field is the only state, so show and dismiss work as a pair.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner shown over the whole screen; dismiss() does nothing when none is showing.
 */
public class HLProgressSpinnerImpl {
    private final Activity activity;
    private ProgressBar spinner;

    public HLProgressSpinnerImpl(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // A second show while one spinner is up returns here, so a single dismiss always clears
        // the screen.
        if (spinner != null) return;
        spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        // Clickable, so touches on the spinner's own area are consumed and don't reach the views
        // beneath it.
        spinner.setClickable(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void dismiss() {
        if (spinner == null) return;
        ((ViewGroup) spinner.getParent()).removeView(spinner);
        // Cleared so that a later show builds a fresh spinner.
        spinner = null;
    }
}
