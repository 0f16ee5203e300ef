/*
 * Lets bound clients set or cancel a reminder's alarm. A client binds, calls getService on the
 * returned ServiceBinder to reach this instance, then calls setAlarm or cancelAlarm. Each of those
 * builds a new AlarmTask for that one call and calls its run method.
 */
package torlavex.checklist.reminder;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import torlavex.checklist.recordfields.ReminderFields;

/**
 * Bound service that sets or cancels a reminder's alarm through AlarmTask.
 */
public class ScheduleService extends Service {

    // Binder given to clients
    private final IBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setAlarm(ReminderFields reminderFields, String clistTitle) {
        // The last constructor argument is the only difference between the two methods: true here,
        // false in cancelAlarm.
        new AlarmTask(this, reminderFields, clistTitle, true).run();
    }

    public void cancelAlarm(ReminderFields reminderFields, String clistTitle) {
        new AlarmTask(this, reminderFields, clistTitle, false).run();
    }
}
