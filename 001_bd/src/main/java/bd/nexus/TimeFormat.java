package bd.nexus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ocpsoft.pretty.time.PrettyTime;
import org.ocpsoft.pretty.time.TimeUnit;
import org.ocpsoft.pretty.time.units.JustNow;
import org.ocpsoft.pretty.time.units.Millisecond;

/**
 * Helpers for formatting a date into a human-readable format.
 *
 * All methods in this class are thread-safe.
 */
public class TimeFormat {
    /**
     * PrettyTime is not shared between threads; each thread gets its own instance, which also
     * keeps setReference in relativeFormat from affecting other threads.
     */
    private static final ThreadLocal<PrettyTime> pt = new ThreadLocal<PrettyTime>() {
        @Override protected PrettyTime initialValue() {
            PrettyTime prettyTime = new PrettyTime();

            List<TimeUnit> units = new ArrayList<>();

            // Drop the "just now" and millisecond units.
            for(TimeUnit t : prettyTime.getUnits()) {
                // Without these units, very recent dates are worded in seconds or larger units
                // instead of "just now".
                if (!(t instanceof JustNow) && !(t instanceof Millisecond)) {
                    units.add(t);
                }
            }

            prettyTime.setUnits(units);

            return prettyTime;
        }
    };

    /**
     * DateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<DateFormat> defaultFormat = new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance();
        }
    };


    /**
     * Format a date relative to the current time, falling back
     * to the full format for dates more than a day away from now.
     */
    public static String relativeFormat(Date date) {
        // The reference is reset on every call so the relative wording is measured from this
        // moment, not from when the instance was created.
        pt.get().setReference(new Date());

        // Use the relative format only when the date is
        // within a 1-day interval of now.
        if (Math.abs(date.getTime() - pt.get().getReference().getTime()) > 86400000L) {
             return fullFormat(date);
        } else {
            return pt.get().format(date);
        }
    }

    /**
     * Give the date and time in the default locale's format.
     */
    public static String fullFormat(Date date) {
        return defaultFormat.get().format(date);
    }

    /**
     * Give the date and time of the date, without using
     * relative format.
     */
    public static String absoluteFormat(Date date) {
        return date.toString();
    }
}
