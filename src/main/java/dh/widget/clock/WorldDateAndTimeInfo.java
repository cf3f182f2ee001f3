package dh.widget.clock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a single SimpleDateFormat whose pattern and zone are overwritten by each call. Use one
 * thread at a time, and set the time and zone before reading values.
 */
class WorldDateAndTimeInfo
{
    /**
     * Marker zone value meaning the device's own zone, matched case-insensitively in setTimeZone.
     */
    static final String MY_TIME = "Time";
    //
    private Date mDateToday;
    private SimpleDateFormat mSDFormat;
    private String mYourTime;
    private boolean mIs12HourFormat;

    /**
     * Use this to instantiate a WorldDateAndTimeInfo.
     */
    WorldDateAndTimeInfo()
    {
        // The captured instant stays fixed until setCurrentTime is called, so repeated getters
        // give consistent values.
        mDateToday = new Date();
        // Locale.US keeps month names, weekday names and AM/PM in English whatever the device
        // language.
        mSDFormat = new SimpleDateFormat("y", Locale.US);
        mYourTime = MY_TIME;
        mIs12HourFormat = true;
    }

    /**
     * This method sets the current time.
     */
    void setCurrentTime()
    {
        mDateToday = new Date();
    }

    /**
     * This method sets the time zone, for this object.
     * @param timeZoneId the timeZoneId.
     */
    void setTimeZone(String timeZoneId)
    {
        // A null ID throws here. Unknown IDs make TimeZone.getTimeZone fall back to GMT, with no
        // error.
        if(timeZoneId.equalsIgnoreCase(MY_TIME))
            mSDFormat.setTimeZone(TimeZone.getDefault());
        else
            mSDFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
    }

    /**
     * This method sets the time format, for this object.
     * @param is12HourFormat the is12HourFormat.
     */
    void setIs12HourFormat(boolean is12HourFormat)
    {
        mIs12HourFormat = is12HourFormat;
    }

    /**
     * This method returns the time zone, for this object.
     * @return returns the time zone, for this object.
     */
    String getTimeZone()
    {
        // Returns the resolved ID: the "Time" marker yields the device zone ID, and an
        // unrecognised ID yields "GMT".
        return mSDFormat.getTimeZone().getID();
    }

    /**
     * This method returns the short time zone, for this object.
     * @return returns the short time zone, for this object.
     */
    String getShortTimeZone()
    {
        String shortTimeZoneString;

        // Compared by ID, so an explicitly chosen zone equal to the device zone is also shown as
        // "Time".
        if(mSDFormat.getTimeZone().getID().equals(TimeZone.getDefault().getID()))
            shortTimeZoneString = mYourTime;
        else
        {
            // Strip everything up to and including the first "/" of the time zone ID,
            // e.g. "Pacific/Auckland" becomes "Auckland". IDs without "/" are kept as they are.
            //
            String shortTimeZoneId = mSDFormat.getTimeZone().getID();
            // Only the first "/" is cut: "America/Argentina/Buenos_Aires" becomes
            // "Argentina/Buenos_Aires".
            int breakPt = shortTimeZoneId.indexOf("/");
            if (breakPt == -1)
                shortTimeZoneString = shortTimeZoneId;
            else
                shortTimeZoneString = shortTimeZoneId.substring(breakPt + 1);
        }
        return shortTimeZoneString;
    }

    /**
     * This method returns the simple short time zone, for this object.
     * @return returns the simple short time zone, for this object.
     */
    String getShortTimeZone_Simple()
    {
        // "_" has no special regex meaning, so "New_York" becomes "New York".
        return getShortTimeZone().replaceAll("_", " ");
    }

    /**
     * This method returns the device's default time zone.
     * @return returns the ID of the device's default time zone.
     */
    String getDefaultTimeZone()
    {
        return TimeZone.getDefault().getID();
    }

    /**
     * This method returns the Year: e.g. 2018
     * @return returns the Year, string formatted.
     */
    String getYear()
    {
        // Every getter applies its own pattern first, because the pattern persists from the
        // previous call.
        mSDFormat.applyPattern("y");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the Month: e.g. February
     * @return returns the Month, long desc. string formatted.
     */
    String getMonth()
    {
        mSDFormat.applyPattern("MMMM");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the Month: e.g. Feb
     * @return returns the Month, short desc. string formatted.
     */
    String getMonthShort()
    {
        mSDFormat.applyPattern("MMM");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the Month: e.g. 02 (Feb = 02)
     * @return returns the Month, number string formatted.
     */
    String getMonthNumber()
    {
        mSDFormat.applyPattern("MM");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the day for any month: e.g. 23
     * @return returns the day for any month, number string formatted.
     */
    String getDayInMonth()
    {
        mSDFormat.applyPattern("dd");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the day name for week: e.g. Friday
     * @return returns the day name for week, long desc. string formatted.
     */
    String getDayOfWeek()
    {
        mSDFormat.applyPattern("EEEE");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the day name for week: e.g. Fri
     * @return returns the day name for week, short desc. string formatted.
     */
    String getDayOfWeekShort()
    {
        mSDFormat.applyPattern("EEE");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns am/pm: e.g. "AM" or "PM"
     * @return returns the am/pm string.
     */
    String getAmPm()
    {
        // In 24-hour mode this returns an empty string rather than a marker.
        if(mIs12HourFormat == true)
        {
            mSDFormat.applyPattern("a");
            return mSDFormat.format(mDateToday);
        }
        else
        {
            return "";
        }
    }

    /**
     * This method returns the Hour and Minute. This method is 12 or 24 hour format sensitive.
     * @return returns the Hour and Minute, string formatted.
     *
     */
    String getHourAndMinute()
    {
        if(mIs12HourFormat == true)
            return get12HourAndMinute();
        else
            return get24HourAndMinute();
    }

    /**
     * This method returns the Hour and Minute.
     * @return returns the Hour and Minute, string formatted.
     *
     */
    String get12HourAndMinute()
    {
        // "hh" runs 01 to 12, so 13:05 formats as "01:05"; pair it with getAmPm to tell morning
        // from afternoon.
        mSDFormat.applyPattern("hh:mm");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the Hour and Minute.
     * @return returns the Hour and Minute, string formatted.
     *
     */
    String get24HourAndMinute()
    {
        // "HH" runs 00 to 23, e.g. 00:30 just after midnight.
        mSDFormat.applyPattern("HH:mm");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the Hour: e.g. 08
     * @return returns the Hour, string formatted.
     */
    String getHourIn12()
    {
        mSDFormat.applyPattern("hh");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the Hour: e.g. 13
     * @return returns the Hour, string formatted.
     */
    String getHourIn24()
    {
        mSDFormat.applyPattern("HH");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the minute for any hour with the day: e.g. 58
     * @return returns the minute for any hour with the day, string formatted.
     */
    String getMinuteInHour()
    {
        mSDFormat.applyPattern("mm");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the seconds for any minute: e.g. 40
     * @return returns the seconds for any minute,  string formatted.
     */
    String getSecondsInMinute()
    {
        mSDFormat.applyPattern("ss");
        return mSDFormat.format(mDateToday);
    }

    /**
     * This method returns the 12hr format boolean value.
     * @return returns the 12hr format boolean value.
     */
    boolean is12HourFormat()
    {
        return mIs12HourFormat;
    }
}
