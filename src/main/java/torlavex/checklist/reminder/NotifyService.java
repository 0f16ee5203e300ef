/*
 * Handles a fired reminder. onStartCommand looks up the reminder and checklist records by the
 * title in the intent and stops early if either is missing, the checklist's alarm flag is off, or
 * a weekly or daily repeat rule says not now. Otherwise it updates the stored unseen count and
 * badge, broadcasts to MainActivity, and then calls showNotification and/or playAlarm according to
 * the reminder's flags. Both display methods read reminderFields, clistTitle and notifyCount,
 * which onStartCommand sets, so they must run after it. playAlarm keeps its player in the static
 * alarmPlayer until a dialog button releases it.
 */
package torlavex.checklist.reminder;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import torlavex.checklist.MainActivity;
import torlavex.checklist.R;
import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.ReminderTone;
import torlavex.checklist.utility.TorlavexConstants.RepeatReminderType;
import torlavex.checklist.utility.TorlavexConstants.SettingsKey;

public class NotifyService extends Service
{
	/**
	 * Every reminder posts under this one id, so a newer reminder replaces the shown notification.
	 * On Oreo and above, the foreground copy uses notifyID+1, which is 2.
	 */
	public static int notifyID=1;
	// Binder given to clients
	private final IBinder mBinder = new ServiceBinder();

	/**
	 * Replaced on each start by the record from the database, and fetched again by id for Daily
	 * repeats before the time check.
	 */
	private ReminderFields reminderFields;
	/**
	 * Length in milliseconds of the single vibration used by showNotification.
	 */
	private int vibrateTime = 700;
	/**
	 * Set only on Oreo and above, while mNM is set only below it; every use sits behind the same
	 * SDK check, so the other one stays null.
	 */
	NotificationManager mNotificationManager;
	private String clistTitle;
	/**
	 * Total of unseen reminders, read from stored settings; it decides the title and whether
	 * CLIST_ID is attached.
	 */
	int notifyCount = 0;
	DBLogger dbLogger;
	AlertDialog dlg;
	private NotificationManagerCompat mNM;
	// The player of the last alarm; releasing it, here or when a checklist opens, stops its sound
	public static MediaPlayer alarmPlayer;

