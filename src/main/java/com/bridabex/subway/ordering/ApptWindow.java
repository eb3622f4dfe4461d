/*
 * Works out a store's daily time windows for opening, ordering and delivery, and turns
 * minute-of-day values into 12-hour clock text. Each hour value is an int count of minutes past
 * midnight, read from StoreEntity per weekday. getOpenHours, getOrderHours and getDeliveryHours
 * copy one weekday's pair into two HoursRange holders. getWindow turns that pair into an
 * ApptWindow with Date bounds. isWithinHours tests a moment against today's range, and also
 * against yesterday's range when that one runs past midnight. Both read the weekday and clock in
 * the store's time zone through a Calendar from CalendarCache, and both change that Calendar in
 * place.
 */
package com.bridabex.subway.ordering;

import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.utility.CalendarCache;
import com.bridabex.subway.utility.Logger;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Result of getWindow. It is either closed, with zero minutes and null dates, or an open span
 * whose endMinute can pass 1439 when the window crosses midnight.
 */
final public class ApptWindow {
    public static int MIDNIGHT = 0;
    public static int MINUTES_IN_DAY = 1440;
    /**
     * 1439 is 23:59, so a range from MIDNIGHT to this value counts as a whole day in isFullDay.
     */
    public static int LAST_MINUTE_OF_DAY = MINUTES_IN_DAY - 1;
    /**
     * Set only for a 0..0 range and left false otherwise.
     */
    public boolean closed;
    public Integer startMinute;
    /**
     * Counted from midnight of the requested date, so 02:00 on the next day is stored as 1560.
     */
    public Integer endMinute;
    public Date startTime;
    public Date endTime;
    /**
     * Pads the minute to two digits, so 5 becomes "05".
     */
    static DecimalFormat minuteFormat = new DecimalFormat("00");

    /**
     * Splits the minutes into hour and minute. Hours 12..23 are PM and drop by 12, and hour 0
     * shows as 12. For example, 0 gives "12:00 AM", 750 gives "12:30 PM" and 1439 gives "11:59
     * PM". No wrap is applied, so input is expected in 0..1439.
     */
    public static String formatTime12h(int openInMinutes) {
        int openHours = openInMinutes / 60;
        int openMinutes = openInMinutes % 60;

        // determine meridian designator.
        boolean pm = openHours > 11;
        if(pm) openHours = openHours - 12;

        // 12am is midnight
        if(openHours == 0) openHours = 12;

        return String.format("%d:%s %s", openHours, minuteFormat.format(openMinutes), pm ? "PM" : "AM");
    }

    /**
     * Same conversion as formatTime12h, with a one-letter suffix and no space: 545 gives "9:05a"
     * and 1020 gives "5:00p".
     */
    public static String formatTimeCompact(int openInMinutes) {
        int openHours = openInMinutes / 60;
        int openMinutes = openInMinutes % 60;

        // determine meridian designator.
        boolean pm = openHours > 11;
        if(pm) openHours = openHours - 12;

        // 12am is midnight
        if(openHours == 0) openHours = 12;

        return String.format("%d:%s%s", openHours, minuteFormat.format(openMinutes), pm ? "p" : "a");
    }

    /**
     * Copies the store's ordering start and end minutes for a Calendar weekday into start and end,
     * and returns the English day name. For a value outside SUNDAY..SATURDAY nothing is written,
     * the holders keep what they had, and the result is an empty string.
     */
    public static String getOrderHours(
            StoreEntity location, int dayOfWeek,
            HoursRange start, HoursRange end) {
        String dayName = "";
        switch(dayOfWeek) {
            case Calendar.SUNDAY:
                start.value = location.orderStartSun;
                end.value = location.orderEndSun;
                dayName = "Sunday";
                break;
            case Calendar.MONDAY:
                start.value = location.orderStartMon;
                end.value = location.orderEndMon;
                dayName = "Monday";
                break;
            case Calendar.TUESDAY:
                start.value = location.orderStartTue;
                end.value = location.orderEndTue;
                dayName = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                start.value = location.orderStartWed;
                end.value = location.orderEndWed;
                dayName = "Wednesday";
                break;
            case Calendar.THURSDAY:
                start.value = location.orderStartThu;
                end.value = location.orderEndThu;
                dayName = "Thursday";
                break;
            case Calendar.FRIDAY:
                start.value = location.orderStartFri;
                end.value = location.orderEndFri;
                dayName = "Friday";
                break;
            case Calendar.SATURDAY:
                start.value = location.orderStartSat;
                end.value = location.orderEndSat;
                dayName = "Saturday";
                break;
        }

        return dayName;
    }

