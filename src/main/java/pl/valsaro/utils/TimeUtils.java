/*
 * Converts between epoch milliseconds and the text forms this app uses: the server's
 * "/Date(ms+zone)/" strings, "yyyy-MM-dd HH:mm:ss" dates, relative day labels and durations. It
 * also builds one-decimal distance, speed and temperature labels. The parsers return 0 when the
 * text does not match or a number fails to parse. Day boundaries and Calendar fields use the
 * device's default time zone, and the static SimpleDateFormat instances use fixed patterns.
 */
package pl.valsaro.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.valsaro.proauto.R;

public final class TimeUtils {

     /**
      * Group 1 takes everything after "Date(" up to the first sign, and group 2 takes the sign and
      * the rest up to ")". For "/Date(1301988000000+0200)/" they are "1301988000000" and "+0200".
      */
     private final static String DATE_REGEXP = "^\\/Date\\(?(.*?)([+-].*?)\\)\\/$";
     /**
      * Six groups, split on "-", a space and ":"; group 5 is greedy, so it runs to the last colon.
      */
     private final static Pattern DATE_PATTERN = Pattern.compile("^(.*?)-(.*?)-(.*?) (.*?):(.*)?:(.*?)$");
     private final static String TAG = TimeUtils.class.getName();
     private final static DecimalFormat FORMATTER_2D = new DecimalFormat("0.0");

    private TimeUtils() {
    }

    public static long parseServerDate(final String serverDateString){
        // /Date(1301988000000+0200)/
        final Pattern pattern = Pattern.compile(DATE_REGEXP);
        final Matcher m = pattern.matcher(serverDateString);

        if(m.matches()){
            try{
                final long timestamp = Long.parseLong(m.group(1));
                final String timeZone = m.group(2);
                // The offset is split after three characters, so "+0200" becomes "+02" and "00"
                // and the zone id becomes "GMT+02:00".
                final String timeZonePart1 = timeZone.substring(0, 3);
                final String timeZonePart2 = timeZone.substring(3, timeZone.length());

                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timestamp);
                c.setTimeZone(TimeZone.getTimeZone("GMT" + timeZonePart1 + ":" + timeZonePart2));

                return c.getTimeInMillis();
            }catch(Exception e){
                Log.w(TAG, e.getMessage(), e);
            }
        }

