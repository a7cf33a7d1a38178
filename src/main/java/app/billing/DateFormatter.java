/*
 * Converts a UTC timestamp in yyyy-MM-dd'T'HH:mm:ss'Z' form into the given pattern, rendered in
 * time zone tz, with US locale for parsing and formatting.
 */
package app.billing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {
    public static String reformatDate(String timestamp, String pattern, TimeZone tz) {
        try {
            SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = inFmt.parse(timestamp);
            if (parsed == null) return "";
            SimpleDateFormat outFmt = new SimpleDateFormat(pattern, Locale.US);
            outFmt.setTimeZone(tz);
            return outFmt.format(parsed);
        } catch (Exception e) {
            return "";
        }
    }
}