    /**
     * Same pattern as getOrderHours, using the open and close minutes that isOpen24Hours also
     * checks.
     */
    public static String getOpenHours(
            StoreEntity location,
            int dayOfWeek,
            HoursRange start,
            HoursRange end) {
        String dayName = "";
        switch(dayOfWeek) {
            case Calendar.SUNDAY:
                start.value = location.openSun;
                end.value = location.closeSun;
                dayName = "Sunday";
                break;
            case Calendar.MONDAY:
                start.value = location.openMon;
                end.value = location.closeMon;
                dayName = "Monday";
                break;
            case Calendar.TUESDAY:
                start.value = location.openTue;
                end.value = location.closeTue;
                dayName = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                start.value = location.openWed;
                end.value = location.closeWed;
                dayName = "Wednesday";
                break;
            case Calendar.THURSDAY:
                start.value = location.openThu;
                end.value = location.closeThu;
                dayName = "Thursday";
                break;
            case Calendar.FRIDAY:
                start.value = location.openFri;
                end.value = location.closeFri;
                dayName = "Friday";
                break;
            case Calendar.SATURDAY:
                start.value = location.openSat;
                end.value = location.closeSat;
                dayName = "Saturday";
                break;
        }

        return dayName;
    }

    /**
     * Same pattern, using the delivery start and end minutes.
     */
    public static String getDeliveryHours(
            StoreEntity location,
            int dayOfWeek,
            HoursRange start,
            HoursRange end) {
        String dayName = "";
        switch(dayOfWeek) {
            case Calendar.SUNDAY:
                start.value = location.deliveryStartSun;
                end.value = location.deliveryEndSun;
                dayName = "Sunday";
                break;
            case Calendar.MONDAY:
                start.value = location.deliveryStartMon;
                end.value = location.deliveryEndMon;
                dayName = "Monday";
                break;
            case Calendar.TUESDAY:
                start.value = location.deliveryStartTue;
                end.value = location.deliveryEndTue;
                dayName = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                start.value = location.deliveryStartWed;
                end.value = location.deliveryEndWed;
                dayName = "Wednesday";
                break;
            case Calendar.THURSDAY:
                start.value = location.deliveryStartThu;
                end.value = location.deliveryEndThu;
                dayName = "Thursday";
                break;
            case Calendar.FRIDAY:
                start.value = location.deliveryStartFri;
                end.value = location.deliveryEndFri;
                dayName = "Friday";
                break;
            case Calendar.SATURDAY:
                start.value = location.deliveryStartSat;
                end.value = location.deliveryEndSat;
                dayName = "Saturday";
                break;
        }

        return dayName;
    }

