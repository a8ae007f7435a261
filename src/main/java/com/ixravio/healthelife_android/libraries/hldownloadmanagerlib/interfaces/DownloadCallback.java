/*
 * Receives a finished download's file path, or null if it failed.
 */
package com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.interfaces;

public interface DownloadCallback {
    void downloadFinished(String filePath);
}
