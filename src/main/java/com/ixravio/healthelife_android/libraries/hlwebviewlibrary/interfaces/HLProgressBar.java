/*
 * Lets callers hide a loading spinner and ask whether it shows.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

public interface HLProgressBar {
    void hideProgressBarSpinner();

    boolean isProgressBarSpinnerVisible();
}
