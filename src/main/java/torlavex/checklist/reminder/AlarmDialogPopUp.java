/*
 * Shows a reminder alert that plays sound and/or vibrates. onCreate copies the id, tone and note
 * from the launching intent's extras into a ReminderFields and builds the title, then asks to show
 * over the lock screen and finally calls popUpDialog. popUpDialog reads those fields, so the
 * extras must be present or reminderFields stays null. The Dismiss handler repeats the start
 * decision to stop what was started, then releases the player and finishes the activity.
 */
package torlavex.checklist.reminder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.ReminderTone;

/**
 * Activity shown when a reminder fires. It rebuilds the reminder from intent extras, starts sound
 * and/or vibration according to the tone, and stops them and closes on Dismiss.
 */
public class AlarmDialogPopUp extends Activity {

    /**
     * Built in onCreate from the checklist name: "Groceries" gives "'Groceries' reminder", and a
     * missing name gives "'null' reminder" through string concatenation.
     */
    private String reminderTitle;
    private String clistTitle;
    /**
     * Only the id, tone and note are filled in here; the other reminder fields keep their
     * defaults.
     */
    private ReminderFields reminderFields;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras!=null) {
            reminderFields = new ReminderFields();
            // Missing id or tone extras come back as -1.
            reminderFields.setReminderId(intent.getIntExtra(TorlavexConstants.INTENT_REMINDER_ID,-1));
            reminderFields.setReminderTone(intent.getIntExtra(TorlavexConstants.INTENT_REMINDER_TONE,-1));
            reminderFields.setNote(intent.getStringExtra(TorlavexConstants.INTENT_REMINDER_NOTE));
            clistTitle = intent.getStringExtra(TorlavexConstants.CHECKLIST_NAME);
            reminderTitle = "'" + clistTitle+"' reminder";
        }

        // Lock-screen flags are set before the dialog is created so the alert can appear over the
        // keyguard.
        showAlarmOnLockedScreen();
        popUpDialog();
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private void showAlarmOnLockedScreen()
    {
        try {
            // On API 27 and above the activity itself asks to show when locked and to turn the
            // screen on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            // On API 26 and above the keyguard is also asked to dismiss, so API 27+ runs both
            // blocks and API 26 runs only this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                km.requestDismissKeyguard(this, null);
            }
        }
        catch (Exception ex)
        {
            // A failure here is only printed; popUpDialog still runs afterwards.
            ex.printStackTrace();
        }
    }

    protected void popUpDialog() {
        try {
            // Audio manager, player and vibrator are final locals so the Dismiss listener can
            // capture the same instances to stop them.
            final AudioManager audio = (AudioManager) getApplicationContext()
                    .getSystemService(AUDIO_SERVICE);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), alarmSound);
            final Vibrator vibrator = (Vibrator) getApplicationContext()
                    .getSystemService(VIBRATOR_SERVICE);
            // Holds the same four values repeated six times, 24 entries in total.
            final long[] pattern = {0, 200, 500, 1000, 0, 200, 500, 1000, 0, 200, 500, 1000,
                    0, 200, 500, 1000, 0, 200, 500, 1000, 0, 200, 500, 1000};

            // The Default tone follows the current ringer mode: normal plays the alarm sound,
            // vibrate mode vibrates, and silent starts nothing.
            if(reminderFields.getReminderTone()==ReminderTone.Default){
                switch (audio.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        // use default alarm
                        mp.start();
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        // use default vibration
                        HelperFunctions.vibrate(vibrator, pattern);
                        break;
                }

            }

            else{
                // Other tones ignore the ringer mode; a value matching none of Ring, Vibrate or
                // Both starts nothing.
                switch (reminderFields.getReminderTone()){
                    case ReminderTone.Ring:
                        //start playing alarm
                        mp.start();
                        break;
                    case ReminderTone.Vibrate:
                        HelperFunctions.vibrate(vibrator, pattern);
                        break;
                    case ReminderTone.Both:
                        //start playing alarm
                        mp.start();
                        HelperFunctions.vibrate(vibrator, pattern);
                        break;
                }
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(reminderTitle);
            alert.setMessage(reminderFields.getNote());
            // Not cancelable, so Back or an outside touch cannot close it; only Dismiss stops the
            // output and finishes.
            alert.setCancelable(false);
            alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Dismiss pressed: stop the sound and vibration that were started

                    if(reminderFields.getReminderTone()==ReminderTone.Default) {
                        // The ringer mode is read again at dismiss time, so stopping matches
                        // starting only if the mode is unchanged since the dialog appeared.
                        switch (audio.getRingerMode()) {
                            case AudioManager.RINGER_MODE_NORMAL:
                                // use default alarm
                                mp.stop();
                                break;
                            case AudioManager.RINGER_MODE_SILENT:
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                // use default vibration
                                vibrator.cancel();
                                break;
                        }

                    }

                    else{
                        switch (reminderFields.getReminderTone()){
                            case ReminderTone.Ring:
                                mp.stop();
                                break;
                            case ReminderTone.Vibrate:
                                vibrator.cancel();
                                break;
                            case ReminderTone.Both:
                                mp.stop();
                                vibrator.cancel();
                                break;
                        }
                    }
                    // Release follows stop so the player's resources are freed before the activity
                    // finishes.
                    if (mp != null)
                        mp.release();
                    finish();
                }
            });


            AlertDialog dlg = alert.create();
            dlg.show();
        }
        catch (Exception e){
            // Any setup failure is printed and no dialog is shown.
            e.printStackTrace();
        }
    }

}
