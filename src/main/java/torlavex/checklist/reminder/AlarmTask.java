package torlavex.checklist.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

/**
 * Schedules, or cancels when toStart is false, the alarm that starts NotifyService for one
 * reminder.
 */
public class AlarmTask implements Runnable{

    // The reminder to pass to the background task
    private ReminderFields reminderFields;
    private String clistTitle;
    private boolean toStart;

    // The alarm manager
    private final AlarmManager am;

    // The context
    private final Context context;


    public AlarmTask(Context context, ReminderFields reminderFields, String clistTitle, boolean toStart) {
        this.context = context;
        this.am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        this.reminderFields = reminderFields;
        this.clistTitle = clistTitle;
        this.toStart = toStart;
    }


    /**
     * Sends the alarm to the alarm service
     */
    @Override
    public void run() {
                // The id, tone, note and checklist name extras are the keys AlarmDialogPopUp reads
                // back, so keep the names in step.
                Intent intent = new Intent(context, NotifyService.class);
                // Pass the text to Service
                intent.putExtra(TorlavexConstants.INTENT_REMINDER_ID, reminderFields.getReminderId());
                intent.putExtra(TorlavexConstants.INTENT_IS_NOTIFY, reminderFields.isNotification());
                intent.putExtra(TorlavexConstants.INTENT_IS_ALARM, reminderFields.isAlarm());
                intent.putExtra(TorlavexConstants.INTENT_REMINDER_TONE, reminderFields.getReminderTone());
                intent.putExtra(TorlavexConstants.INTENT_REMINDER_NOTE, reminderFields.getNote());
                intent.putExtra(TorlavexConstants.INTENT_REMINDER_REPEAT_TYPE, reminderFields.getRepeatType());
                intent.putExtra(TorlavexConstants.INTENT_REMINDER_WEEKDAYS, reminderFields.getWeekdays());
                intent.putExtra(TorlavexConstants.CHECKLIST_NAME, clistTitle);

                PendingIntent pendingIntent;
                // From API 26, an alarm-started service must run in the foreground, so
                // getForegroundService is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The reminder id, cast to int, is the request code. FLAG_CANCEL_CURRENT
                    // replaces any pending intent with the same id and an equal intent, and
                    // reminders sharing an int id share one slot.
                    pendingIntent = PendingIntent.getForegroundService(context, (int)reminderFields.getReminderId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    // Get the pending intent for the service
                    pendingIntent = PendingIntent.getService(context, (int)reminderFields.getReminderId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                Log.d("EChecklist","Notify service intent called");

                // Cancel only matches a pending intent built with the same request code and an
                // equal intent. Extras are ignored in that match, so cancelling needs only the
                // same id.
                if(toStart) {
                    // Set the alarm
                    if (!reminderFields.isRepeat()) {
                        // If the alarm has only one time, then put it on the AlarmManager.RTC_WAKEUP
                        am.set(AlarmManager.RTC_WAKEUP, reminderFields.getDateTime(), pendingIntent);
                    } else {
                        // Otherwise, put it on the RTC_WAKEUP and repeat it by every [monthly, weekly, or daily] basis.
                        long interval = HelperFunctions.getReminderInterval(reminderFields);
                        // Repeating alarms wake the device and may drift.
                        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, reminderFields.getDateTime(), interval, pendingIntent);
                    }
                }
                else{
                    am.cancel(pendingIntent);
                }
    }
}
