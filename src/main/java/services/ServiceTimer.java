/*
 * Computes when one configured service schedule should next run, as an absolute instant in epoch
 * milliseconds, and reports progress to the service manager. The constructor reads a frequency
 * string, a start date, a time of day and a list of weekdays from the schedule data.
 * calculateInterval combines these with the current clock and steps forward by the frequency rule.
 * getFirstTimeToRun, doPreExecAction and doPostExecAction are the ScheduledActionTimer entry
 * points. After each run, the post-run hook either queues the action again at a newly calculated
 * time or marks the schedule finished, and a "once" frequency is what selects the second path.
 */
package services;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.Task;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import scheduler.ScheduledAction;
import scheduler.ScheduledActionTimer;
import scheduler.SchedulerService;

import schedulerImpl.ScheduledActionQueue;

public class ServiceTimer implements ScheduledActionTimer {

    /**
     * Bounds _days to one slot per weekday.
     */
    private static final int MAX_DAYS = 7;
    private static final int FIRST_OCCURRENCE = 1;
    private static final int SECOND_OCCURRENCE = 2;
    private static final int THIRD_OCCURRENCE = 3;
    private static final int FORTH_OCCURRENCE = 4;
    /**
     * An occurrence number of 5 in a monthly frequency selects the last matching weekday of the
     * month instead of adding four weeks.
     */
    private static final int LAST_OCCURRENCE = 5;

    /**
     * Configured weekdays as Calendar.DAY_OF_WEEK values (1 = Sunday to 7 = Saturday), filled from
     * index 0, with unused slots left at 0. The scans stop at the first entry not below the
     * target, so they expect ascending order, and a 0 slot sends them back to index 0.
     */
    private int _days[] = new int[MAX_DAYS];
    /**
     * Rule text: a case-insensitive prefix (once, minute, hourly, daily, weekly, monthly),
     * optionally followed by dot-separated numbers, such as "hourly.2" or "monthly.3.9".
     */
    private String _frequency;
    /**
     * calculateInterval takes only year, month and day from _date, and only hour, minute and
     * second from _time.
     */
    private Calendar _date;
    private Calendar _time;
    private String _service;
    /**
     * Cleared by calculateInterval for a "once" frequency; doPostExecAction then completes the
     * schedule instead of queueing it again.
     */
    private boolean _reschedule = true;
    /**
     * These two flags are false only when the schedule data had no date or time child. In that
     * case doPostExecAction resets the matching field to the current moment before each
     * reschedule.
     */
    private boolean _dateWasSet = true;
    private boolean _timeWasSet = true;

    /**
     * Returns an absolute instant, not a delay, calculated the same way as every later reschedule.
     */
    public long getFirstTimeToRun(int _uid) {
        return calculateInterval();
    }

    /**
     * Reports the schedule as not yet executed before the action runs.
     */
    public void doPreExecAction(int _uid) {
        updateScheduleStatus(_uid, false);
    }

    public void doPostExecAction(int _uid) {

        if (_reschedule) {
            if (!_dateWasSet) {
                _date = Calendar.getInstance();
            }
            // With no configured time, the next run is measured from the end of this one. For
            // "hourly.2" finishing at about 10:17:30, the base becomes roughly 10:17:30 today, and
            // the hourly loop moves it to about 12:17:30.
            if (!_timeWasSet) {
                _time = Calendar.getInstance();
            }
            rescheduleAction(_uid);
        } else {
            completedAction(_uid);
        }
    }

    /**
     * Passes the service name, action uid, replacement schedule element and removal flag, in that
     * order, to the service manager's _updateSchedule task.
     */
    private void updateSchedule(int uid, Element newSchedule, boolean removeFromArray) throws ObjectStoreException {
        Task updateScheduleTask = new Task("serviceManager._updateSchedule", new ListElem().add(_service).add(uid).add(newSchedule).add(removeFromArray));
        updateScheduleTask.start();
    }