    /**
     * Uses the weekday that date falls on in the store's zone. A policy that matches none of the
     * three cases leaves both holders at 0, which reads as closed. For example, 660..1380 gives
     * 11:00 and 23:00 on that date.
     */
    public static ApptWindow getWindow(StoreEntity location, Date date, int policy) {
        ApptWindow window = new ApptWindow();

        // use the timezone from the store for the calculation.
        String timeZoneName = location.timeZoneName;
        // This cached Calendar is reused and changed by the setTime and set calls below. Its time
        // zone is what makes DAY_OF_WEEK and the hour fields store-local.
        Calendar instance = CalendarCache.getInstance().getCalendar(timeZoneName);

        // set calendar to supplied date
        instance.setTime(date);
        int orderDayOfWeek = instance.get(Calendar.DAY_OF_WEEK);

        int availabilityStartMin;
        int availabilityEndMin;

        HoursRange startHours = new HoursRange();
        HoursRange endHours = new HoursRange();

        // get the hours of the given policy for this location and day of week.
        switch(policy) {
            case ApptWindowPolicy.OPEN:
                getOpenHours(location, orderDayOfWeek, startHours, endHours);
                break;
            case ApptWindowPolicy.ORDER:
                getOrderHours(location, orderDayOfWeek, startHours, endHours);
                break;
            case ApptWindowPolicy.DELIVERY:
                getDeliveryHours(location, orderDayOfWeek, startHours, endHours);
                break;
        }

        // if 0..0 provided, it means the entire day is blocked out.
        if (startHours.value == 0 && endHours.value == 0) {
            // Only both values at zero close the day; 0..600 is an open window that starts at
            // midnight.
            window.closed = true;
            window.startMinute = 0;
            window.endMinute = 0;
            window.startTime = null;
            window.endTime = null;

            return window;
        } else {

            availabilityStartMin = startHours.value;

            // an end before the start means the window runs past midnight.
            availabilityEndMin = endHours.value;
            // Example: 1320 (22:00) to 120 (02:00) gives an end of 1560. Equal non-zero values
            // skip this step and give a zero-length window.
            if (availabilityEndMin < availabilityStartMin) {
                availabilityEndMin = availabilityEndMin + MINUTES_IN_DAY; // add 24hours so the end comes after the start.
                Logger.logVerbose(String.format("endMin for store adjusted to: %d",
                        availabilityEndMin));
            }

            // have actual values.
            window.startMinute = availabilityStartMin;
            window.endMinute = availabilityEndMin;

            // Only the clock fields are replaced, so the date set above stays. Seconds and
            // milliseconds are zeroed so the bounds fall on whole minutes.
            instance.set(Calendar.HOUR_OF_DAY, window.startMinute / 60);
            instance.set(Calendar.MINUTE, window.startMinute % 60);
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            // getTime returns a new Date, so the start is kept before the same calendar is reset
            // for the end.
            window.startTime = instance.getTime();

            // An endMinute of 1440 or more gives HOUR_OF_DAY of 24 or more. A lenient Calendar,
            // which is Calendar's default, rolls that into the next day, so 1560 becomes 02:00 the
            // following day.
            instance.set(Calendar.HOUR_OF_DAY, window.endMinute / 60);
            instance.set(Calendar.MINUTE, window.endMinute % 60);
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            window.endTime = instance.getTime();
        }

        return window;
    }

    /**
     * True when every weekday's open..close range is 0..1439. A true result is stored in
     * location.open24Hours and then returned without rechecking; false is recomputed on every
     * call.
     */
    public static boolean isOpen24Hours(StoreEntity location) {
        if(!location.open24Hours) {
            location.open24Hours = isFullDay(location.openSun, location.closeSun) &&
                    isFullDay(location.openMon, location.closeMon) &&
                    isFullDay(location.openTue, location.closeTue) &&
                    isFullDay(location.openWed, location.closeWed) &&
                    isFullDay(location.openThu, location.closeThu) &&
                    isFullDay(location.openFri, location.closeFri) &&
                    isFullDay(location.openSat, location.closeSat);
        }

        return location.open24Hours;
    }

    /**
     * Example: 0 and 1439 give true; 0 and 1440, or 1 and 1439, give false.
     */
    public static boolean isFullDay(int start, int end) {
        return start == MIDNIGHT && end == LAST_MINUTE_OF_DAY;
    }

    public static boolean isOpenNow(StoreEntity location, Date now) {
        return isWithinHours(location, now, ApptWindowPolicy.OPEN);
    }

