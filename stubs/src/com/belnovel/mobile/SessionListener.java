// Plain stand-in for the health-data sync SDK's session listener (com.belnovel.mobile).
package com.belnovel.mobile;

import androidx.annotation.NonNull;

import com.belnovel.mobile.record.Record;

public interface SessionListener {
    void didSubmitRecord(@NonNull Record record);

    void didFailToSubmitRecord(@NonNull Record record, @NonNull Error error);
}
