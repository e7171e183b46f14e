/*
 * Static helpers for view animation, edge-to-edge window insets, and date and time text. Most date
 * methods exchange days as strings in the "MMM dd, yyyy" pattern under the default locale:
 * epochToDay and dayToEpoch convert between that text and epoch millis, and the day, week, month
 * and year helpers step a Calendar one day at a time, formatting each step. The month and year
 * builders slice those strings by position, taking the first three characters as the month and the
 * text from index 8 on as the year, and stop when that slice changes. Full timestamps use "MMM dd,
 * yyyy h:mm:ss aa", which simplifyClockTime(String) and simplifyDay parse back.
 */
package com.rendalin.shoply.models;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Functions
{
    /**
     * anim is an animation resource id and delay a start offset in milliseconds, so several views
     * can be staggered by passing growing delays.
     */
    public static void animateView(Context context, View view, int anim, long delay)
    {
        Animation slide_left_in = AnimationUtils.loadAnimation(context, anim);
        slide_left_in.setStartOffset(delay); // Delay the animation by specified time
        view.startAnimation(slide_left_in);

    }

    /**
     * The three transition factories share one form, a ChangeBounds with a duration in
     * milliseconds, and differ only in interpolator.
     */
    public static Transition getAccelerateDecelerate(int duration)
    {
        Transition t = new ChangeBounds();
        t.setInterpolator(new AccelerateDecelerateInterpolator());
        t.setDuration(duration);

        return t;
    }

    public static Transition getBounceTransition(int duration)
    {
        Transition t = new ChangeBounds();
        t.setInterpolator(new BounceInterpolator());
        t.setDuration(duration);

        return t;
    }

    public static Transition getAnticipateOverShoot(int duration, float tension)
    {
        Transition t = new ChangeBounds();
        // Higher tension makes the motion pull back further before starting and overshoot further
        // before settling.
        t.setInterpolator(new AnticipateOvershootInterpolator(tension));
        t.setDuration(duration);

        return t;
    }

    /**
     * Counts from startValue to endValue with deceleration. Each value is shown grouped with endText
     * appended, e.g. 1234567 and " items" give "1,234,567 items"; the separator follows the
     * default locale.
     */
    public static void startCountAnimation(final TextView view, final String endText, int duration, int startValue, int endValue)
    {
        final DecimalFormat df = new DecimalFormat("###,###,###");
        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // ofInt yields Integer values, so parsing their text gives back the same int; each
                // frame replaces the whole text, suffix included.
                String nstr = df.format(Integer.parseInt(animation.getAnimatedValue().toString()));
                view.setText(nstr + endText);
            }
        });
        animator.start();
    }

    /**
     * Does nothing below API 35. From 35 on it sets the status bar icon appearance, lets the
     * window draw behind the system bars, and pads topView by the system bar insets so its content
     * clears both bars; a null view is skipped.
     */
    public static void applyEdgeToEdge(Activity activity, View topView, boolean isLightStatusBar, BottomNavigationView bottomNav)
    {
        if (Build.VERSION.SDK_INT >= 35)
        {
            final Window window = activity.getWindow();
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null)
            {

                if (isLightStatusBar) { // set the light status bar appearance
                    // The second argument is a mask, so only the light-status-bar bit changes; in
                    // the else branch, passing 0 with the same mask clears that bit.
                    controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );

                } else // clear the light status bar appearance
                    {
                    controller.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
                // Runs only when a controller exists; without one the window keeps fitting system
                // windows, while the inset listeners below are still set.
                window.setDecorFitsSystemWindows(false);
            }

            // Handle insets for the top view
            if (topView != null)
            {
                topView.setOnApplyWindowInsetsListener((v, insets) -> {
                    // Top padding takes the status bar height and bottom padding the navigation
                    // bar height, while left and right padding are reset to 0.
                    v.setPadding(0,
                            insets.getInsets(WindowInsets.Type.systemBars()).top,
                            0,
                            insets.getInsets(WindowInsets.Type.systemBars()).bottom
                    );
                    return insets;
                });
            }

            // Handle insets for the bottom navigation
            if (bottomNav != null)
            {
                // Padding is zeroed and the insets are returned unconsumed so the views after it
                // still receive them.
                bottomNav.setOnApplyWindowInsetsListener((v, insets) -> {
                    v.setPadding(0, 0, 0, 0);
                    return insets;
                });
            }
        }
    }

    /**
     * Formats as "mm:ss" after truncating to whole seconds and then drops one leading zero: 65000
     * gives "01:05" then "1:05", 605000 stays "10:05", and 5000 gives "0:05". Minutes are not
     * capped, so 3600000 gives "60:00".
     */
    public static String formatCountdownText(int countdownMillis) {
        return String.format(Locale.getDefault(), "%02d:%02d",
                (countdownMillis / 1000) / 60, (countdownMillis / 1000) % 60)
                .charAt(0) == '0' ? String.format(Locale.getDefault(), "%02d:%02d",
                (countdownMillis / 1000) / 60, (countdownMillis / 1000) % 60).substring(1) :
                String.format(Locale.getDefault(), "%02d:%02d",
                        (countdownMillis / 1000) / 60, (countdownMillis / 1000) % 60);
    }

    /**
     * Reads the values as 24-hour time and prints 12-hour time with a marker, so in an English
     * locale 0, 0 gives "12:00 AM" and 13, 5 gives "1:05 PM"; unparsable input throws.
     */
    public static String numToTime(int hour, int minute) throws Exception
    {   //converts 0:0 to 12:00 AM

        String datee = hour + ":" + minute;


        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(new SimpleDateFormat("HH:mm").parse(datee));
    }

    /**
     * Expects the epochToFullTime pattern and keeps only the clock time; text in any other pattern
     * throws.
     */
    public static String simplifyClockTime(String logTime) throws Exception {
        SimpleDateFormat display = new SimpleDateFormat("h:mm a");

        return display.format(new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa").parse(logTime));
    }

    /**
     * Same input as simplifyClockTime(String), but keeps only the day in the shared "MMM dd, yyyy"
     * form.
     */
    public static String simplifyDay(String logTime) throws Exception {
        SimpleDateFormat display = new SimpleDateFormat("MMM dd, yyyy");

        return display.format(new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa").parse(logTime));
    }

    /**
     * Current time in "h:mm a", the same pattern simpleTimeElements parses.
     */
    public static String simplifyClockTime() throws Exception {
        SimpleDateFormat display = new SimpleDateFormat("h:mm a");

        long epoch = System.currentTimeMillis(); //gets epoch


        return display.format(new Date(epoch));
    }
    public static String epochToTime(long epoch) throws Exception {
        // "aa" and "a" both print the AM/PM marker, so the output matches simplifyClockTime's.
        SimpleDateFormat display = new SimpleDateFormat("h:mm aa");

        return display.format(new Date(epoch));
    }

    public static String epochToFullTime(long epoch) throws Exception {
        // Produces the full timestamp text that simplifyClockTime(String) and simplifyDay parse.
        SimpleDateFormat display = new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa");

        return display.format(new Date(epoch));
    }

    public static String epochToDay(long epoch)
    {
        SimpleDateFormat display = new SimpleDateFormat("MMM dd, yyyy");

        // Any exception is swallowed and gives an empty string, which would make the substring
        // calls in the month and year builders throw.
        try {
            return display.format(new Date(epoch));
        }
        catch (Exception e) {
            return "";
        }

    }

    /**
     * Parsing a day with no time part gives midnight at the start of that day in the default time
     * zone; unparsable text throws ParseException.
     */
    public static long dayToEpoch(String string) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        Date date = sdf.parse(string);
        return date.getTime();

    }

    public static String nextDay(String day) throws Exception
    {

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        Calendar cal=Calendar.getInstance();
        cal.setTime(new Date(dayToEpoch(day)));
        // Calendar.add rolls over month and year ends, so the last day of a month yields the first
        // day of the next.
        cal.add(Calendar.DATE,1);

        return sdf.format(cal.getTime());
    }

    public static String previousDay(String day) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        Calendar cal=Calendar.getInstance();
        cal.setTime( new Date(dayToEpoch(day)));

        // Rolls back across month and year starts the same way, so the first day of a month yields
        // the last day of the previous one.
        cal.add(Calendar.DATE,-1);

        return  sdf.format(cal.getTime());

    }

    /**
     * Lists the x days before epoch's own day, oldest first, excluding that day: stepping backward
     * while inserting at index 0 reverses the order. x = 3 gives day-3, day-2, day-1; x of 0 or
     * less gives an empty list.
     */
    public static ArrayList<String> pastXDays(long epoch, int x) throws Exception {
        ArrayList<String> days = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        Calendar cal=Calendar.getInstance();
        cal.setTime( new Date(epoch));

        cal.add(Calendar.DATE,-1);

        for( int i = 0; i < x; i++)
        {
            days.add(0, sdf.format(cal.getTime()));
            cal.add(Calendar.DATE,-1);
        }

        return days;
    }

    public static ArrayList<String> epochToWeek(long epoch) throws Exception
    {
        ArrayList<String> week = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");


        Calendar cal=Calendar.getInstance();
        cal.setTime( new Date(epoch));

        // Calendar numbers Sunday as 1 through Saturday as 7, so adding 1 minus DAY_OF_WEEK moves
        // back to Sunday; a Wednesday (4) moves back 3 days, and the list runs Sunday to Saturday.
        cal.add(Calendar.DATE,  (1 - cal.get(Calendar.DAY_OF_WEEK)));

        for( int i = 0; i < 7; i++)
        {

            week.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE,1);

        }

        return week;
    }

    /**
     * Starts 7 days after day and lists seven consecutive days, so passing the first entry of an
     * epochToWeek list gives the following week.
     */
    public static ArrayList<String> nextWeek(String day) throws Exception
    {

        ArrayList<String> week = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");


        Calendar cal=Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(day)));
        cal.add(Calendar.DATE, 7);


        for( int i = 0; i < 7; i++)
        {

            week.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

        }

        return week;
    }

    public static ArrayList<String> previousWeek(String day) throws Exception
    {

        ArrayList<String> week = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");


        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(day)));
        // Mirrors nextWeek: seven consecutive days starting 7 days before day.
        cal.add(Calendar.DATE, -7);


        for( int i = 0; i < 7; i++)
        {

            week.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

        }

        return week;
    }

    public static ArrayList<String> epochToMonth(long epoch) throws Exception
    {
        ArrayList<String> month = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        String monthString = epochToDay(epoch);
        String m = monthString.substring(0, 3);
        // Characters 0 to 2 are the month abbreviation and index 6 on is ", yyyy", so the rebuilt
        // string names the first day of the same month.
        monthString = monthString.substring(0, 3) + " 01" + monthString.substring(6);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(monthString)));

        // Keeps adding days until the next formatted day has a different month prefix, so the list
        // covers the whole month, 28 to 31 entries.
        while (monthString.substring(0, 3).equals(m))
        {

            month.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

            monthString = epochToDay(cal.getTimeInMillis());

        }

        return month;

    }

    public static ArrayList<String> previousMonth(String day) throws Exception
    {
        ArrayList<String> month = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(day)));
        // Stepping back one day first means passing the first day of a month, as from
        // epochToMonth, lands in the previous month, which is then listed from its first day; any
        // later day lists its own month.
        cal.add(Calendar.DATE, -1);
        String monthString = epochToDay(cal.getTimeInMillis());
        String m = monthString.substring(0, 3);
        monthString = monthString.substring(0, 3) + " 01" + monthString.substring(6);

        cal.setTime(new Date (dayToEpoch(monthString)));

        while (monthString.substring(0, 3).equals(m))
        {

            month.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

            monthString = epochToDay(cal.getTimeInMillis());

        }

        return month;
    }

    public static ArrayList<String> nextMonth(String day) throws Exception
    {

        ArrayList<String> month = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(day)));
        // Listing starts at the day after day, not at the rebuilt first-of-month string, which
        // only feeds the loop test; passing the last day of a month, the final entry from the
        // month builders, yields the whole next month, while an earlier day yields the rest of its
        // own month.
        cal.add(Calendar.DATE, 1);
        String monthString = epochToDay(cal.getTimeInMillis());
        String m = monthString.substring(0, 3);
        monthString = monthString.substring(0, 3) + " 01" + monthString.substring(6);


        while (monthString.substring(0, 3).equals(m))
        {

            month.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

            monthString = epochToDay(cal.getTimeInMillis());

        }

        return month;
    }

    public static ArrayList<String> epochToYear(long epoch) throws Exception
    {


        ArrayList<String> year = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        String yearString = epochToDay(epoch);
        String y = yearString.substring(8);
        // Index 8 on is the four-digit year and index 6 on is ", yyyy", so the rebuilt string is
        // the first day of that year.
        yearString = "Jan 01" + yearString.substring(6);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(yearString)));

        // Stops when the year slice changes, giving 365 or 366 entries.
        while (yearString.substring(8).equals(y))
        {

            year.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

            yearString = epochToDay(cal.getTimeInMillis());

        }

        return year;
    }

    public static ArrayList<String> nextYear(String day) throws Exception
    {


        ArrayList<String> year = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(day)));
        // Listing starts at the day after day, so passing the last day of a year yields the whole
        // next year, while an earlier day yields the rest of its own year.
        cal.add(Calendar.DATE, 1);
        String yearString = epochToDay(cal.getTimeInMillis());
        String y = yearString.substring(8);
        yearString = "Jan 01" + yearString.substring(6);


        while (yearString.substring(8).equals(y))
        {

            year.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

            yearString = epochToDay(cal.getTimeInMillis());

        }

        return year;
    }

    public static ArrayList<String> previousYear(String day) throws Exception
    {
        ArrayList<String> year = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date (dayToEpoch(day)));
        // Stepping back one day first means passing the first day of a year, as from epochToYear,
        // lists all of the previous year; any later day lists its own year from its first day.
        cal.add(Calendar.DATE, -1);
        String yearString = epochToDay(cal.getTimeInMillis());
        String y = yearString.substring(8);
        yearString = "Jan 01" + yearString.substring(6);

        cal.setTime(new Date (dayToEpoch(yearString)));

        while (yearString.substring(8).equals(y))
        {

            year.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);

            yearString = epochToDay(cal.getTimeInMillis());

        }

        return year;
    }

    /**
     * Maps 1 to 12 to three-letter English abbreviations; any other value, including 0 and
     * negatives, gives "Dec".
     */
    public static String monthNumToString(int monthNum)
    {
        String month;

        if(monthNum == 1)
            month = "Jan";
        else if(monthNum == 2)
            month = "Feb";
        else if(monthNum == 3)
            month = "Mar";
        else if(monthNum == 4)
            month = "Apr";
        else if(monthNum == 5)
            month = "May";
        else if(monthNum == 6)
            month = "Jun";
        else if(monthNum == 7)
            month = "Jul";
        else if(monthNum == 8)
            month = "Aug";
        else if(monthNum == 9)
            month = "Sep";
        else if(monthNum == 10)
            month = "Oct";
        else if(monthNum == 11)
            month = "Nov";
        else
            month = "Dec";

        return month;
    }

    /**
     * Parses "h:mm a" text and returns {hour 0 to 23, minute}, because "H" reprints the hour on a
     * 24-hour clock: "1:05 PM" gives {13, 5} and "12:30 AM" gives {0, 30}; unparsable text throws.
     */
    public static int[] simpleTimeElements(String time) throws Exception
    {
        int[] ret = new int[2];


        SimpleDateFormat sdfn = new SimpleDateFormat("H");
        SimpleDateFormat sdfm = new SimpleDateFormat("mm");

        SimpleDateFormat simpleTime = new SimpleDateFormat("h:mm a");

        Date dateHolder = simpleTime.parse(time);

        String hourS = sdfn.format(dateHolder);
        String minuteS = sdfm.format(dateHolder);
        ret[0] = Integer.parseInt(hourS);
        ret[1] = Integer.parseInt(minuteS);

        return ret;
    }

    /**
     * Compares only the time of day, hour first and then minute, so the date plays no part; a
     * parse failure is printed and leaves the result false.
     */
    public static boolean isTimeValid(String time)
    {
        boolean valid = false;

        long epoch = System.currentTimeMillis();


        SimpleDateFormat simpleTime = new SimpleDateFormat("h:mm a");
        String timeNow = simpleTime.format(new Date(epoch)); //gets the current time

        int[] timeN = null;
        int[] thisTime = null;

        try {
            timeN = simpleTimeElements(time);
            // Formatting now and parsing it back through simpleTimeElements gives both sides the
            // same 24-hour hour and minute form.
            thisTime = simpleTimeElements(timeNow);
        } catch (Exception e) {e.printStackTrace();}

        //valid if the given time is not later than now on the same day
        if (timeN != null && thisTime != null)
        {
            if (timeN[0] < thisTime[0]) //the hour is less than now
                valid = true;
            else if ( timeN[0] == thisTime[0]) //the hours are the same so check minutes
                if (timeN[1] <= thisTime [1])
                    valid = true;
        }

        return valid;
    }

    /**
     * Short weekday name for now under the default locale; epochToWeekDay does the same for a
     * given epoch.
     */
    public static String weekDay()
    {
        long epoch = System.currentTimeMillis();
        SimpleDateFormat simpleTime = new SimpleDateFormat("EEE");
        return simpleTime.format(new Date(epoch));
    }

    public static String epochToWeekDay(long epoch) throws Exception
    {
        SimpleDateFormat simpleTime = new SimpleDateFormat("EEE");
        return simpleTime.format(new Date(epoch));
    }

    /**
     * Full name of the month that holds yesterday, so it differs from the current month only on
     * the first day of a month; any exception gives the literal "last month".
     */
    public static String lastMonthString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
        String monthString = null;
        try {
            long epoch = System.currentTimeMillis();
            String day = previousDay(epochToDay(epoch));
            monthString = sdf.format(new Date(dayToEpoch(day)));
        }
        catch (Exception e)
        {
            monthString = "last month";
        }

        return monthString;
    }

    public static String monthStringByEpoch(long epoch)
    {
        // Full month name under the default locale, unlike the three-letter prefix the month
        // builders compare.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
        return sdf.format(new Date(epoch));
    }

    public static boolean endOfMonth()
    {
        boolean end = false;

        long epoch = System.currentTimeMillis();

        // Characters 4 and 5 of the day string are the two-digit day of month; an exception, such
        // as the one an empty day string would cause, is printed and leaves the result false.
        try {
            // true on the first day of a month
            if (epochToDay(epoch).substring(4,6).equals("01"))
            {
                end = true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return end;
    }
}
