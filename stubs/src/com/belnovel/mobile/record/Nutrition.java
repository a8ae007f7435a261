// Plain stand-in for one of the health-data sync SDK's record types (com.belnovel.mobile.record).
package com.belnovel.mobile.record;

public class Nutrition extends Record {
    @Override
    public RecordType getRecordType() {
        return RecordType.NUTRITION;
    }
}
