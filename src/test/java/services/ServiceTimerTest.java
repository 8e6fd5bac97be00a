/*
 * Checks the first run time that ServiceTimer computes from a schedule of frequency, date, time
 * and weekdays. firstRun builds that schedule map, asks getFirstTimeToRun( 0 ) for epoch
 * milliseconds and turns them into local wall-clock time in whole seconds, so each test can
 * compare plain dates and times. A start in the future must give that very time, or the first
 * matching weekday counted from it. A start in the past must give the next slot on a grid counted
 * from today's midnight.
 */
package services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.ListElem;
import core.MapElem;
import core.StringElem;

class ServiceTimerTest
{
    /**
     * A start date far enough ahead that the timer has to keep it rather than roll it forward to a
     * later run.
     */
    private static final LocalDate FUTURE = LocalDate.of( 2099, 1, 5 );
    private static final LocalTime AT = LocalTime.of( 10, 30 );

    @BeforeAll
    static void usLocale()
    {
        Locale.setDefault( Locale.US );     // the schedule's date and time are in the short US form
    }

    private static LocalDateTime firstRun( String frequency, String date, String time, int[] days )
    {
        MapElem schedule = new MapElem();
        schedule.addChild( "frequency", new StringElem( frequency ) );
        schedule.addChild( "date", new StringElem( date ) );
        schedule.addChild( "time", new StringElem( time ) );
        ListElem dayList = new ListElem();
        for( int i = 0; i < days.length; i++ )
            dayList.add( days[i] );
        schedule.addChild( "days", dayList );
        long millis = new ServiceTimer( "Test", schedule ).getFirstTimeToRun( 0 );
        // withNano( 0 ) drops the sub-second part, so equality with values built from whole
        // seconds can hold.
        return LocalDateTime.ofInstant( Instant.ofEpochMilli( millis ), ZoneId.systemDefault() ).withNano( 0 );
    }

    @Test
    void futureStartGivesTheFirstRunOfEachCalendarFrequency()
    {
        int[] none = {};
        assertEquals( FUTURE.atTime( AT ), firstRun( "once", "1/5/2099", "10:30:00 AM", none ) );
        assertEquals( FUTURE.atTime( AT ), firstRun( "daily.1", "1/5/2099", "10:30:00 AM", none ) );
        assertEquals( FUTURE.with( TemporalAdjusters.nextOrSame( DayOfWeek.FRIDAY ) ).atTime( AT ),
                      firstRun( "weekly.1", "1/5/2099", "10:30:00 AM", new int[] { Calendar.FRIDAY } ) );
        assertEquals( FUTURE.with( TemporalAdjusters.dayOfWeekInMonth( 2, DayOfWeek.MONDAY ) ).atTime( AT ),
                      firstRun( "monthly.2", "1/5/2099", "10:30:00 AM", new int[] { Calendar.MONDAY } ) );
    }

    @Test
    void pastStartGivesTheNextRunOnTheMinuteAndHourGrids()
    {
        int[] none = {};
        // before and after bracket both calls, so the allowed window covers whatever clock reading
        // the timer used.
        LocalDateTime before = LocalDateTime.now().withNano( 0 );
        LocalDateTime minute = firstRun( "minute.7", "1/1/2000", "12:00:00 AM", none );
        LocalDateTime hour = firstRun( "hourly.2", "1/1/2000", "12:00:00 AM", none );
        LocalDateTime after = LocalDateTime.now().withNano( 0 );

        assertTrue( minute.isAfter( before ) && !minute.isAfter( after.plusMinutes( 7 ) ), minute.toString() );
        LocalDateTime midnight = before.toLocalDate().atStartOfDay();
        // Each run lies a whole number of 7-minute steps from midnight; for example, 10:30:00 is
        // 37800 s, which is 90 × 420.
        assertEquals( 0, Duration.between( midnight, minute ).getSeconds() % ( 7 * 60 ) );
        assertTrue( hour.isAfter( before ) && !hour.isAfter( after.plusHours( 2 ) ), hour.toString() );
        // The same holds for 2-hour steps; for example, 14:00:00 is 50400 s, which is 7 × 7200.
        assertEquals( 0, Duration.between( midnight, hour ).getSeconds() % ( 2 * 3600 ) );
    }
}