        return 0;
    }

    public static long parseDate(final String date){
        //pattern: yyyy-MM-dd HH:mm:ss
        final Matcher m = DATE_PATTERN.matcher(date);

        if(m.matches()){
            try{
                final int year = Integer.parseInt(m.group(1));
                final int month = Integer.parseInt(m.group(2));
                final int day = Integer.parseInt(m.group(3));
                final int hour = Integer.parseInt(m.group(4));
                final int minute = Integer.parseInt(m.group(5));
                final int second = Integer.parseInt(m.group(6));

                final Calendar cal = Calendar.getInstance();
                // Calendar months start at 0, hence month - 1; "2011-04-05 09:30:00" sets April 5
                // at 09:30:00 in the default zone.
                cal.set(year, month - 1, day, hour, minute, second);
                // Clearing milliseconds keeps the leftover from getInstance's current time out of
                // the result.
                cal.set(Calendar.MILLISECOND, 0);

                return cal.getTimeInMillis();
            }catch(Exception e){
                Log.w(TAG, e.getMessage(), e);
            }
        }

        return 0;
    }

    // /Date(1301988000000+0200)/
    public static String getServerFormatDate(final long timestamp){
        final StringBuffer sb = new StringBuffer();
        sb.append("/Date(");
        sb.append(timestamp);
        // The zone text comes from the current Calendar instance, not from the timestamp passed
        // in.
        sb.append(DateFormat.format("z", Calendar.getInstance()));
        sb.append(")/");

        return sb.toString();
    }

    public static String formatTimePeriod(final long timeMs){
        // Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s, so the result is "1 h. 2
        // min. 5 sek.". Hours are taken modulo 86400 s, so whole days drop out: 90000 s shows as 1
        // h.
        final long timeSec = timeMs/1000;
        final int  sec = (int) ((timeSec) % 60);
        final long min = timeSec % 3600 / 60;
        final long h = timeSec % 86400 / 3600;

        final StringBuilder sb = new StringBuilder();
        if(h > 0) sb.append(h + " h. ");
        if(min > 0) sb.append(min + " min. ");
        // When the builder is still empty, the seconds part is forced, so zero or anything under a
        // second yields "0 sek.".
        if(sec > 0 || sb.length() == 0) sb.append(sec + " sek.");

        return sb.toString();
    }

    private static Locale POLISH = new Locale("pl", "pl_PL");
    public final static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm ", POLISH);
    public final static SimpleDateFormat dayFormatter = new SimpleDateFormat("dd/MM/yyyy", POLISH);
    public final static SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm", POLISH);


    /**
     * Returns the local midnight that starts the day containing time, with milliseconds cleared.
     */
    private static long getDayStartMs(final long time){
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        final int month = c.get(Calendar.MONTH);
        final int year = c.get(Calendar.YEAR);
        c.set(year, month, day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Formats the timestamp relative to the current day: today and yesterday
     * as the day label followed by the hour, two to six days back as the
     * weekday name followed by the hour, anything else as "dd/MM/yyyy HH:mm".
     */
    public static String smartDateFormat(final Context context, final long timestamp){
        String formatted = null;

        final long currTime = System.currentTimeMillis();
        final long currDayStart = getDayStartMs(currTime);
        if(timestamp >= currDayStart && timestamp < currDayStart + 24L*3600L*1000L){
            //Today
            formatted = context.getString(R.string.today) + " " + simpleHourFormat(context, timestamp);
        }else if(timestamp < currDayStart){
            // Days back are rounded up. One ms before today's start gives 0 whole days with a
            // remainder of 1, so daysBefore is 1 (yesterday). Exactly 24 h before also gives 1,
            // with a remainder of 0. Anything earlier gives 2 or more.
            final long daysBeforeInt = (currDayStart - timestamp)/(24*3600*1000);
            final long mod = (currDayStart - timestamp)%(24*3600*1000);
            int daysBefore = 0;
            if(mod > 0) daysBefore++;
            daysBefore += daysBeforeInt;

            if(daysBefore==1){
                //Yesterday
                formatted = context.getString(R.string.yesterday) + " " + simpleHourFormat(context, timestamp);
            }else if(daysBefore>1 && daysBefore<7){
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timestamp);
                final int dayOfTheWeek  = c.get(Calendar.DAY_OF_WEEK);
                switch(dayOfTheWeek){
                    case Calendar.MONDAY: {
                        formatted = context.getString(R.string.monday);
                        break;
                    }
                    case Calendar.TUESDAY: {
                        formatted = context.getString(R.string.tuesday);
                        break;
                    }
                    case Calendar.WEDNESDAY: {
                        formatted = context.getString(R.string.wednesday);
                        break;
                    }
                    case Calendar.THURSDAY: {
                        formatted = context.getString(R.string.thursday);
                        break;
                    }
                    case Calendar.FRIDAY: {
                        formatted = context.getString(R.string.friday);
                        break;
                    }
                    case Calendar.SATURDAY: {
                        formatted = context.getString(R.string.saturday);
                        break;
                    }
                    case Calendar.SUNDAY: {
                        formatted = context.getString(R.string.sunday);
                        break;
                    }
                    default:{
                        throw new IllegalStateException("it shouldn't occur");
                    }
                }//end-of-switch

                formatted += " " + simpleHourFormat(context, timestamp);
            }
        }

        // Timestamps from tomorrow on, or seven or more days back, leave formatted null and fall
        // back to dateFormatter.
        if(formatted == null){
            formatted = dateFormatter.format(new Date(timestamp));
        }

        return formatted;
    }

    /**
     * Uses the fixed 24-hour "HH:mm" pattern, whereas getTimeRangeFormat follows the device's
     * 12/24-hour setting.
     */
    public static CharSequence simpleHourFormat(final Context c, final long timestamp){
        return hourFormatter.format(new Date(timestamp));
    }


    /**
     * Returns <code>true</code> if the <code>timestamp</code> is older than <code>minutes</code>
     * elapsed since now.
     *
     * @param timestamp
     * @param minutes
     * @return
     */
    public static boolean isOlderThan(final long timestamp, final int minutes){
        final long diff = System.currentTimeMillis() - timestamp;
        // minutes is widened to long before multiplying: 40000 minutes is 2400000000 ms, which is
        // beyond int range. The comparison is strict, and a future timestamp gives a negative diff
        // and so returns false.
        return diff > ((long)minutes)*60L*1000L;
    }


    public static String getTimeRangeFormat(final Context c, final long from, final long to){
        final CharSequence sinceTimeString = DateFormat.getTimeFormat(c).format(new Date(from));
        final CharSequence toTimeString = DateFormat.getTimeFormat(c).format(new Date(to));

        // The drive time is to minus from, formatted by formatTimePeriod; for example, a 3725000
        // ms span ends in "1 h. 2 min. 5 sek.".
        final long driveTime = to - from;

        return "Czas: " + sinceTimeString + " - " + toTimeString + ", " + TimeUtils.formatTimePeriod(driveTime);
    }


    public static String getDistanceFormat(final Context c, float distanceKm){
        // The "0.0" pattern keeps one fractional digit, so 12.34 km becomes "12.3 km" after the
        // distance label; the decimal separator follows the default locale.
        return c.getString(R.string.distance)  + " " + TimeUtils.FORMATTER_2D.format(distanceKm) + " km";
    }



    public static String getSpeedFormat(final Context c, float speed){
        return TimeUtils.FORMATTER_2D.format(speed) +" km/h";
    }

    public static String getTemperatureFormat(final Context c, float temperature){
        return TimeUtils.FORMATTER_2D.format(temperature) + (char) 0x2103; //Celsius
    }


    public static String getDate(final Date date) {
    	return dayFormatter.format(date);
    }
    
    public static String getHour(final Date date) {
    	return hourFormatter.format(date);
    }
    
}
