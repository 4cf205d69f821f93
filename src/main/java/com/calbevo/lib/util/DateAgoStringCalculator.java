/*
 * Formats how long ago a timestamp was as compact text such as "45s", "12m" or "3h", and falls
 * back to a formatted calendar date once the gap reaches a day. Each instance keeps its last
 * interval, unit and text, so a repeat call with the same count and unit can return the stored
 * string. The static getInterval formats a plain duration in short or long units, and
 * getLocalTimeInMilisecondFromGMT shifts a timestamp by the default zone's raw offset. The text
 * buffer, clock reader and date formatters are static and shared, so both formatting methods work
 * while holding the lock on dateDescription.
 */
package com.calbevo.lib.util;

import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateAgoStringCalculator {
    public static final String TAG = DateAgoStringCalculator.class.getSimpleName(); 
    public static final String DATEPATTERN_STREAM = "MMM d";
    public static final String DATEPATTEN_DEFAULT = "EEE MMM d";
    /**
     * A minute is 60,000 milliseconds and a week is 604,800,000.
     */
    private static final long MILLIS_PER_MINUTE = 60*1000; // milliseconds
    private static final long MILLIS_PER_HOUR = 60*MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24*MILLIS_PER_HOUR;
    private static final long MILLIS_PER_WEEK = 7*MILLIS_PER_DAY; 
    
    private static final SimpleDateFormat dateFormatterStream = new SimpleDateFormat(DATEPATTERN_STREAM);
    private static final SimpleDateFormat dateFormatterDefault = new SimpleDateFormat(DATEPATTEN_DEFAULT);
    private static final SimpleDateFormat localtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    
    /**
     * Shared clock reader, only set and read inside the dateDescription lock.
     */
    private static final Time nowTimeInstance = new Time();
    
    /**
     * The seconds, minutes, hours and month suffixes double as cache unit tags compared by
     * reference, which matches because lastDateAgoUnit is only ever assigned these same objects.
     */
    private static String SECONDS_SUFFIX = "s";
    private static String MINUTES_SUFFIX = "m";
    private static String HOUR_SUFFIX    = "h";
    private static String DAYS_SUFFIX    = "d";
    private static String WEEKS_SUFFIX   = "w";
    private static String MONTH_SUFFIX   = "mths";
    /**
     * Returned as is, without the prefix, when the timestamp lies in the future.
     */
    private static String ERROR_NEGATIVE_DISLPAY = "1s";
    
    // suffixes as appending to dateDescription
    private static String SECONDS_LONG_SUFFIX = "seconds";
    private static String MINUTES_LONG_SUFFIX = "minutes";
    private static String HOUR_LONG_SUFFIX    = "hours";
    private static String DAYS_LONG_SUFFIX    = "days";
    private static String WEEKS_LONG_SUFFIX   = "weeks";
    private static String MONTH_LONG_SUFFIX   = "months";
    
    /**
     * One buffer shared by all instances and by getInterval; it is also the lock object.
     */
    private static final StringBuffer dateDescription = new StringBuffer();
    
    /**
     * -1 never equals a computed interval, which is zero or more, so it forces a rebuild.
     */
    int lastDateAgoInterval = -1;
    String lastDateAgoDescription = "";
    String lastDateAgoUnit = "";
    /**
     * Prepended only to second, minute and hour strings; may be null.
     */
    String prefix;
    private SimpleDateFormat formatter;
    
    public DateAgoStringCalculator(String pattern, String prefix) {
        // Only this exact pattern selects the stream formatter; any other string gets the default
        // one.
        if (DATEPATTERN_STREAM.equals(pattern)) {
            formatter = dateFormatterStream;
        } else {
            formatter = dateFormatterDefault;
        }
        this.prefix = prefix;
    }

    public DateAgoStringCalculator() {
        this(DATEPATTEN_DEFAULT);
    }

    public DateAgoStringCalculator(String pattern) {
        this(pattern, null);
    }
    
    public String getDateAgoDescription(long timestamp) {
        return getDateAgoDescription(timestamp, false);
    }
    
    /**
     * Get human readable date string
     * 
     * @param timestamp milliseconds as the datetime event happened in GMT
     * @param reUseCache when set to true, skip cache purge if lastDateAgoInterval has no change
     * @return the date description
     */

    public String getDateAgoDescription(long timestamp, boolean reUseCache) {
        String retVal = "";
        synchronized (dateDescription) {
            // Clearing the marker means the cache cannot match, so the text is always rebuilt.
            if (!reUseCache) {
                lastDateAgoInterval = -1;
            }
            dateDescription.setLength(0);
            
            if (prefix != null) {
                dateDescription.append(prefix);
            }
            
            nowTimeInstance.setToNow();
            long nowTime = nowTimeInstance.toMillis(false);
            long postTime = timestamp;
            
            long postToNowInterval = nowTime - postTime;

            // post time in the future
            if (postToNowInterval < 0) {
                return ERROR_NEGATIVE_DISLPAY;
            }
            
            // Under a minute the count is truncated seconds: 59,999 ms gives 59s.
            if (postToNowInterval < MILLIS_PER_MINUTE) {
                int currentInterval = (int)(postToNowInterval/1000);
                if ((currentInterval == lastDateAgoInterval) && (lastDateAgoUnit == SECONDS_SUFFIX)) {
                    return lastDateAgoDescription;
                } else {
                    lastDateAgoInterval = currentInterval;
                    lastDateAgoUnit = SECONDS_SUFFIX;

                    dateDescription.append(currentInterval);
                    dateDescription.append(SECONDS_SUFFIX);
                }
            } else if (postToNowInterval < MILLIS_PER_HOUR) {
                // Both ends are truncated to whole minutes before subtracting, so minute
                // boundaries are counted: posted at 10:00:59 and read at 10:02:00 is 61 seconds
                // raw but gives 2m.
                postTime -= postTime%MILLIS_PER_MINUTE;
                nowTime -= nowTime%MILLIS_PER_MINUTE;
                int currentInterval = (int)((nowTime - postTime)/MILLIS_PER_MINUTE);
                if ((currentInterval == lastDateAgoInterval) && (lastDateAgoUnit == MINUTES_SUFFIX)) {
                    return lastDateAgoDescription;
                } else {
                    lastDateAgoInterval = currentInterval;
                    lastDateAgoUnit = MINUTES_SUFFIX;

                    dateDescription.append(currentInterval);
                    dateDescription.append(MINUTES_SUFFIX);
                }
            } else if (postToNowInterval < MILLIS_PER_DAY) {
                // Same truncation on epoch hour boundaries, so 1 h 50 min apart reads 1h or 2h
                // depending on where the boundaries fall.
                postTime -= postTime%MILLIS_PER_HOUR;
                nowTime -= nowTime%MILLIS_PER_HOUR;
                int currentInterval = (int)((nowTime - postTime)/MILLIS_PER_HOUR);
                if ((currentInterval == lastDateAgoInterval) && (lastDateAgoUnit == HOUR_SUFFIX)) {
                    return lastDateAgoDescription;
                } else {
                    lastDateAgoInterval = currentInterval;
                    lastDateAgoUnit = HOUR_SUFFIX;

                    dateDescription.append(currentInterval);
                    dateDescription.append(HOUR_SUFFIX);
                }
            } else if (postToNowInterval < MILLIS_PER_WEEK) {
                // From a day up, the count only feeds the cache check; the returned text is the
                // original timestamp in the chosen pattern, without the prefix.
                postTime -= postTime%MILLIS_PER_DAY;
                nowTime -= nowTime%MILLIS_PER_DAY;
                int currentInterval = (int)((nowTime - postTime)/MILLIS_PER_DAY);
                if ((currentInterval == lastDateAgoInterval) && (lastDateAgoUnit == DAYS_SUFFIX)) {
                    return lastDateAgoDescription;
                } else {
                    lastDateAgoInterval = currentInterval;
                    lastDateAgoUnit = DAYS_SUFFIX;
                    
                    // Formatting stays inside the lock because the formatter is a static object
                    // shared by every instance.
                    lastDateAgoDescription = formatter.format(new Date(timestamp));
                    return lastDateAgoDescription;
                }
            } else {
                // A week or more is counted in whole weeks, tagged MONTH_SUFFIX, and also returns
                // a formatted date.
                postTime -= postTime%MILLIS_PER_WEEK;
                nowTime -= nowTime%MILLIS_PER_WEEK;
                int currentInterval = (int)((nowTime - postTime)/MILLIS_PER_WEEK);
                if ((currentInterval == lastDateAgoInterval) && (lastDateAgoUnit == MONTH_SUFFIX)) {
                    return lastDateAgoDescription;
                } else {
                    lastDateAgoInterval = currentInterval;
                    lastDateAgoUnit = MONTH_SUFFIX;

                    lastDateAgoDescription = formatter.format(new Date(timestamp));
                    return lastDateAgoDescription;
                }
            }
            
            // Only the second, minute and hour branches reach here; the stored text includes the
            // prefix, so a later cache hit returns it prefixed.
            lastDateAgoDescription = dateDescription.toString();
            retVal = lastDateAgoDescription;
        }
        return retVal;
    }

    /**
     * Subtracts the default zone's raw offset, ignoring daylight saving: with a raw offset of +2
     * hours, 7,200,000 ms come off. Zero and negative inputs return unchanged.
     */
    public static long getLocalTimeInMilisecondFromGMT(long TimestampInGMT) {
        if (TimestampInGMT >= 1) {
            long timestamp = TimestampInGMT;
            long diff = TimeZone.getDefault().getRawOffset();

            Log.d("DateAgoStringCalculator", "Difference: " + diff);

            timestamp -= diff;
            return timestamp;
        } else {
            return TimestampInGMT;
        }
    }

    public static String getInterval(long intervalInMilisecond) {
        return getInterval(intervalInMilisecond, false);
    }
    
    /**
     * Produce interval string in specified format
     * @param intervalMilisec interval duration in milisecond
     * @param longInterval long/short interval
     * @return interval string
     */
    public static String getInterval(long intervalMilisec, boolean longInterval) {
        // Picks the largest unit the duration reaches and truncates: 150,000 ms gives "2m", or "2
        // minutes" with longInterval; a week or more is given in weeks, and -5,000 ms lands in the
        // seconds branch as "-5s".
        synchronized (dateDescription) {
            dateDescription.setLength(0);
            long interval = intervalMilisec;
            if (interval < DateAgoStringCalculator.MILLIS_PER_MINUTE) {
                int second = (int) (interval/1000);
                dateDescription.append(second);
                if (longInterval) {
                    dateDescription.append(' ').append(SECONDS_LONG_SUFFIX);
                } else {
                    dateDescription.append(SECONDS_SUFFIX);
                }
            } else if (interval < DateAgoStringCalculator.MILLIS_PER_HOUR) {
                int minute = (int) (interval/MILLIS_PER_MINUTE);
                dateDescription.append(minute);
                if (longInterval) {
                    dateDescription.append(' ').append(MINUTES_LONG_SUFFIX);
                } else {
                    dateDescription.append(MINUTES_SUFFIX);
                }
            } else if (interval < DateAgoStringCalculator.MILLIS_PER_DAY) {
                int hour = (int) (interval/MILLIS_PER_HOUR);
                dateDescription.append(hour);
                if (longInterval) {
                    dateDescription.append(' ').append(HOUR_LONG_SUFFIX);
                } else {
                    dateDescription.append(HOUR_SUFFIX);
                }
            } else if (interval < DateAgoStringCalculator.MILLIS_PER_WEEK) {
                int day = (int) (interval/MILLIS_PER_DAY);
                dateDescription.append(day);
                if (longInterval) {
                    dateDescription.append(' ').append(DAYS_LONG_SUFFIX);
                } else {
                    dateDescription.append(DAYS_SUFFIX);
                }
            } else {
                int week = (int) (interval/MILLIS_PER_WEEK);
                dateDescription.append(week);
                if (longInterval) {
                    dateDescription.append(' ').append(WEEKS_LONG_SUFFIX);
                } else {
                    dateDescription.append(WEEKS_SUFFIX);
                }
            }
            return dateDescription.toString();
        }
    }
}
