/*
 * Subclasses supply onGranted. Callers start with request and must pass the activity's permission
 * callback to onResult.
 */
package com.ixravio.healthelife_android.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * One runtime permission request: asks for the permissions not yet granted and, from the result with its
 * request code, calls onGranted or onNotGranted.
 */
public abstract class PermissionsRequestUtil {
    private final String[] permissions;
    private final int requestCode;

    public PermissionsRequestUtil(String[] permissions, int requestCode) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    protected abstract void onGranted();

    protected void onNotGranted() {}

    public void request(Activity activity) {
        for (String permission : permissions) {
            // One missing permission is enough to ask for the whole array; if none is missing,
            // onGranted runs at once without a dialog.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        onGranted();
    }

    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != this.requestCode) return;
        // An empty result, as from an interrupted request, counts as not granted; with {GRANTED,
        // DENIED} the loop ends false and onNotGranted runs.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onGranted();
        } else {
            onNotGranted();
        }
    }
}
