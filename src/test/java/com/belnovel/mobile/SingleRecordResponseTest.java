/*
 * Checks how Gson-parsed SingleRecordResponse picks one Record from the keys present. With both
 * keys present, weight wins over sleep and biometrics wins over intraday.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnovel.mobile.record.Record;
import com.google.gson.Gson;

import org.junit.Test;

public class SingleRecordResponseTest {
    private static Record parse(String json) {
        return new Gson().fromJson(json, SingleRecordResponse.class).getRecord();
    }

    @Test
    public void picksTheFirstPresentRecordInDeclaredOrder() {
        assertEquals(Record.RecordType.WEIGHT, parse("{\"sleep\":{},\"weight\":{}}").getRecordType());
        assertEquals(Record.RecordType.BIOMETRICS, parse("{\"intraday\":{},\"biometrics\":{}}").getRecordType());
        assertEquals(Record.RecordType.INTRADAY, parse("{\"intraday\":{}}").getRecordType());
        // A key that matches no known record yields null rather than an error.
        assertNull(parse("{\"other\":{}}"));
    }
}