	/**
	 * Clears the notification left by an earlier reminder, using whichever manager matches the API
	 * level.
	 */
	@Override
	public void onCreate()
	{
		Log.i("NotifyService", "onCreate()");
		dbLogger = new DBLogger(getApplicationContext());

		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mNM = NotificationManagerCompat.from(this);
			mNM.cancel(notifyID);
		} else {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notifyID);
		}

		reminderFields = new ReminderFields();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		
		// An intent without extras does nothing, and every path returns START_NOT_STICKY.
		if(intent.getExtras() != null)
		{
			//Get title from intent
			clistTitle = intent.getStringExtra(TorlavexConstants.CHECKLIST_NAME);
			
			//Get details from database
			reminderFields = dbLogger.fetchReminderRecord(dbLogger.fetchClistIdFromTitle(clistTitle));
			ClistFields clistFields = dbLogger.fetchClistRecordByTitle(clistTitle);
			// A missing reminder or checklist record ends the start before anything is counted or
			// shown.
			if(reminderFields == null || clistFields == null)
				return START_NOT_STICKY;
			
			// Only a checklist whose alarm flag is exactly 1 goes on.
			if(clistFields.getHasAlarm() != 1)
				return START_NOT_STICKY;
			
			notifyCount = HelperFunctions.getNotifyCountKey(getApplicationContext());
			// Unseen ids are stored as one comma-separated string. For example, "3,7" becomes
			// ["3","7"], so reminder 7 firing again leaves the count alone, while reminder 9
			// raises it by one, is appended, and sets the badge to the new count. This runs before
			// the repeat checks below.
			final List items = Arrays.asList(HelperFunctions.getUnseenReminderIds(getApplicationContext()).split(","));
			
			//If this is a new notification add it to count and notify ids
			if(!items.contains(Long.toString(reminderFields.getReminderId()))) {
				notifyCount++;
				HelperFunctions.setNotifyCountKey(getApplicationContext(), notifyCount);
				HelperFunctions.addToUnseenReminderIds(getApplicationContext(), reminderFields.getReminderId());
				HelperFunctions.setBadge(getApplicationContext(), notifyCount);
			}
			
			//Check if we want to show this notification at this time
			if(reminderFields.isRepeat())
			{
				//Check if its right day
				if(RepeatReminderType.Weekly == reminderFields.getRepeatType())
				{
					Calendar cal = Calendar.getInstance();
					// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), matched by substring
					// against the stored weekdays. For example, Monday gives 2, so the reminder
					// shows only if the weekdays text contains "2".
					int day = cal.get(Calendar.DAY_OF_WEEK);
					Log.d("NotifyService", "Weekly alarm, Today: " + day + ", UserDays: " + reminderFields.getWeekdays());
					
					if(!reminderFields.getWeekdays().contains(Integer.toString(day)))
					{
						Log.d("NotifyService", "Skipping this day");
						return START_NOT_STICKY;
					}
				}
				//Check if we are less than the hour start or more than the hour end date
				else if(reminderFields.getRepeatType()==RepeatReminderType.Daily)
				{
					// The reminder is skipped when compareTime returns -1 against the start or 1
					// against the end; any other result lets it show.
					reminderFields = dbLogger.fetchReminderRecordFromId(reminderFields.getReminderId());
					if(-1 == HelperFunctions.compareTime(System.currentTimeMillis(), reminderFields.getDateTimeStart())
							|| 1 == HelperFunctions.compareTime(System.currentTimeMillis(), reminderFields.getDateTimeEnd()))
					{
						Log.d("NotifyService", "Skipping this hour");
						return START_NOT_STICKY;
					}
				}
			}
			
			// Sent only after all checks pass, and before any notification or dialog.
			reminderNotifyToMainActivity();
			
			Boolean isForeground = HelperFunctions.getAppForegroundCountKey(getApplicationContext());
			Boolean isNotify = intent.getBooleanExtra(TorlavexConstants.INTENT_IS_NOTIFY,false);
			
			Log.d("LocalService","APP_FOREGROUND_KEY: "+isForeground.toString()+" INTENT_IS_NOTIFY: "+isNotify.toString());

			// Notification and alarm are independent flags, so one reminder can trigger both.
			if(reminderFields.isNotification()){
				showNotification(isForeground);
			}
					
			if(reminderFields.isAlarm())
				playAlarm(isForeground);
		}
        
		return START_NOT_STICKY;
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered inside this app's process.
	 */
	private void reminderNotifyToMainActivity(){
		//Broadcast change in reminder config layout to MainActivity
		Intent intentMainAct = new Intent(TorlavexConstants.REMINDER_NOTIFY_BROADCAST);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentMainAct);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	/**
	 * Class for clients to access. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	 public class ServiceBinder extends Binder
	{
		 /**
		  * Lets a client bound in the same process call the service's methods directly.
		  */
		 NotifyService getService()
		 {
			 return NotifyService.this;
		 }
	}
	 
	 /**
	  * Builds the notification, plays sound or vibration by tone setting, posts it, then stops the
	  * service. When both flags are set, this stopSelf runs before playAlarm shows its dialog.
	  */
	 public void showNotification(boolean isForeground)
	 {
		 CharSequence message = "";
		 long when = System.currentTimeMillis();
		 
		 
		 Intent notificationIntent = new Intent(this,MainActivity.class);
		 
		 // A single unseen reminder carries its checklist id so MainActivity can open it; with
		 // several, MainActivity opens without one.
		 if(notifyCount == 1) //if more than one show generic msg
			 notificationIntent.putExtra("CLIST_ID", reminderFields.getClistId());
		 
		 // FLAG_CANCEL_CURRENT with request code notifyID replaces any earlier pending intent, so
		 // the extras always come from the latest reminder.
		 PendingIntent contentIntent = PendingIntent.getActivity(this, notifyID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		 
		 //Make content title
		 String title;
		 
		 // For example, a count of 3 gives "3 E-Checklist Reminders", and a count of 1 or 0 gives
		 // "<title> Reminder".
		 if(notifyCount > 1)
			 title=(notifyCount)+" E-Checklist Reminders";
		 else
			 title=clistTitle+" Reminder";

		 // This channel id must match the channel created below on Oreo and above.
		 NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(getApplicationContext(), "E_CH_ID_01")
	             .setSmallIcon(R.mipmap.ic_launcher)
	             .setContentTitle(title)
				 .setContentIntent(contentIntent)
				 .addAction(android.R.drawable.ic_lock_idle_alarm, "Click to view", contentIntent);

		 // Runs on every notification; Android keeps an existing channel's importance and updates
		 // only its name.
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			 String NOTIFICATION_CHANNEL_ID = "E_CH_ID_01";
			 NotificationChannel mChannel =
					 new NotificationChannel(NOTIFICATION_CHANNEL_ID, "EChecklist",
							 NotificationManager.IMPORTANCE_HIGH);
			 mNotificationManager.createNotificationChannel(mChannel);
		 }

		 if(!reminderFields.getNote().isEmpty()){
			 message=reminderFields.getNote();
			 notifyBuilder.setContentText(message);
		 }

		 // Only reminders without the alarm dialog get high priority and default vibration.
		 if(!reminderFields.isAlarm())
			 notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_VIBRATE);

		 // From Lollipop on, the launcher icon set above is swapped for the white checklist
		 // drawable.
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			 notifyBuilder.setSmallIcon(R.drawable.ic_playlist_add_check_white_24dp);
		 }

		 notifyBuilder.setOngoing(false);
		 notifyBuilder.setAutoCancel(true);
		 Notification notification = notifyBuilder.build();

		 // The sound plays through a separate MediaPlayer that releases itself on completion. Any
		 // exception here is printed and the notification is still posted.
		 try
		 {
			 Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 MediaPlayer mp = MediaPlayer.create(getApplicationContext(), notifySound);
			 if (mp != null)
				 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					 public void onCompletion(MediaPlayer player) {
						 player.release();
					 }
				 });
			 
			 Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			 
			 //Set tone based on ringer mode
			 if(reminderFields.getReminderTone()==ReminderTone.Default)
			 {
				 AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				 // Ringer vibrate mode gives vibration only, and normal mode gives sound and
				 // vibration; silent mode matches no case, so neither happens.
				 switch(audio.getRingerMode())
				 {
				 case AudioManager.RINGER_MODE_VIBRATE:
					 notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
					 vibrate(vibrator, vibrateTime);
					 break;
				 case AudioManager.RINGER_MODE_NORMAL:
					 notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
					 notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
					 if (mp != null)
						 mp.start();
					 break;
				 }
			 }
			 //Set tone based on preference
			 else
			 {
				 // An explicit tone ignores the ringer mode; values other than these three add
				 // nothing.
				 switch(reminderFields.getReminderTone())
				 {
				 case ReminderTone.Ring:
					 notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
					 if (mp != null)
						 mp.start();
					 break;
				 case ReminderTone.Vibrate:
					 notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
					 vibrate(vibrator, vibrateTime);
					 break;
				 case ReminderTone.Both:
					 notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
					 if (mp != null)
						 mp.start();
					 notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
					 vibrate(vibrator, vibrateTime);
					 break;
				 }
			 }
			 // A player that was never started has no completion callback, so it is released here.
			 if (mp != null && !mp.isPlaying())
				 mp.release();
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }

		 //On Oreo and above post through the channel manager and briefly go foreground
		 if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			 Log.d("NotifyService", "notify ID for foreground: "+ notifyID);
			 mNotificationManager.notify(notifyID, notification);
			 startForeground(notifyID+1,notification);
		 }else mNM.notify(notifyID,notification);

		 //remove from foreground
		 stopForeground(true);

		 stopSelf();
	 }

	 /**
	  * On Oreo and above, a one-shot VibrationEffect at default amplitude is used; older versions
	  * take the duration in milliseconds directly.
	  */
	 void vibrate(Vibrator vibrator,int time)
	 {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
		}else vibrator.vibrate(time);
	 }
	 
	 //Alarm-style reminder dialog with sound and vibration
	 protected void playAlarm(boolean isForeground)
	 {
		 // Any exception while building or showing the dialog is printed, and the reminder then
		 // has no alarm.
		 try
		 {
			 AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			 // An empty preference means no tone was chosen, and the system default alarm sound
			 // stays.
			 String alarmTone = preferences.getString(SettingsKey.ALARM_TONE_KEY, ""); // get user set tone from preferences
			 Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			 
			 if (alarmTone != "")
				 alarmSound = Uri.parse(alarmTone);
			 
			 // MediaPlayer.create returns null when the sound cannot be prepared, so every use
			 // checks mp. Keeping it in alarmPlayer lets other code stop it.
			 final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), alarmSound);
			 alarmPlayer = mp;
			 final Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			 long[] pattern = {0, 200, 500, 1000, 0, 200, 500, 1000, 0, 200, 500, 1000, 0, 200, 500, 1000, 0, 200, 500, 1000, 0, 200, 500, 1000};
			 
			 AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 
			 alert.setIcon(R.mipmap.ic_launcher);
			 alert.setTitle("E-Checklist Reminder");
			 if(reminderFields.getNote().isEmpty())
				 alert.setMessage("'"+clistTitle+"'");
			 else
				 alert.setMessage("'"+clistTitle+"'\n\n"+reminderFields.getNote());
			 
			 // View stops sound and vibration, dismisses the dialog, and opens MainActivity.
			 alert.setPositiveButton("View", new DialogInterface.OnClickListener()
			 {
				 public void onClick(DialogInterface dialog, int whichButton)
				 {
					 if(mp != null)
						 mp.release();
					 if(vibrator != null)
						 vibrator.cancel();
					 if(dlg != null)
						 dlg.dismiss();
					 
					 Intent intent=new Intent(getApplicationContext(),MainActivity.class);
					 // Reuses a MainActivity already at the top, delivering the intent to it
					 // instead of starting another instance. Started from a service, it needs a task.
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					 
					 // Same rule as the notification: the checklist id is attached only when
					 // exactly one reminder is unseen.
					 if(notifyCount == 1) //if more than one show generic msg
						 intent.putExtra("CLIST_ID", reminderFields.getClistId());
					 startActivity(intent);
				 }
			 });
			 
			 // AlertDialog buttons close the dialog themselves, so Dismiss only needs to stop
			 // sound and vibration.
			 alert.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
			 {
				 public void onClick(DialogInterface dialog, int whichButton)
				 {
					 if(mp != null)
						 mp.release();
					 if(vibrator != null)
						 vibrator.cancel();
				 }
			 });
			 
			 dlg = alert.create();
			 dlg.dismiss();
			 //Must be closed with one of the buttons
			 dlg.setCancelable(false);
			 Window window = dlg.getWindow();
			 
			// A dialog from a service needs a system window type. Below Oreo that is
			// TYPE_SYSTEM_ERROR with lock-screen flags; from Oreo on it is
			// TYPE_APPLICATION_OVERLAY, which Android allows only with the draw-over-other-apps
			// permission.
			if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				 window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
				 window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				 //Show over the lock screen and turn the screen on
				 window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}else {window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
			 
			 //Keep at the top without dimming behind
			 WindowManager.LayoutParams wlp = window.getAttributes();
			 // Shown at the top of the screen, with dimming cleared so the content behind stays
			 // visible.
			 wlp.gravity = Gravity.TOP;
			 wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			 window.setAttributes(wlp);
			 // Sound and vibration start only after the dialog is shown.
			 dlg.show();
			
			//if reminder tone is System Default then compare to ringer mode,
			if(reminderFields.getReminderTone()==ReminderTone.Default) {
				// Vibrate is the fallback when the ringer mode cannot be read. Silent mode matches
				// neither case, so only the dialog appears.
				int mode = AudioManager.RINGER_MODE_VIBRATE;
				if(audio!=null)
					try{mode=audio.getRingerMode();}
					catch(Exception ex){
						Log.d("NotifyService","Audio is null");
						ex.printStackTrace();
						mode = AudioManager.RINGER_MODE_VIBRATE;}
				switch(mode){
					case AudioManager.RINGER_MODE_VIBRATE:
						HelperFunctions.vibrate(vibrator, pattern);
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						if (mp != null)
							mp.start();
						break;
				}
			}
			//if not system default ,set accordingly
			else{
				// An explicit tone decides alone; values other than Ring, Vibrate and Both start
				// nothing.
				switch(reminderFields.getReminderTone())
				{
					case ReminderTone.Ring:if(mp != null)
								mp.start(); 
						   break;
					case ReminderTone.Vibrate:
						HelperFunctions.vibrate(vibrator, pattern);
						break;
					case ReminderTone.Both:if(mp != null)
							mp.start();
						   HelperFunctions.vibrate(vibrator, pattern);
						   break;
				}
			}
		}
		 catch (Exception e)
		 {
			e.printStackTrace();
		 }
	 }
}
