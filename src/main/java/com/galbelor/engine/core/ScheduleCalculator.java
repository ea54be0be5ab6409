/*
 * Computes the next time a scheduled task should run, starting from the current clock, never at or
 * before an optional start date, and searching at most one year ahead. The Properties entry point
 * reads the schedule keys with defaults and calls the detailed overload. That overload seeds
 * nextRunCal with the configured minute, hour or time of day, then hands it to one search routine
 * chosen by period: defaultData for second, minute and hour steps, dayData for day and week steps,
 * monthData for month steps. Each routine moves nextRunCal forward by the frequency until it is
 * late enough and passes the filter helpers for hours, weekdays, weeks of month, weeks of year or
 * months. The four calendars and the minute and title fields are instance state that every call
 * overwrites.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class ScheduleCalculator 
{
    /**
     * Taken as the current time at the start of each calculation; a candidate must come after it.
     */
    private GregorianCalendar currentCal;
    /**
     * Lower bound from Schedule.START_DATE; it stays at the current time when the start date is
     * empty or cannot be parsed.
     */
    private GregorianCalendar startCal;
    /**
     * Candidate run time that the search routines move forward in place; its time becomes the
     * result.
     */
    private GregorianCalendar nextRunCal;
    /**
     * Search horizon, one year after the calculation starts; the search loops stop once the
     * candidate reaches it.
     */
    private GregorianCalendar nextYearCal;
    /**
     * Minute-period candidates must not fall before this minute of the hour; only the Properties
     * overload assigns it, so a direct call to the detailed overload uses whatever value the field
     * already holds.
     */
    private int startMinute;
    /**
     * Used only in log messages.
     */
    private String taskTitle;

    ScheduleCalculator() { }
     
    /**
     * Returns null when a numeric property is not a valid integer, because the parse error is
     * logged and the delegating call is skipped; for example, Schedule.FREQUENCY=abc yields null.
     */
    public Date getNextRun(Properties props)
    {
        Date nextRun = null;
        try {
            int freq = Integer.parseInt(props.getProperty("Schedule.FREQUENCY", "1"));
            int period = Integer.parseInt(props.getProperty("Schedule.PERIOD", "3"));
            int hour = Integer.parseInt(props.getProperty("Schedule.HOUR", "1"));
            startMinute = Integer.parseInt(props.getProperty("Schedule.MINUTE", "0"));
            String runHours = props.getProperty("Schedule.RUN_HOURS", "0,1,2,3,");
            String runDays = props.getProperty("Schedule.RUN_DAYS", "1,2,3,4,5,6,7");
            String runMonths = props.getProperty("Schedule.RUN_MONTHS", "0,1,2,3,4,5,6,7,8,9,10,11");
            String runDates = props.getProperty("Schedule.RUN_DATES", "1");
            String runWeeks = props.getProperty("Schedule.RUN_WEEKS", "1,2,3,4,5");
            // The default is the literal keyword text, which runWeeksOfYearSatisfied compares as a
            // string to match every week.
            String runWeeksOfYear = props.getProperty("Schedule.RUN_WEEKS_OF_YEAR", "Schedule.ALL_WEEKS_OF_YEAR");
            String startDate = props.getProperty("Schedule.START_DATE", "");  

            taskTitle = props.getProperty("Task.TASK_TITLE","");
	    nextRun = getNextRun(freq, period, hour, startMinute, runHours, runDays, runMonths, runDates,
                                            runWeeks, runWeeksOfYear, startDate);
	}
        catch(Exception e)
        {
	   Log.debug(e);
	}
	return nextRun;
    }

    /**
     * A step that throws is logged, and the value nextRunCal holds at that point is returned; if
     * nothing within the year passes the filters, the result lies at or beyond nextYearCal.
     */
    public Date getNextRun(int frequency, int period, int runHour, int runMinute, String runHours
                      , String runDays, String runMonths, String runDates, String runWeeks
                      , String runWeeksOfYear, String startDate)
    {
       try {
          currentCal = new GregorianCalendar(new Locale("en"));
          startCal = new GregorianCalendar(new Locale("en"));
          nextRunCal = new GregorianCalendar(new Locale("en"));
          nextYearCal = new GregorianCalendar(new Locale("en"));
          nextYearCal.add(Calendar.YEAR, 1);
          
          int year = currentCal.get(Calendar.YEAR);
          int month = currentCal.get(Calendar.MONTH);
          int date = currentCal.get(Calendar.DATE);
          int minute = runMinute;
          int hour = runHour;

          // An unparsable start date is only logged, so startCal stays at the current time and
          // only the present bounds the schedule.
          if (startDate.length() > 0) {
              try {
                  Date st = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.parse( startDate );
                  startCal.setTime(st);
              }
              catch(Exception e)  {
                  Log.log(Log.debug, "Invalid Start Date format:" + startDate);
              }
          }

          // initialize nextRunCal to the scheduled time of day
          if (period == Schedule.SCHEDULE_BY_DAY || period == Schedule.SCHEDULE_BY_WEEK || period == Schedule.SCHEDULE_BY_MONTH) {
               // Year, month and date repeat today's values, so the candidate starts at today's
               // run time even if that time has already passed; the search routine then moves it
               // forward.
               nextRunCal.set(Calendar.YEAR, year);
               nextRunCal.set(Calendar.MONTH, month);
               nextRunCal.set(Calendar.DATE, date);
               nextRunCal.set(Calendar.HOUR_OF_DAY, hour);
               nextRunCal.set(Calendar.MINUTE, minute);
          }

          // Hourly schedules keep the current hour and pin only the minute. For example, minute 15
          // at 10:40 gives 10:15:00, which defaultData then steps to 11:15.
          if (period == Schedule.SCHEDULE_BY_HOUR) {
              nextRunCal.set(Calendar.MINUTE, minute);
          }

          // These frequencies all divide 60, so anchoring at runMinute and stepping by the
          // frequency lands on the same minutes every hour. For example, frequency 15 with minute
          // 5 at 10:32 starts at 10:05 and steps through 10:20 to 10:35. Other frequencies keep
          // the current minute as their anchor.
          if (period == Schedule.SCHEDULE_BY_MINUTE &&
              (frequency == 1 || frequency == 2 || frequency == 3 || frequency == 4 ||  // we have to take care of these special cases
                   frequency == 5 || frequency == 6 || frequency == 10 || frequency == 12 ||
                   frequency == 15 || frequency == 20 || frequency == 30))
          {
              nextRunCal.set(Calendar.MINUTE, minute);
          }

          // Second-period schedules keep the current second as their starting point; milliseconds
          // stay as read from the clock in every case.
          if (period != Schedule.SCHEDULE_BY_SECOND) {
              nextRunCal.set(Calendar.SECOND, 0);
          }

          // Only one search routine runs, chosen by period; any other period value returns the
          // seeded candidate unchanged.
          if (period == Schedule.SCHEDULE_BY_SECOND) {
              defaultData(runHours, runDays, runWeeks, runWeeksOfYear, Calendar.SECOND, frequency);
          }

          if (period == Schedule.SCHEDULE_BY_MINUTE) {
              defaultData(runHours, runDays, runWeeks, runWeeksOfYear, Calendar.MINUTE, frequency);
          }

          if (period == Schedule.SCHEDULE_BY_HOUR) {
              defaultData(runHours, runDays, runWeeks, runWeeksOfYear, Calendar.HOUR, frequency);
          }

          if (period == Schedule.SCHEDULE_BY_DAY || period == Schedule.SCHEDULE_BY_WEEK) {
              dayData(runDays, runWeeks, runWeeksOfYear, frequency);
          }

          if (period == Schedule.SCHEDULE_BY_MONTH) {
              monthData(runDates, runMonths, frequency);
          }
        }
        catch(Exception e)
        {
	   Log.debug(e);
	}

	return nextRunCal.getTime();
    }

    /**
     * Advances by frequency units of the given field (second, minute or hour). It first moves
     * until the candidate is strictly after both now and the start date, then keeps stepping until
     * every filter passes.
     */
    void defaultData(String runHours, String runDays, String runWeeks, String runWeeksOfYear, int field, int frequency)
    {
          try {
              // An equal time counts as not yet due, so a candidate exactly at now or at the start
              // date moves one step on.
              while (nextRunCal.before(currentCal) || nextRunCal.equals(startCal) ||
                          nextRunCal.before(startCal) || nextRunCal.equals(currentCal)) {
                  if (nextRunCal.after(nextYearCal)) {
                      Log.log(Log.debug, "ERROR in calculating next run. Next run is not within 1 year.  TaskTitle = " + taskTitle);
                      break;
                  }
                  nextRunCal.add(field, frequency);
              }

               while (nextRunCal.before(nextYearCal)) {
                   int dayOfWeek = nextRunCal.get(Calendar.DAY_OF_WEEK);
                   int hourOfDay = nextRunCal.get(Calendar.HOUR_OF_DAY);
                   int dayOfWeekInMonth = nextRunCal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                   int minuteOfHour = nextRunCal.get(Calendar.MINUTE);
                   int weekOfYear = nextRunCal.get(Calendar.WEEK_OF_YEAR);
                   String dowim = Integer.toString(dayOfWeekInMonth);

                   // The checks short-circuit left to right, so the hour is checked only for an
                   // allowed weekday. runWeeks is matched as a substring: the week-of-month number
                   // from 1 to 5 must appear anywhere in the text. The minute floor applies only
                   // to minute steps; for example, startMinute 30 rejects 10:05 and 10:15 but
                   // accepts 10:30.
                   if (runDaySatisfied(dayOfWeek, runDays) && runHourSatisfied(hourOfDay, runHours) &&
                          (runWeeks.length() <= 0 || (runWeeks.indexOf(dowim) != -1)) && runWeeksOfYearSatisfied(weekOfYear, runWeeksOfYear) &&
                          (field != Calendar.MINUTE || minuteOfHour >= startMinute)) {
                     break;
                   }
                   // If no step inside the year passes, the loop ends with the candidate at or
                   // past nextYearCal, and that value is returned as is.
                   nextRunCal.add(field, frequency);
               }
          }
          catch(Exception e)
          {
              Log.debug(e);
          } 
    }

    /**
     * Steps whole days by frequency. Unlike defaultData, a candidate equal to now or the start
     * date counts as due here. Weekly schedules use this routine too, so a frequency of 7 keeps
     * the weekday fixed.
     */
    void dayData(String runDays, String runWeeks, String runWeeksOfYear, int frequency)
    {
         try {
              while (nextRunCal.before(currentCal) || nextRunCal.before(startCal)) {
                  if (nextRunCal.after(nextYearCal)) {
                      Log.log(Log.debug, "ERROR in calculating next run. Next run is not within 1 year.  TaskTitle = " + taskTitle);
                      break;
                  }
                  nextRunCal.add(Calendar.DATE, frequency);
              }

               while (nextRunCal.before(nextYearCal)) { 
                   int dayOfWeek = nextRunCal.get(Calendar.DAY_OF_WEEK);
                   int dayOfWeekInMonth = nextRunCal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                   int weekOfYear = nextRunCal.get(Calendar.WEEK_OF_YEAR);
                   String dowim = Integer.toString(dayOfWeekInMonth);

                   // The hour is not checked here because the time of day was fixed when
                   // nextRunCal was seeded.
                   if (runDaySatisfied(dayOfWeek, runDays) && (runWeeks.length() <= 0 || (runWeeks.indexOf(dowim) != -1))
                                                           && runWeeksOfYearSatisfied(weekOfYear, runWeeksOfYear)) {
                       break;
                   }
                   nextRunCal.add(Calendar.DATE, frequency);
               }
          }
          catch(Exception e)
          {
              Log.debug(e);
          }
    }

    /**
     * Has no separate catch-up loop. Each pass pins the day of month and accepts a candidate only
     * if it is strictly after both now and the start date and falls in an allowed month.
     */
    void monthData(String runDates, String runMonths, int frequency)
    {
        try {     
               while (nextRunCal.before(nextYearCal)) { 
                   // The month is read before the day is set, so the month filter sees the month
                   // as it stood at the top of the pass.
                   int monthOfYear = nextRunCal.get(Calendar.MONTH); // January is 0
                   nextRunCal.set(Calendar.DATE, getRunDate(runDates));

                   if (nextRunCal.after(startCal) && nextRunCal.after(currentCal) && 
                         runMonthSatisfied(monthOfYear, runMonths)) {
                       break;
                   }
                   nextRunCal.set(Calendar.DATE, getRunDate(runDates));
                   // Adding months clamps the day to the target month's length, so 31 January plus
                   // one month becomes the last day of February. The next pass pins the day again,
                   // and 32 then resolves to that month's own last day.
                   nextRunCal.add(Calendar.MONTH, frequency);
               }
          }
          catch(Exception e)
          {
              Log.debug(e);
          }
    }

    /**
     * Uses only the first comma-separated value and ignores the rest. The value 32 stands for the
     * last day of nextRunCal's current month, such as 29 in February 2024 or 30 in April. An empty
     * or non-numeric list is logged and falls back to day 1.
     */
    int getRunDate(String runDates)
    {
        int runDate = 1;
        try {
               StringTokenizer st = new StringTokenizer(runDates, ",");
               runDate = Integer.parseInt(st.nextToken()); 
               int maxDaysInMonth = nextRunCal.getActualMaximum(Calendar.DAY_OF_MONTH);
               if (runDate == 32) { // last day of month
                  runDate = maxDaysInMonth;
               } 
          }
          catch(Exception e)
          {
              Log.debug(e);
          }
          return runDate;
    }

    /**
     * Returns true when any non-empty token equals hourOfDay (0 to 23); an empty list matches
     * nothing. The default list's trailing comma is harmless because StringTokenizer skips empty
     * tokens.
     */
    boolean runHourSatisfied(int hourOfDay, String runHours)
    {
        boolean z = true;
        try {
           StringTokenizer st = new StringTokenizer(runHours, ",");
           while (st.hasMoreTokens())
           {
               String tok = st.nextToken();
               if (!tok.equals("")) {
                 int iHour = Integer.parseInt(tok);
                 if (hourOfDay == iHour) {
                     return z;
                 }
               }
           }
           z = false;
        }
        catch(Exception e) 
        {
           Log.debug(e);
           String err = "ScheduleCalculator.runHourSatisfied():  ERROR calculating next run time for schedule = " + taskTitle;
           Log.log(Log.act, err);
           Log.log(Log.out, err);
           // Pushing the candidate a year ahead normally carries it past nextYearCal, so the
           // caller's loop ends at its next bound check instead of parsing the same bad token on
           // every step.
           nextRunCal.add(Calendar.YEAR, 1); // increment the year by 1
           z = false;
        } 
        return z;
    }

    /**
     * Day numbers follow Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, so the default
     * list allows every day. Matching and error handling are the same as in runHourSatisfied.
     */
    boolean runDaySatisfied(int dayOfWeek, String runDays)
    {
        boolean z = true;
        try {
           StringTokenizer st = new StringTokenizer(runDays, ",");
           while (st.hasMoreTokens())
           {
               String tok = st.nextToken();
               if (!tok.equals("")) {
                 int iDay = Integer.parseInt(tok);
                 if (dayOfWeek == iDay) {
                     return z;
                 }
               }
           }
           z = false;
        }
        catch(Exception e) 
        {
           Log.debug(e);
           String err = "ScheduleCalculator.runDaySatisfied():  ERROR calculating next run time for schedule = " + taskTitle; 
           Log.log(Log.act, err);
           Log.log(Log.out, err);
           nextRunCal.add(Calendar.YEAR, 1); // increment the year by 1
           z = false;
        } 
        return z;
    }

    /**
     * Months are zero-based as in Calendar.MONTH, 0 for January through 11 for December. Matching
     * and error handling are the same as in runHourSatisfied.
     */
    boolean runMonthSatisfied(int monthOfYear, String runMonths)
    {
        boolean z = true;
        try {
           StringTokenizer st = new StringTokenizer(runMonths, ",");
           while (st.hasMoreTokens())
           {
               String tok = st.nextToken();
               if (!tok.equals("")) {
                 int iMonth = Integer.parseInt(tok);
                 if (monthOfYear == iMonth) {
                     return z;
                 }
               }
           }
           z = false;
        }
        catch(Exception e)
        {
           Log.debug(e);
           String err = "ScheduleCalculator.runMonthSatisfied():  ERROR calculating next run time for schedule = " + taskTitle;
           Log.log(Log.act, err);
           Log.log(Log.out, err);
           nextRunCal.add(Calendar.YEAR, 1); // increment the year by 1
           z = false;
        }
        return z;
    }

    /**
     * Accepts these forms: empty or the all-weeks keyword, the even or odd keyword tested by the
     * parity of WEEK_OF_YEAR, a comma list of week numbers, or a start-period pair joined by a
     * dash.
     */
    private boolean runWeeksOfYearSatisfied(int weekOfYear, String runWeeksOfYear)
    {
       boolean z = true;
       if (runWeeksOfYear.equals("") || runWeeksOfYear.equals("Schedule.ALL_WEEKS_OF_YEAR") ||
          (runWeeksOfYear.equals("Schedule.EVEN_WEEKS_OF_YEAR") && weekOfYear % 2 == 0) ||
             (runWeeksOfYear.equals("Schedule.ODD_WEEKS_OF_YEAR") && weekOfYear % 2 != 0)) {
            return z;
       }

       // The comma form is tested first and matched by exact text, so "3,10" matches weeks 3 and
       // 10, while a token that contains spaces matches nothing.
       if (runWeeksOfYear.length() > 0 && runWeeksOfYear.indexOf(",") > -1) {
            StringTokenizer st = new StringTokenizer(runWeeksOfYear, ",");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                if (tok.equals(Integer.toString(weekOfYear))) {
                    return z;
                }
            } 
            return false;
        }
        else if (runWeeksOfYear.length() > 0 && runWeeksOfYear.indexOf("-") > -1) {
             StringTokenizer st = new StringTokenizer(runWeeksOfYear, "-");
             if (!st.hasMoreTokens()) {
                 return false;
             }

             int startWeek = 0;
             int period = 0;
             try {
                 startWeek = Integer.parseInt(st.nextToken());
                 // Start weeks from 1 to 54 are accepted; anything else is logged and matches
                 // nothing.
                 if (startWeek > 54 || startWeek <= 0) { 
                     String err = "ScheduleCalculator.runWeeksOfYearSatisfied(). Start Week should be greater than 0 and less than 54. schedule = " + taskTitle; 
                     Log.log(Log.act, err);
                     Log.log(Log.out, err);
                     return false;
                 }
                 period = Integer.parseInt(st.nextToken());
                 if (period <= 0) {
                     String err = "ScheduleCalculator.runWeeksOfYearSatisfied().  Weekly period should be greater than 0. schedule = " + taskTitle;
                     Log.log(Log.act, err);
                     Log.log(Log.out, err);
                     return false;
                 }
             }
             catch (NumberFormatException nfe) {
                 return false;
             }

             // start at the given starting week and step by the period,
             // so a period of 1 matches every week and a period of 2 every 2nd week
             for (int i=startWeek; i < 54; i += (period-1)+1) {  
                   // For example, "3-2" matches weeks 3, 5, 7 and so on up to 53; the loop never
                   // reaches week 54 or later.
                   if (weekOfYear == i) {
                       return z;
                   }
             }

             return false;
        }
        return false;
    }
    
}