    /**
     * Passes the service name, uid and executed flag to the service manager's
     * _updateScheduleStatus task.
     */
    private void updateScheduleStatus(int uid, boolean executed) throws ObjectStoreException {
        Task updateScheduleStatusTask = new Task("serviceManager._updateScheduleStatus", new ListElem().add(_service).add(uid).add(executed));
        updateScheduleStatusTask.start();
    }

    /**
     * Queues the same action again under its uid at the next calculated instant. Any exception
     * from the lookup, the calculation or the queueing is only logged, and the status is still
     * reported as not executed.
     */
    private void rescheduleAction(int uid) {
        ScheduledAction act = null;
        try {
            act = SchedulerService.getInstance().getScheduledAction(uid);
            ScheduledActionQueue.getInstance().queueAction(uid, calculateInterval(), act);
        } catch (Exception e) {
            log.write("services.serviceTimer", Severity.WARNING, "ServiceTimer could not reschedule action.");
        }
        updateScheduleStatus(uid, false);
    }

    /**
     * Final step of a one-time schedule: writes _reschedule=false into the stored schedule with
     * the removal flag set, then reports the schedule as executed.
     */
    private void completedAction(int uid) {
        updateSchedule(uid, new MapElem().add("_reschedule", false), true);
        updateScheduleStatus(uid, true);
    }

    /**
     * Builds the candidate time from the configured date and time of day, pulls it to today if it
     * already lies in the past, then applies the frequency rule. Milliseconds come from the
     * current clock, not from the configuration.
     */
    private long calculateInterval() {

        // Get Now
        Calendar now = Calendar.getInstance();
        // Scheduled date and time
        Calendar time = Calendar.getInstance();
        time.set(Calendar.MONTH, _date.get(Calendar.MONTH));
        time.set(Calendar.DATE, _date.get(Calendar.DATE));
        time.set(Calendar.YEAR, _date.get(Calendar.YEAR));
        time.set(Calendar.HOUR_OF_DAY, _time.get(Calendar.HOUR_OF_DAY));
        time.set(Calendar.MINUTE, _time.get(Calendar.MINUTE));
        time.set(Calendar.SECOND, _time.get(Calendar.SECOND));

        // A start date in the past becomes today, keeping the time of day. For example, a date a
        // month ago with 09:00 becomes today at 09:00, which the rules below may push later.
        if (time.before(now)) {
            time.set(Calendar.MONTH, now.get(Calendar.MONTH));
            time.set(Calendar.DATE, now.get(Calendar.DATE));
            time.set(Calendar.YEAR, now.get(Calendar.YEAR));
        }

        if (_frequency.toLowerCase().startsWith("once")) {
            _reschedule = false;

        } else if (_frequency.toLowerCase().startsWith("minute")) {
            // The step is the number after the last dot, so "minute.15" steps by 15 minutes, while
            // plain "minute" falls back to 1.
            int minutes = getFrequencyIndex(Calendar.MINUTE);

            // Stepping continues until the time is strictly after now, so the result never equals
            // the current instant.
            while (time.before(now) || time.equals(now)) {

                time.add(Calendar.MINUTE, minutes);
            }

        } else if (_frequency.toLowerCase().startsWith("hourly")) {
            int hours = getFrequencyIndex(Calendar.HOUR_OF_DAY);
            while (time.before(now) || time.equals(now)) {
                time.add(Calendar.HOUR_OF_DAY, hours);
            }

        } else if (_frequency.toLowerCase().startsWith("daily")) {
            // Unlike the minute and hourly loops, this adds the day step only once. Because the
            // base is at worst already today, "daily.2" with a 09:00 time and now at 10:00 gives
            // 09:00 two days later.
            int days = getFrequencyIndex(Calendar.DAY_OF_WEEK);
            if (time.before(now) || time.equals(now)) {

                time.add(Calendar.DAY_OF_WEEK, days);

            }

        } else if (_frequency.toLowerCase().startsWith("weekly")) {

            // With _days {2,4,6} (Monday, Wednesday, Friday) and a Thursday base, currentDay and
            // scheduledDay are both Friday. With a Wednesday base, currentDay is Wednesday and
            // scheduledDay is Friday, so a Wednesday time already past moves to Friday of the same
            // week.
            int weeks = getFrequencyIndex(Calendar.WEEK_OF_MONTH);
            int scheduledDay = getNextDay(time);
            int currentDay = getCurrentOrNextDay(time);
            setToNextDay(time, currentDay);
            // The code moves on only when the aligned day is not in the future. setToNextWeekDay
            // adds the week step only if scheduledDay does not lie later in the current week.
            if (time.before(now) || time.equals(now)) {
                setToNextWeekDay(time, scheduledDay, weeks);
            }

        } else if (_frequency.toLowerCase().startsWith("monthly")) {

            // For "monthly.3.9" the occurrence is 3 and the month step is 9. "monthly.3" keeps a
            // step of 1, and plain "monthly" means the first occurrence every month.
            int months = getMonthlyIndex(Calendar.MONTH);
            int occurrences = getMonthlyOccurrence(Calendar.WEEK_OF_MONTH);

            int scheduledDay = getNextDay(time);
            int currentDay = getCurrentOrNextDay(time);
            // Tries this month first: the chosen occurrence of currentDay's weekday, then the next
            // configured weekday in that same week. Only after both does it take the chosen
            // occurrence of the first configured weekday after advancing by the month step.
            setToNextMonth(time, occurrences, 0, currentDay);
            if (time.before(now) || time.equals(now)) {
                setToNextDay(time, scheduledDay);
            }
            if (time.before(now) || time.equals(now)) {
                setToNextMonth(time, occurrences, months, getFirstDay());
            }

        } else {
            // Raised for any prefix not matched above. It surfaces from getFirstTimeToRun, or as a
            // logged warning inside rescheduleAction.
            throw new ObjectStoreException("Invalid frequency " + _frequency);
        }

        return time.getTime().getTime();
    }

