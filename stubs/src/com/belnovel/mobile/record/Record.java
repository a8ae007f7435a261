// Plain stand-in for the health-data sync SDK's record types (com.belnovel.mobile.record).
package com.belnovel.mobile.record;

public abstract class Record {
    public enum RecordType { BIOMETRICS, DIABETES, FITNESS, INTRADAY, NUTRITION, ROUTINE, SLEEP, WEIGHT }

    public abstract RecordType getRecordType();
}
