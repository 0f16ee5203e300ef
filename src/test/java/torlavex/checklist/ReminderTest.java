/*
 * Drives the checklist reminder flow under Robolectric. A Groceries checklist is stored and
 * opened, and its reminder dialog is filled through the date and time pickers, the spinners and
 * the repeat switch before Enable, Update or Disable is pressed. Results are checked in the
 * database, in the shadow AlarmManager's scheduled alarms and, once an alarm is fired by starting
 * NotifyService with its saved intent, in the shadow NotificationManager and the alarm pop-up.
 * Other tests store a passed reminder directly and check how opening the checklist, starting
 * ScheduleClient or starting NotifyService moves it on or switches it off.
 */
package torlavex.checklist;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.reminder.AlarmDialogPopUp;
import torlavex.checklist.reminder.NotifyService;
import torlavex.checklist.reminder.ScheduleClient;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTestBase {

    /**
     * Id of the stored Groceries checklist. It is set by openGroceries or storePastReminder and
     * read by the database and intent assertions.
     */
    private int clistId;
    /**
     * The latest reminder dialog. openReminderDialog must run before pickTime, choose, repeat or
     * save, because they all read it.
     */
    private AlertDialog reminderDialog;

    /**
     * Stores the checklist and opens ChecklistActivity on it as a normal launch, not one started
     * from an alarm.
     */
    private ChecklistActivity openGroceries() {
        clistId = storeChecklist("Groceries");
        Intent intent = new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries")
                .putExtra(TorlavexConstants.FROM_ALARM, false);
        ChecklistActivity activity = Robolectric.buildActivity(ChecklistActivity.class, intent).setup().get();
        // Lets posted work finish so the menu and the stored checklist are ready before the dialog
        // is opened.
        idle();
        return activity;
    }

    private void openReminderDialog(ChecklistActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_reminder);
        idle();
        // The menu click shows the reminder dialog, so it is the most recent AlertDialog at this
        // point.
        reminderDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // Picks a date and time in the picker that the given time field opens
    private void pickTime(int timeFieldId, Calendar time) {
        // Clicking the time field opens a picker dialog. That picker then becomes the latest
        // dialog, which the next line takes.
        reminderDialog.findViewById(timeFieldId).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.datePicker);
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        TimePicker clock = picker.findViewById(R.id.timePicker);
        clock.setHour(time.get(Calendar.HOUR_OF_DAY));
        clock.setMinute(time.get(Calendar.MINUTE));
        // The picker's positive button copies the chosen date and time back into the reminder
        // dialog. A time in the past is refused with a toast instead.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void choose(int spinnerId, int position) {
        ((Spinner) reminderDialog.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * Clicks the switch once, so it expects repeat to be off. A second call would turn repeat back
     * off before the type is chosen.
     */
    private void repeat(int type) {
        Switch repeat = reminderDialog.findViewById(R.id.repeatCheckBox);
        repeat.performClick();
        idle();
        choose(R.id.repeatTypeSpinner, type);
    }

    private String save() {
        reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView error = reminderDialog.findViewById(R.id.reminderErrorText);
        // Returns the dialog's error text only while it is visible. A null result means the save
        // passed validation.
        return error.getVisibility() == android.view.View.VISIBLE ? error.getText().toString() : null;
    }

    private static Calendar inMinutes(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are zeroed so the value can match the minute-precision time the
        // picker produces.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    // The picker sets the minute and clears the seconds
    private static void assertSameSecond(long expected, long actual) {
        // Integer division drops the milliseconds, so 1000 and 1999 both count as second 1 and
        // compare equal.
        assertEquals(expected / 1000, actual / 1000);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    // AlarmManager's alarm goes off: NotifyService starts with the alarm's intent
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The scheduled PendingIntent keeps the intent it wraps. The check makes sure the alarm
        // targets NotifyService before that intent is replayed.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotifyService.class.getName(), intent.getComponent().getClassName());
        // Starting the service with that intent stands in for the alarm going off.
        Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void oneShotReminderIsScheduledFiresAndOpensItsChecklist() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        // A time one minute in the past is refused at pick time with a toast. Nothing is set in
        // the dialog.
        pickTime(R.id.reminderTime, inMinutes(-1));
        assertEquals("Error: Time is in past", ShadowToast.getTextOfLatestToast());
        Calendar time = inMinutes(90);
        pickTime(R.id.reminderTime, time);
        ((TextView) reminderDialog.findViewById(R.id.reminderNote)).setText("buy early");
        // A null return means no validation error was shown and the reminder was saved.
        assertEquals(null, save());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertSameSecond(time.getTimeInMillis(), alarm.getTriggerAtMs());
        // It wakes the device
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        ClistFields clist = db.fetchClistRecordById(clistId);
        // Saving marks the checklist as having an alarm and stores the picked time on the
        // checklist record too.
        assertEquals(1, clist.getHasAlarm().intValue());
        assertTrue(db.fetchClistAlarmStatusByTitle("Groceries"));
        assertSameSecond(time.getTimeInMillis(), clist.getAlarmTime());

        fire(alarm);
        Notification notification = notifications().get(0);
        assertEquals("Groceries Reminder", shadowOf(notification).getContentTitle().toString());
        assertEquals("buy early", shadowOf(notification).getContentText().toString());
        // One fired reminder leaves the stored notify count at 1.
        assertEquals(1, HelperFunctions.getNotifyCountKey(app));

        // Tapping the notification starts MainActivity, and the CLIST_ID extra carries the
        // checklist's id.
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(clistId, view.getIntExtra("CLIST_ID", -1));
    }

    @Test
    public void oneShotTimeInThePastIsRefused() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        // The dialog starts at the present time, which has passed once Enable is pressed
        assertEquals("Time is in past", save());
    }

    @Test
    public void oneShotIsSavedAfterAnHourlyRepeatWasTurnedOff() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        repeat(TorlavexConstants.RepeatReminderType.Daily);
        ((Switch) reminderDialog.findViewById(R.id.repeatCheckBox)).performClick();
        idle();
        pickTime(R.id.reminderTime, inMinutes(90));
        assertEquals(null, save());
        // The stored record is not a repeat, even though a repeat type was chosen earlier.
        assertFalse(db.fetchReminderRecord(clistId).isRepeat());
    }

    @Test
    public void dailyRepeatWithinHoursRefusesAnEndBeforeItsStart() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        repeat(TorlavexConstants.RepeatReminderType.Daily);
        pickTime(R.id.reminderTime, atHour(10));
        // An end of 08:00 before a 10:00 start is refused, and the dialog stays open for the retry
        // below.
        pickTime(R.id.reminderTimeEnd, atHour(8));
        assertEquals("End time is before start time", save());

        pickTime(R.id.reminderTimeEnd, atHour(18));
        assertEquals(null, save());
        ReminderFields reminder = db.fetchReminderRecord(clistId);
        assertTrue(reminder.isRepeat());
        // The Daily choice is stored as repeat type 0.
        assertEquals(0, reminder.getRepeatType());
        assertEquals(0, HelperFunctions.compareTime(atHour(10).getTimeInMillis(), reminder.getDateTimeStart()));
        assertEquals(0, HelperFunctions.compareTime(atHour(18).getTimeInMillis(), reminder.getDateTimeEnd()));
        // The next trigger is moved to a time after now, even when today's 10:00 has already
        // passed.
        assertTrue(reminder.getDateTime() > System.currentTimeMillis());
        // A daily repeat with a start and an end fires every hour: 3,600,000 ms.
        assertEquals(HOUR, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    /**
     * Today at the given hour, minute 0. Seconds are left as they are.
     */
    private static Calendar atHour(int hour) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        return time;
    }

    /**
     * One hour in milliseconds, used to build the repeat intervals checked below.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void weeklyRepeatNeedsADay() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        repeat(TorlavexConstants.RepeatReminderType.Weekly);
        // Unchecks all seven weekday boxes so that no day is left selected.
        for (int day = 0; day < 7; day++)
            ((CheckBox) reminderDialog.findViewById(new int[]{R.id.weekdays_1, R.id.weekdays_2, R.id.weekdays_3,
                    R.id.weekdays_4, R.id.weekdays_5, R.id.weekdays_6, R.id.weekdays_7}[day])).setChecked(false);
        assertEquals("No day selected", save());

        ((CheckBox) reminderDialog.findViewById(R.id.weekdays_1)).setChecked(true);
        assertEquals(null, save());
        ReminderFields reminder = db.fetchReminderRecord(clistId);
        // Only the first box is checked, so the stored weekdays string is "1".
        assertEquals("1", reminder.getWeekdays());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(reminder.getDateTime());
        // Weekday "1" maps to Calendar day 1, which is Sunday, so the next trigger falls on a
        // Sunday.
        assertEquals(Calendar.SUNDAY, next.get(Calendar.DAY_OF_WEEK));
        assertTrue(reminder.getDateTime() > System.currentTimeMillis());
    }

    @Test
    public void monthlyAndYearlyRepeatsUseTheirIntervals() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        repeat(TorlavexConstants.RepeatReminderType.Monthly);
        Calendar time = inMinutes(30);
        pickTime(R.id.reminderTime, time);
        assertEquals(null, save());
        assertEquals(2, db.fetchReminderRecord(clistId).getRepeatType());
        // Monthly repeats use a fixed 30 days: 30 × 24 × 3,600,000 = 2,592,000,000 ms.
        assertEquals(30 * 24 * HOUR, alarms().peekNextScheduledAlarm().getIntervalMs());

        // Reopening the dialog on the same activity edits the saved reminder, so repeat is already
        // on and only the type changes.
        openReminderDialog(activity);
        choose(R.id.repeatTypeSpinner, TorlavexConstants.RepeatReminderType.Yearly);
        assertEquals(null, save());
        assertEquals(3, db.fetchReminderRecord(clistId).getRepeatType());
        // Yearly uses 360 × 24 hours = 31,104,000,000 ms. The next line checks that the monthly
        // alarm was replaced rather than joined.
        assertEquals(360 * 24 * HOUR, alarms().peekNextScheduledAlarm().getIntervalMs());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void updatesAndDisablesAReminder() {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        pickTime(R.id.reminderTime, inMinutes(60));
        save();

        openReminderDialog(activity);
        // With a reminder already saved, the positive button reads Update instead of Enable.
        assertEquals("Update", reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Calendar later = inMinutes(180);
        pickTime(R.id.reminderTime, later);
        save();
        // Updating keeps a single alarm and moves it to the new time.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertSameSecond(later.getTimeInMillis(), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        openReminderDialog(activity);
        // The negative button disables the reminder. It clears the checklist's alarm flag and
        // cancels the scheduled alarm.
        reminderDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, db.fetchClistRecordById(clistId).getHasAlarm().intValue());
        assertFalse(db.fetchClistAlarmStatusByTitle("Groceries"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    // Sets a reminder of the given kind, fires it, and says whether a notification and an alarm came
    private boolean[] fireReminderOfKind(int kind) {
        ChecklistActivity activity = openGroceries();
        openReminderDialog(activity);
        pickTime(R.id.reminderTime, inMinutes(30));
        // Index into the reminder preference spinner, for example ReminderPrefType.Notification.
        choose(R.id.reminderPrefSinner, kind);
        // Vibrate is chosen so the shadow Vibrator can show whether an alarm sounded.
        choose(R.id.reminderToneSinner, TorlavexConstants.ReminderTone.Vibrate);
        save();
        // Clears the recorded dialogs so the reminder dialog left open is not taken for the alarm
        // pop-up.
        ShadowAlertDialog.reset();
        fire(alarms().peekNextScheduledAlarm());
        AlertDialog alarm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A null or hidden latest dialog means no alarm pop-up came with this kind.
        boolean alarmShown = alarm != null && alarm.isShowing();
        if (alarmShown) {
            assertEquals("'Groceries'", shadowOf(alarm).getMessage().toString());
            assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
            // "View" opens the main screen on this checklist
            alarm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), view.getComponent().getClassName());
            assertEquals(clistId, view.getIntExtra("CLIST_ID", -1));
        }
        return new boolean[]{!notifications().isEmpty(), alarmShown};
    }

    @Test
    public void notificationOnly() {
        boolean[] shown = fireReminderOfKind(TorlavexConstants.ReminderPrefType.Notification);
        assertTrue(shown[0]);
        assertFalse(shown[1]);
        // It can be swiped away
        assertEquals(0, notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void alarmOnly() {
        boolean[] shown = fireReminderOfKind(TorlavexConstants.ReminderPrefType.Alarm);
        assertFalse(shown[0]);
        assertTrue(shown[1]);
    }

    @Test
    public void notificationAndAlarm() {
        boolean[] shown = fireReminderOfKind(TorlavexConstants.ReminderPrefType.Both);
        assertTrue(shown[0]);
        assertTrue(shown[1]);
    }

    // A stored reminder whose time has passed
    private ReminderFields storePastReminder(boolean repeat) {
        clistId = storeChecklist("Groceries");
        ReminderFields reminder = new ReminderFields();
        reminder.setClistId(clistId);
        reminder.setRepeat(repeat);
        reminder.setRepeatType(TorlavexConstants.RepeatReminderType.Monthly);
        reminder.setDateTime(System.currentTimeMillis() - HOUR);
        db.insertReminderRecord(reminder);
        ClistFields clist = db.fetchClistRecordById(clistId);
        clist.setHasAlarm(1);
        clist.setAlarmTime(reminder.getDateTime());
        db.updateChecklistRecord(clist);
        return db.fetchReminderRecord(clistId);
    }

    @Test
    public void openingAChecklistSwitchesOffAPassedReminderOrMovesARepeatOn() {
        storePastReminder(false);
        // This intent carries no FROM_ALARM extra. Opening the activity is what checks the stored
        // reminder.
        Robolectric.buildActivity(ChecklistActivity.class, new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries")).setup();
        assertEquals(0, db.fetchClistRecordById(clistId).getHasAlarm().intValue());
        // A passed one-shot reminder is switched off, and the checklist's alarm time becomes -1.
        assertEquals(-1, db.fetchClistRecordById(clistId).getAlarmTime());

        // Deletes the checklist so the second case starts from a new record and id.
        db.deleteChecklistRecord("Groceries");
        ReminderFields reminder = storePastReminder(true);
        Robolectric.buildActivity(ChecklistActivity.class, new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries")).setup();
        assertEquals(1, db.fetchClistRecordById(clistId).getHasAlarm().intValue());
        // A passed monthly repeat stays on and moves forward one interval: (now − 1 h) + 30 days.
        assertEquals(reminder.getDateTime() + 30 * 24 * HOUR, db.fetchClistRecordById(clistId).getAlarmTime());
    }

    @Test
    public void startedScheduleClientReschedulesActiveReminders() {
        ReminderFields reminder = storePastReminder(true);

        // Starting ScheduleClient with no extras reschedules every active stored reminder.
        Robolectric.buildService(ScheduleClient.class).create().startCommand(0, 1);
        idle();

        long next = reminder.getDateTime() + 30 * 24 * HOUR;
        // The new trigger, the reminder's time and the checklist's alarm time all become the old
        // time plus 30 days.
        assertEquals(next, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(next, db.fetchReminderRecord(clistId).getDateTime());
        assertEquals(next, db.fetchClistRecordById(clistId).getAlarmTime());
    }

    private Intent notifyIntent() {
        return new Intent(app, NotifyService.class).putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries");
    }

    @Test
    public void notifyServiceSkipsOtherDaysAndHoursAndCountsEachReminderOnce() {
        ReminderFields reminder = storePastReminder(true);
        Calendar now = Calendar.getInstance();
        reminder.setRepeatType(TorlavexConstants.RepeatReminderType.Weekly);
        // Day of week modulo 7, plus 1, gives tomorrow's day. Saturday (7) gives 1, Sunday; Monday
        // (2) gives 3. Today is therefore never listed, and the service posts nothing.
        reminder.setWeekdays(Integer.toString(now.get(Calendar.DAY_OF_WEEK) % 7 + 1));
        db.updateReminderRecord(reminder);
        Robolectric.buildService(NotifyService.class, notifyIntent()).create().startCommand(0, 1);
        assertTrue(notifications().isEmpty());

        // Hours that leave the present time out, then the whole day
        int outside = now.get(Calendar.HOUR_OF_DAY) < 12 ? 13 : 1;
        reminder.setRepeatType(TorlavexConstants.RepeatReminderType.Daily);
        reminder.setDateTimeStart(atHour(outside).getTimeInMillis());
        reminder.setDateTimeEnd(atHour(outside + 1).getTimeInMillis());
        db.updateReminderRecord(reminder);
        Robolectric.buildService(NotifyService.class, notifyIntent()).create().startCommand(0, 1);
        assertTrue(notifications().isEmpty());

        // A window from 00:00 to 23:59 covers any time of day, so the reminder now fires.
        reminder.setDateTimeStart(atHour(0).getTimeInMillis());
        Calendar lastMinute = atHour(23);
        lastMinute.set(Calendar.MINUTE, 59);
        reminder.setDateTimeEnd(lastMinute.getTimeInMillis());
        db.updateReminderRecord(reminder);
        Robolectric.buildService(NotifyService.class, notifyIntent()).create().startCommand(0, 1);
        // A second start leaves one notification and keeps the count at 1, so a reminder is
        // counted only once.
        Robolectric.buildService(NotifyService.class, notifyIntent()).create().startCommand(0, 1);
        assertEquals(1, notifications().size());
        assertEquals(1, HelperFunctions.getNotifyCountKey(app));
    }

    @Test
    public void alarmPopUpRunsFromItsExtras() {
        Intent intent = new Intent(app, AlarmDialogPopUp.class)
                .putExtra(TorlavexConstants.INTENT_REMINDER_TONE, TorlavexConstants.ReminderTone.Vibrate)
                .putExtra(TorlavexConstants.INTENT_REMINDER_NOTE, "buy early")
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries");
        // AlarmDialogPopUp runs only from the tone, note and checklist name in its intent. No
        // stored reminder is involved.
        AlarmDialogPopUp popUp = Robolectric.buildActivity(AlarmDialogPopUp.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("'Groceries' reminder", shadowOf(dialog).getTitle().toString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the dialog stops the vibration and finishes the pop-up activity.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(popUp.isFinishing());
    }
}