    /**
     * Parses the text after the last dot of _frequency and falls back to 1 when that text is not
     * an integer. With no dot, lastIndexOf gives -1, the whole string is parsed, the parse fails,
     * and the result is 1.
     */
    private int getFrequencyIndex(int field) {
        int startOfRange, endOfRange, index = 1;
        startOfRange = 0;
        endOfRange = 0;
        try {
            startOfRange = Calendar.getInstance().getMinimum(field);
            endOfRange = Calendar.getInstance().getMaximum(field);
            index = Integer.parseInt(_frequency.substring(_frequency.lastIndexOf(".") + 1));
        } catch (Exception e) {
            // Use default frequency of 1 if the suffix is not a valid integer
        }
        return index;
    }

    private int getFirstDay() {
        return _days[0];
    }

    private int getLastDay() {
        int i = 1;
        while ((i < MAX_DAYS) && (_days[i++] != 0));
        return _days[i - 1];
    }


    /**
     * Returns the first configured weekday on or after the weekday of time, wrapping to _days[0]
     * when there is none. For {2,4,6} on a Saturday (7), the entries and the trailing zeros are
     * all below 7, so the scan ends at index 6. That slot holds 0, and verifyIndex turns it into
     * index 0, giving Monday.
     */
    private int getCurrentOrNextDay(Calendar time) {
        int currentDay = time.get(Calendar.DAY_OF_WEEK);

        int i = 0;
        while ((i < MAX_DAYS) && (_days[i++] < currentDay));
        return _days[verifyIndex(i - 1)];
    }


    /**
     * Same scan with <=, so it returns the first configured weekday strictly after the weekday of
     * time. With {2,4,6}, a Wednesday gives 6 and a Friday wraps to 2.
     */
    private int getNextDay(Calendar time) {
        int currentDay = time.get(Calendar.DAY_OF_WEEK);

        int i = 0;
        while ((i < MAX_DAYS) && (_days[i++] <= currentDay));
        return _days[verifyIndex(i - 1)];
    }

    /**
     * Maps a scan index that stopped on an empty slot back to index 0.
     */
    private int verifyIndex(int i) {
        return (_days[i] == 0 ? 0 : i);
    }

