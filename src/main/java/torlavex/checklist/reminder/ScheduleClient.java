package torlavex.checklist.reminder;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.HelperFunctions;

/**
 * Binds to ScheduleService and forwards reminder alarm requests to it.
 * When started as a service it reschedules all active reminders.
 */
public class ScheduleClient extends Service
{
	// Binder given to clients
	private final IBinder mBinder = new ServiceBinder();
	// Hold a reference to the Service Interface
	private ScheduleService mBoundService;
	// The context to start the service from
	private Context mContext;
	/**
	 * Set only when started as a service, so the full reschedule runs once on the first connection
	 * and is then cleared.
	 */
	private boolean resetAlarms = false;
	// Use this to keep track if we have bound
	private boolean mIsBound;

	public ScheduleClient() {
	}

	/**
	 * Used as a plain helper holding the caller's context. doBindService must run before setting
	 * or cancelling alarms.
	 */
	public ScheduleClient(Context context)
	{
		mContext = context;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The binding is made from the application context.
		mContext = getApplicationContext();
		resetAlarms = true;
		doBindService();
		return START_NOT_STICKY;
	}
	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	public class ServiceBinder extends Binder
	{
		ScheduleClient getService()
		{
			return ScheduleClient.this;
		}
	}

	/**
	 * Method for clients to call in order to start the service
	 */
	public void doBindService()
	{
		mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set before the connection arrives. Binding is asynchronous, so mBoundService stays null
		// until onServiceConnected, and calls made before then only show the failure toast.
		mIsBound = true;
	}

	/**
	 * Method for clients to call in order to unbind from the service
	 */
	public void doUnbindService()
	{
		if (mIsBound)
		{
			// service local to the app
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Code for interfacing to the normal local Service in the same process
	 */
	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Interface with the local service in the same process, cast to local class, so we can call local methods
			mBoundService = ((ScheduleService.ServiceBinder) service).getService();

			//Reset all alarms
			if(resetAlarms) {
				// An exception skips only that reminder; one outside the loop ends it.
				try {
					DBLogger dbLogger = new DBLogger(mContext);
					
					Log.d("AutoStart", "Called");
					List<ReminderFields> list = dbLogger.fetchActiveReminderRecords();
					Date currDate = new Date();
					
					for(ReminderFields reminderItem : list)
					{
						try {
							Log.d("AutoStart", "Reminder: "+ reminderItem.getClistId());
							// Future reminders are registered unchanged. Past repeating ones move to
							// their next time, which is saved to the reminder and the checklist. Past
							// one-off reminders are left alone.
							if(reminderItem.getDateTime() > currDate.getTime())
								setAlarmForNotification(reminderItem, dbLogger.fetchClistTitleFromId(reminderItem.getClistId()));
							else if (reminderItem.isRepeat()) {
								long nextDateTime= HelperFunctions.getNextRepeatDateTime(reminderItem);
								//Update alarms with next date
								reminderItem.setDateTime(nextDateTime);
								setAlarmForNotification(reminderItem, dbLogger.fetchClistTitleFromId(reminderItem.getClistId()));
								dbLogger.updateReminderRecord(reminderItem);
								//Update checklist's alarm time
								ClistFields cListData = dbLogger.fetchClistRecordById(reminderItem.getClistId());
								cListData.setAlarmTime(nextDateTime);
								dbLogger.updateChecklistRecord(cListData);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
					Log.d("AutoStart", "Exception: "+ex.getMessage());
				}
				resetAlarms = false;
				// Started only for this reschedule, so it unbinds and stops
				doUnbindService();
				stopSelf();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mBoundService = null;
		}
	};

	public void setAlarmForNotification(ReminderFields reminderFields, String clistTitle)
	{
		// calls the methods on the service
		if(mBoundService == null)
			Toast.makeText(mContext, "Failed to set reminder", Toast.LENGTH_LONG).show();
		else
			mBoundService.setAlarm(reminderFields,clistTitle);
	}

	public void cancelAlarmForNotification(ReminderFields reminderFields, String clistTitle)
	{
		// calls the methods on the service
		if(mBoundService == null)
			Toast.makeText(mContext, "Failed to disable reminder", Toast.LENGTH_LONG).show();
		else
			mBoundService.cancelAlarm(reminderFields, clistTitle);
	}
}
