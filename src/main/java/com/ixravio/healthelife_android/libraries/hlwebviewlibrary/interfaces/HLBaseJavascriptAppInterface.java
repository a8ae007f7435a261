package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

/**
 * What the portal page may ask of the screen through the "Android" JavaScript bridge.
 */
public interface HLBaseJavascriptAppInterface {
    void displayToast(String messageToDisplay);

    void requestAmwellPermissions();
}