    /**
     * Moves within the current calendar week by the weekday difference, which can go backwards:
     * from Saturday (7) to Monday (2) adds -5 days.
     */
    private void setToNextDay(Calendar time, int day) {
        time.add(Calendar.DAY_OF_WEEK, day - time.get(Calendar.DAY_OF_WEEK));

    }

    /**
     * If day is not later than the current weekday, this first jumps ahead by the week step. For
     * example, a Monday time with day 2 and weeks 2 lands on the Monday two weeks later.
     */
    private void setToNextWeekDay(Calendar time, int day, int weeks) {
        if (day <= time.get(Calendar.DAY_OF_WEEK)) {

            time.add(Calendar.WEEK_OF_MONTH, weeks);
        }
        setToNextDay(time, day);
    }


    /**
     * Copies at most MAX_DAYS integers from the days element. Extra entries are ignored, and slots
     * not filled keep 0.
     */
    private void setDaysOfWeek(Element days) {
        int i = 0;
        ElementIterator iter = days.iterator();
        while (iter.hasNext() && i < MAX_DAYS) {
            _days[i++] = iter.next().intValue();
        }
    }

    /**
     * An unparsable time falls back to the current time of day, but _timeWasSet stays true, so
     * doPostExecAction does not refresh it.
     */
    private void setTimeOfDay(Element time) {
        try {
            _time = DateFormat.getTimeInstance().getCalendar();
            _time.setTime(DateFormat.getTimeInstance().parse(normalizeTimeOfDay(time)));
        } catch (Exception e) {
            _time = Calendar.getInstance();
        }
    }


