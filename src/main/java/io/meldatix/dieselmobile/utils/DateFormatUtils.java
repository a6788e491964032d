/*
 * Turns RFC 3339 timestamp strings into epoch seconds or into short, user-facing labels.
 * getTimestamp and dateFromRFC3339 each try the same three patterns in turn, first with an XXX
 * offset, then with a literal 'Z', then with a Z zone letter, and fall through to the next pattern
 * on any exception. dateFromRFC3339 passes the parsed Date to formattedDate, which compares local
 * calendar days to choose a "today", "yesterday" or full-date label from string resources.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.util.Log;

import io.meldatix.dieselmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils {

    /**
     * Patterns are tried in the order 1, 3, 2; only the literal-'Z' pattern carries no offset in
     * the text, so for it the formatter's time zone decides the instant.
     */
    private static final String RFC3339_1 = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String RFC3339_2 = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    private static final String RFC3339_3 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_FORMAT = "d MMM yyyy";

    public static long getTimestamp(String dateStr) {
        // Zero is returned when no pattern parses, including for a null input, whose
        // NullPointerException is caught like a parse failure.
        long time = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(RFC3339_1, Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
            // Milliseconds become whole seconds by truncating division, so 1,500 ms gives 1.
            time = simpleDateFormat.parse(dateStr).getTime() / 1000;
        } catch (Exception e1) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(RFC3339_3, Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
                time = simpleDateFormat.parse(dateStr).getTime() / 1000;
            } catch (Exception e2) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(RFC3339_2, Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
                    time = simpleDateFormat.parse(dateStr).getTime() / 1000;
                } catch (Exception e3) {
                    Log.d("DateFormatUtils", "can not parse date " + dateStr);
                }
            }
        }
        return time;
    }

    public static String dateFromRFC3339(Context context, String dateString) {
        Date date;
        // If every pattern fails, the original string is returned unchanged as the label.
        String formattedDate = dateString;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(RFC3339_1, Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
            date = simpleDateFormat.parse(dateString);

            // An exception thrown while formatting is caught too, so it sends the input on to the
            // next pattern, just like a parse error.
            formattedDate = formattedDate(context, date);
        } catch (Exception e1) {

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(RFC3339_3, Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
                date = simpleDateFormat.parse(dateString);

                formattedDate = formattedDate(context, date);
            } catch (Exception e2) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(RFC3339_2, Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
                    date = simpleDateFormat.parse(dateString);

                    formattedDate = formattedDate(context, date);
                } catch (Exception e3) {
                    Log.d("DateFormatUtils", "can not parse date " + dateString);
                }
            }
        }


        return formattedDate;
    }

    public static String formattedDate(Context context, Date date) {

        // Epoch zero gives an empty label.
        if (date.getTime() == 0) {
            return "";
        }

        String formattedDate;
        long now = new Date().getTime();
        // Adding the local zone offset and then dividing by 86,400,000 ms gives a local day index;
        // for example, a shifted "now" of 172,800,000 gives day 2, a message at 90,000,000 gives
        // day 1, and the difference of 1 selects "yesterday".
        long currentDate = (now + TimeZone.getDefault().getOffset(now)) / (24 * 60 * 60 * 1000);
        long messageDate = (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / (24 * 60 * 60 * 1000);

        if (currentDate - messageDate == 0) {
            formattedDate = context.getString(R.string.today, new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(date));
        } else if (currentDate - messageDate == 1) {
            formattedDate = context.getString(R.string.yesterday, new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(date));
        } else {
            // Older messages, and also future ones whose day difference is negative, get the full
            // "d MMM yyyy" form.
            formattedDate = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(date);
        }

        return formattedDate;
    }

}
