/*
 * One shared instance gives today's date as yyyy-MM-dd in the default time zone; Locale.US keeps
 * the digits ASCII under any device locale.
 */
package com.pelvivik.android.pelvivik.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    private static final DateHelper instance = new DateHelper();

    public static DateHelper getInstance() {
        return instance;
    }

    /** Today's date, for example 2026-12-16. */
    public String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