    /**
     * Rebuilds the text as hour, minute, second and AM/PM for the time parser. "9:30 PM" becomes
     * "9:30:00 PM", "14:05" becomes "14:05:00 AM" and "9:30:15" becomes "9:30:15 AM". With fewer
     * than two tokens, the original text is returned.
     */
    private String normalizeTimeOfDay(Element timeOfDay) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(timeOfDay.stringValue(), ": ");
            String hour = tokenizer.nextToken();
            String min = tokenizer.nextToken();
            String sec = "00";
            try {
                sec = tokenizer.nextToken();
            } catch (NoSuchElementException nsee) {
            }
            String am = "AM";
            try {
                // If the third token is not a number, it is the AM/PM designation
                // and the seconds default to 00
                Integer.parseInt(sec);
                // The third token parsed as a number, so any fourth token is the AM/PM marker;
                // with no fourth token, AM is kept.
                am = tokenizer.nextToken();
            } catch (NumberFormatException nfe) {
                am = sec;
                sec = "00";
            } catch (NoSuchElementException nsee) {
            }
            return (hour + ":" + min + ":" + sec + " " + am);
        } catch (Exception e) {
            return timeOfDay.stringValue();
        }
    }

    private String getTimeOfDay() {
        String dateString = "unknown";
        try {
            dateString = DateFormat.getTimeInstance().format(_time.getTime());
        } catch (Exception e) {
        }
        return dateString;
    }

    /**
     * Parses the date in the default locale's SHORT style. On failure it falls back to today and
     * leaves _dateWasSet true.
     */
    private void setDate(Element date) {
        try {
            _date = DateFormat.getDateInstance().getCalendar();
            _date.setTime(DateFormat.getDateInstance(DateFormat.SHORT).parse(date.stringValue()));
        } catch (Exception e) {
            _date = Calendar.getInstance();
        }
    }

    private String getDate() {
        String dateString = "unknown";
        try {
            dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(_date.getTime());
        } catch (Exception e) {
        }
        return dateString;
    }

    /**
     * Uses a month step only when the frequency has at least two dots, taking the number after the
     * last one.
     */
    private int getMonthlyIndex(int field) {
        int index = 1;

        // Is there an index to the format? i.e. 3.9 (third week, every 9 months)
        if (_frequency.indexOf(".") != _frequency.lastIndexOf(".")) {
            index = getFrequencyIndex(field);

        }
        return index;
    }

    /**
     * Reads the number right after the first dot as the occurrence, where 5 (LAST_OCCURRENCE)
     * means the last. Anything unparsable gives 1.
     */
    private int getMonthlyOccurrence(int field) {
        // Only the frequency decides which occurrence this is
        int num = 1;
        int startOfRange = Calendar.getInstance().getMinimum(field);
        int endOfRange = Calendar.getInstance().getMaximum(field);

        try {
            StringTokenizer occurrences = new StringTokenizer(_frequency.substring(_frequency.indexOf(".") + 1), ".");
            num = Integer.parseInt(occurrences.nextToken());            // We will have at least one occurrence
        } catch (Exception e) {
            // If there is no occurence we will default to first occurence
        }

        return num;
    }

    /**
     * Moves to the 1st of the month, then forward to the first date with the given weekday. If the
     * 1st is a Thursday (5) and day is Monday (2), it adds 7 - (5 - 2) = 4 days and reaches the
     * 5th.
     */
    private void setToFirstOccurrence(Calendar time, int day) {
        time.add(Calendar.DATE, -(time.get(Calendar.DATE) - time.getMinimum(Calendar.DATE)));
        if (time.get(Calendar.DAY_OF_WEEK) < day) {
            time.add(Calendar.DAY_OF_WEEK, day - time.get(Calendar.DAY_OF_WEEK));
        } else if (time.get(Calendar.DAY_OF_WEEK) > day) {
            time.add(Calendar.DAY_OF_WEEK, time.getMaximum(Calendar.DAY_OF_WEEK) - (time.get(Calendar.DAY_OF_WEEK) - day));
        }
    }

    /**
     * Moves to the month's actual last date, then back to the latest date with the given weekday.
     * If that date is a Tuesday (3) and day is Friday (6), it subtracts 7 - (6 - 3) = 4 days.
     */
    private void setToLastOccurrence(Calendar time, int day) {
        time.add(Calendar.DATE, (time.getActualMaximum(Calendar.DATE) - time.get(Calendar.DATE)));

        if (time.get(Calendar.DAY_OF_WEEK) > day) {
            time.add(Calendar.DAY_OF_WEEK, -(time.get(Calendar.DAY_OF_WEEK) - day));
        } else if (time.get(Calendar.DAY_OF_WEEK) < day) {
            time.add(Calendar.DAY_OF_WEEK, -(time.getMaximum(Calendar.DAY_OF_WEEK) - (day - time.get(Calendar.DAY_OF_WEEK))));
        }
    }

    /**
     * The month step is added before the reset to the 1st, so Calendar's clamping (a Jan 31 plus
     * one month ends in February) does no harm. Occurrence n then adds n - 1 weeks to the first
     * occurrence.
     */
    private void setToNextMonth(Calendar time, int occurrences, int months, int day) {
            time.add(Calendar.MONTH, months);
            setToFirstOccurrence(time, day);
        if (occurrences == LAST_OCCURRENCE) {
            setToLastOccurrence(time, day);
        } else {
            time.add(Calendar.WEEK_OF_MONTH, (occurrences - 1));
        }
    }


    /**
     * Only the date, time and days lookups are guarded. A missing date or time defaults to the
     * current moment and clears the matching was-set flag, and missing days leave every slot at 0.
     */
    public ServiceTimer(String serviceName, Element data) {
        _service = serviceName;
        _frequency = data.getChild("frequency").stringValue();
        try {
            // set date
            setDate(data.getChild("date"));
        } catch (core.NoSuchElementException e) {
            _date = Calendar.getInstance();
            _dateWasSet = false;

        }
        try {
            // set time
            setTimeOfDay(data.getChild("time"));
        } catch (core.NoSuchElementException e) {
            _time = Calendar.getInstance();
            _timeWasSet = false;

        }
        try {
            // set days
            setDaysOfWeek(data.getChild("days"));
        } catch (core.NoSuchElementException e) {
            // default to no days
            for (int i = 0; i < MAX_DAYS; i++) {
                _days[i] = 0;
            }
        }
    }
}
