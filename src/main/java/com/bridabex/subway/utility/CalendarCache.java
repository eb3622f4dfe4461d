/*
 * Lazily creates one GregorianCalendar per time-zone ID and returns that same mutable instance on
 * every later call, so a change made by one caller is seen by all.
 */
package com.bridabex.subway.utility;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public final class CalendarCache
{
    private HashMap<String, Calendar> calendars = new HashMap();

    private static CalendarCache instance = null;
    private CalendarCache()
    {
    }

    public static CalendarCache getInstance()
    {
        if (instance == null) instance = new CalendarCache();
        return instance;
    }

    public final Calendar getCalendar(String tzinfo)
    {
        // Null maps to the key "_cal_LOCAL" and a calendar left in the default zone; "UTC" maps to
        // "_cal_UTC".
        String calkey = String.format("_cal_%s", tzinfo == null ? "LOCAL" : tzinfo);
        Calendar cal = this.calendars.get(calkey);
        if(cal == null)
        {
            cal = new GregorianCalendar();
            if(tzinfo != null)
            {
                // Unknown IDs get GMT.
                cal.setTimeZone(TimeZone.getTimeZone(tzinfo));
            }
            Logger.logVerbose(String.format("object created/added for key: %s", calkey));
            this.calendars.put(calkey, cal);
        }
        else
        {
            Logger.logVerbose(String.format("object found for key: %s", calkey));
        }
        return cal;
    }
}
