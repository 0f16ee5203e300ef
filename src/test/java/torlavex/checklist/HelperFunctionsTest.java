/*
 * Checks the static helpers in HelperFunctions against fixed inputs under Robolectric: price text
 * in both directions, the digit limits of the price field, time-of-day comparison and the next
 * firing time of repeating reminders. The reminder tests derive their expected values from the
 * current clock with Calendar and plain millisecond sums, so the checks hold whenever the test
 * runs. A small factory builds repeating ReminderFields, so each repeat-type test sets only the
 * extra fields its type reads.
 */
package torlavex.checklist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.HelperFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the checklist and reminder jobs rest on: price forms, the price field's limits and
 * the repeat times.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperFunctionsTest {

    /**
     * Millisecond lengths used to build and check repeat steps; DAY is 24 × 3,600,000 =
     * 86,400,000.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void pricesShowWithSuffixesAndReadBack() {
        // Below 1000 the value is printed with two decimals. From 1000 on it is scaled down and
        // given a k, m or b suffix, so 1500 shows as 1.50 with k and 2,500,000 as 2.50 with m.
        assertEquals("999.50", HelperFunctions.formatPriceFToS(999.5f));
        assertEquals("1.50k", HelperFunctions.formatPriceFToS(1500f));
        assertEquals("2.50m", HelperFunctions.formatPriceFToS(2500000f));
        assertEquals("3.00b", HelperFunctions.formatPriceFToS(3e9f));
        // Zero and negative amounts both print the same placeholder instead of a signed number.
        assertEquals("00.00", HelperFunctions.formatPriceFToS(0f));
        assertEquals("00.00", HelperFunctions.formatPriceFToS(-5f));

        // Parsing reverses the suffix: 1.50 with k gives 1.50 × 1000 = 1500. The deltas widen with
        // size because a float near 3e9 cannot hold single units exactly.
        assertEquals(1500f, HelperFunctions.formatPriceSToF("1.50k"), 0.001);
        assertEquals(2500000f, HelperFunctions.formatPriceSToF("2.5m"), 0.1);
        assertEquals(3e9f, HelperFunctions.formatPriceSToF("3b"), 1000);
        assertEquals(12.25f, HelperFunctions.formatPriceSToF("12.25"), 0.001);
        // Non-numeric text, null and the empty string all read as 0 instead of throwing.
        assertEquals(0f, HelperFunctions.formatPriceSToF("abc"), 0);
        assertEquals(0f, HelperFunctions.getPriceFromString(null), 0);
        assertEquals(0f, HelperFunctions.getPriceFromString(""), 0);
    }

    @Test
    public void priceFieldKeepsDigitsBeforeAndAfterThePoint() {
        // The arguments are the text, the most digits allowed before the point and the most
        // allowed after it. With only two digits allowed before the point, "123.456" comes back as
        // "12".
        assertEquals("12", HelperFunctions.PerfectDecimal("123.456", 2, 2));
        // Extra decimals are cut, not rounded: 1.239 keeps two places as 1.23.
        assertEquals("1.23", HelperFunctions.PerfectDecimal("1.239", 3, 2));
        // A bare leading point gets a 0 in front of it.
        assertEquals("0.5", HelperFunctions.PerfectDecimal(".5", 3, 2));
        // Text within both limits and without a point is returned unchanged.
        assertEquals("1500", HelperFunctions.PerfectDecimal("1500", 13, 2));
    }

    @Test
    public void compareTimeLooksAtHourAndMinuteOnly() {
        // This compares 23:10 yesterday with 09:00 today. The date is earlier, but 23:10 is later
        // in the day, so the result is 1.
        Calendar late = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 10);
        late.add(Calendar.DATE, -1);
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 9);
        morning.set(Calendar.MINUTE, 0);

        assertEquals(1, HelperFunctions.compareTime(late.getTimeInMillis(), morning.getTimeInMillis()));
        assertEquals(-1, HelperFunctions.compareTime(morning.getTimeInMillis(), late.getTimeInMillis()));
        // The same hour and minute three days apart count as equal.
        assertEquals(0, HelperFunctions.compareTime(morning.getTimeInMillis(), morning.getTimeInMillis() + 3 * DAY));
    }

    /**
     * Builds a reminder marked as repeating, with the given repeat type and first firing time.
     * Each test then adds the fields its type needs.
     */
    private static ReminderFields repeating(int type, long dateTime) {
        ReminderFields reminder = new ReminderFields();
        reminder.setRepeat(true);
        reminder.setRepeatType(type);
        reminder.setDateTime(dateTime);
        return reminder;
    }

    @Test
    public void weeklyRepeatMovesToTheNextChosenDay() {
        // The start lies three days back, and the only chosen weekday is two days ahead. The next
        // firing is therefore that day at the start's time of day, down to the millisecond.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -3);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 2);
        expected.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
        expected.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
        expected.set(Calendar.SECOND, start.get(Calendar.SECOND));
        expected.set(Calendar.MILLISECOND, start.get(Calendar.MILLISECOND));

        ReminderFields reminder = repeating(1, start.getTimeInMillis());
        // Weekdays are given as Calendar DAY_OF_WEEK numbers in text form.
        reminder.setWeekdays(Integer.toString(expected.get(Calendar.DAY_OF_WEEK)));
        assertEquals(expected.getTimeInMillis(), HelperFunctions.getNextRepeatDateTime(reminder));

        // With no weekday chosen there is nothing to move to, and -1 is returned.
        reminder.setWeekdays("");
        assertEquals(-1, HelperFunctions.getNextRepeatDateTime(reminder));
    }

    @Test
    public void hourlyRepeatStaysWithinItsHours() {
        // The reminder runs from 9:00 to 17:00 yesterday, every two hours. Any result must be now
        // or later, an even number of hours after 9:00, and between 9:00 and 17:00 by the clock.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        start.add(Calendar.DATE, -1);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, 17);

        ReminderFields reminder = repeating(0, start.getTimeInMillis());
        reminder.setDailyFreq(2);
        reminder.setDateTimeStart(start.getTimeInMillis());
        reminder.setDateTimeEnd(end.getTimeInMillis());
        // now is read before the call, so a time computed during the call can only be equal or
        // later.
        long now = System.currentTimeMillis();
        long next = HelperFunctions.getNextRepeatDateTime(reminder);

        // On the hour, a step may land on the millisecond of the call
        assertTrue(next >= now);
        // 2 × HOUR = 7,200,000 ms. A remainder of zero means the result sits on the two-hour grid
        // that starts at 9:00.
        assertEquals(0, (next - start.getTimeInMillis()) % (2 * HOUR));
        assertTrue(HelperFunctions.compareTime(next, start.getTimeInMillis()) >= 0);
        assertTrue(HelperFunctions.compareTime(next, end.getTimeInMillis()) <= 0);

        // An end before the start can never be met
        reminder.setDateTimeEnd(start.getTimeInMillis() - HOUR);
        assertEquals(-1, HelperFunctions.getNextRepeatDateTime(reminder));
    }

    @Test
    public void monthlyAndYearlyRepeatsStepWholeIntervals() {
        // Type 2 steps by 30 days and type 3 by 360. Starting ten days back, one step lands 20 or
        // 350 days ahead.
        long tenDaysAgo = System.currentTimeMillis() - 10 * DAY;
        assertEquals(tenDaysAgo + 30 * DAY, HelperFunctions.getNextRepeatDateTime(repeating(2, tenDaysAgo)));
        assertEquals(tenDaysAgo + 360 * DAY, HelperFunctions.getNextRepeatDateTime(repeating(3, tenDaysAgo)));
        // A first firing still in the future is returned as it is.
        long future = System.currentTimeMillis() + DAY;
        assertEquals(future, HelperFunctions.getNextRepeatDateTime(repeating(2, future)));
    }
}