    /**
     * Checks whether now is in today's range for policy, or in the after-midnight tail of
     * yesterday's range. Example: today 600..1320 and now 10:15:30 gives minute 616 and true.
     * Yesterday 1320..120 and now 01:30 gives minute 90, which is inside the tail, so the result
     * is true even if today is closed.
     */
    public static boolean isWithinHours(StoreEntity location, Date now, int policy) {
        // use the timezone from the location to make a calculation.
        Calendar instance = CalendarCache.getInstance().getCalendar(location.timeZoneName);

        // set calendar to supplied date
        instance.setTime(now);
        int orderDayOfWeek = instance.get(Calendar.DAY_OF_WEEK);

        HoursRange startHours = new HoursRange();
        HoursRange endHours = new HoursRange();

        // get the hours of the given policy for this location and day of week.
        switch(policy) {
            case ApptWindowPolicy.OPEN:
                getOpenHours(location, orderDayOfWeek, startHours, endHours);
                break;
            case ApptWindowPolicy.ORDER:
                getOrderHours(location, orderDayOfWeek, startHours, endHours);
                break;
            case ApptWindowPolicy.DELIVERY:
                getDeliveryHours(location, orderDayOfWeek, startHours, endHours);
                break;
        }

        // current minute of the day, rounded up when seconds have passed.
        int sec = instance.get(Calendar.SECOND) > 0 ? 1 : 0;
        // Example: 10:15:00 gives 615, 10:15:30 gives 616, and 23:59:30 gives 1440.
        int now1 = (instance.get(Calendar.HOUR_OF_DAY) * 60) + instance.get(Calendar.MINUTE) + sec;

        // the previous day's window may run past midnight into today.
        if (isWithinPreviousDayHours(location, orderDayOfWeek, policy, now1)) {
            return true;
        }

        // if openTime greater than endTime, add 24hours to ensure later.
        if (startHours.value > endHours.value) {
            // Example: 1320..120 becomes 1320..1560, so 23:00 (1380) passes. Minutes after
            // midnight in a wrapping range are caught only by the previous-day check above.
            endHours.value = endHours.value + MINUTES_IN_DAY;
        }

        // if 0..0 provided, it means the entire day is blocked out.
        if (startHours.value == 0 && endHours.value == 0) {
            // The wrap step cannot fire for 0..0, so an all-zero range still reads as closed here.
            return false;
        }

        // Both bounds count: for 600..1320, minutes 600 and 1320 are both within.
        return now1 >= startHours.value && now1 <= endHours.value;

    }

    /**
     * Takes the previous weekday's range, wrapping Sunday back to Saturday. It is true only when
     * that range crosses midnight (start greater than end) and minuteOfDay is at or before its
     * end. A 0..0 range never matches, because its start is not greater than its end.
     */
    private static boolean isWithinPreviousDayHours(StoreEntity location, int dayOfWeek, int policy, int minuteOfDay) {
        int prevDayOfWeek = dayOfWeek == Calendar.SUNDAY ? Calendar.SATURDAY : dayOfWeek - 1;
        HoursRange startHours = new HoursRange();
        HoursRange endHours = new HoursRange();
        switch(policy) {
            case ApptWindowPolicy.OPEN:
                getOpenHours(location, prevDayOfWeek, startHours, endHours);
                break;
            case ApptWindowPolicy.ORDER:
                getOrderHours(location, prevDayOfWeek, startHours, endHours);
                break;
            case ApptWindowPolicy.DELIVERY:
                getDeliveryHours(location, prevDayOfWeek, startHours, endHours);
                break;
        }
        return startHours.value > endHours.value && minuteOfDay <= endHours.value;
    }

    /**
     * Maps a Calendar weekday constant to its English name. Any other value gives null, unlike the
     * hours getters, which return an empty string.
     */
    public static String getDayName(int orderDayOfWeek) {
        String dayName = null;
        switch (orderDayOfWeek) {
            case Calendar.SUNDAY:
                dayName = "Sunday";
                break;
            case Calendar.MONDAY:
                dayName = "Monday";
                break;
            case Calendar.TUESDAY:
                dayName = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                dayName = "Wednesday";
                break;
            case Calendar.THURSDAY:
                dayName = "Thursday";
                break;
            case Calendar.FRIDAY:
                dayName = "Friday";
                break;
            case Calendar.SATURDAY:
                dayName = "Saturday";
                break;
        }

        return dayName;
    }
}
