/*
 * Shared static helpers for the checklist app. They keep app state in SharedPreferences:
 * notification counts, unseen reminder ids, flags, purchases, backup and install times. They also
 * show dialogs and toasts, send a launcher badge broadcast, and format dates and prices. They work
 * out the next time a repeating reminder fires. Most preference values live in the
 * REMINDERS_PREFERENCES file. Event, state and purchase flags each get their own file, named after
 * their key. The `sdf` formatter and the `progress` dialog are static and shared by every caller,
 * and `convertTimeToDateStr` replaces `sdf` on each call.
 */
package torlavex.checklist.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import torlavex.checklist.IAPActivity;
import torlavex.checklist.MainActivity;
import torlavex.checklist.R;
import torlavex.checklist.database.SqlDbManager;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.TorlavexConstants.RepeatReminderType;

public class HelperFunctions {
    /**
     * The single progress dialog for the whole app. `showProgressBar` only creates a new one when
     * this is null or not showing, so two overlapping calls share one dialog.
     */
    static ProgressDialog progress=null;
    /**
     * The last info dialog built by `showEventInfo`. It is kept as a field and replaced on each
     * call.
     */
    static Dialog infoDialog;
    /**
     * The shared date-time formatter. `convertTimeToDateStr` overwrites it to match the user's
     * date format setting, so its pattern depends on the last call made.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat(TorlavexConstants.DD_MM_YY_HH_MM, Locale.ENGLISH);
    /**
     * Replaces the shared formatter for every later caller until `convertTimeToDateStr` sets it
     * again.
     */
    public static void setSdf(SimpleDateFormat sdf) {
        HelperFunctions.sdf = sdf;
    }

    /**
     * The divisors and multipliers used to turn prices into and out of "k", "m" and "b" suffixed
     * strings.
     */
    public static Float THOUSAND = 1000F;
    public static Float MILLION = 1000000F;
    public static Float BILLION = 1000000000F;

    /**
     * True when the stored baseline from `setLastInstallTime` differs from the package's current
     * lastUpdateTime. If no baseline was ever stored, the default of 0 is compared, which gives
     * true. Returns false if the package cannot be found.
     */
    public static boolean isAppUpdate(Context context) {
        try {
            long lastInstallTime = HelperFunctions.getLastInstallTime(context);
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            Log.d("lastInstallTime: ", lastInstallTime+", lastUpdateTime: "+lastUpdateTime);
            return lastInstallTime != lastUpdateTime;
        }

        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Reads a boolean from REMINDERS_PREFERENCES and returns false if it was never written.
     */
    public static boolean getAppForegroundCountKey(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        boolean appForegroundState = sharedpreferences.getBoolean(TorlavexConstants.APP_FOREGROUND_KEY, false);
        return appForegroundState;
    }

    /**
     * The stored notification count, or 0 if none was ever saved.
     */
    public static int getNotifyCountKey(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        int countNotify = sharedpreferences.getInt(TorlavexConstants.NOTIFY_COUNT_KEY, 0);
        return countNotify;
    }

    public static void setAppForegroundCountKey(Context context, Boolean isForeground){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(TorlavexConstants.APP_FOREGROUND_KEY, isForeground);
        editor.commit();
    }

    public static void setNotifyCountKey(Context context, int count){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(TorlavexConstants.NOTIFY_COUNT_KEY, count);
        editor.commit();
    }

    /**
     * Keeps ids as a comma-terminated string by reading it, appending and writing it back. For
     * example, "" becomes "5," and then "5,9,". Duplicate ids are appended again.
     */
    public static void addToUnseenReminderIds(Context context, long reminderId){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        String ids = getUnseenReminderIds(context);
        ids += Long.toString(reminderId) + ",";
        editor.putString(TorlavexConstants.NOTIFY_UNSEEN_IDS, ids);
        editor.commit();
    }

    public static String getUnseenReminderIds(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        return sharedpreferences.getString(TorlavexConstants.NOTIFY_UNSEEN_IDS, "");
    }

    /**
     * Stores the count and pushes it to the launcher badge so both match. A null context does
     * nothing.
     */
    public static void setNotifyAndBadgeCount(Context context, int count){
        if(context != null){
            setNotifyCountKey(context, count);
            setBadge(context, count);
        }
    }

    /**
     * Writes a count of 0 and an empty unseen-id list, then sets the badge to 0.
     */
    public static void decrementNotifyAndBadgeCount(Context context, long reminderId){
        int count = 0;
        if(context != null){
            SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(TorlavexConstants.NOTIFY_COUNT_KEY, count);
            editor.putString(TorlavexConstants.NOTIFY_UNSEEN_IDS, "");

            // The commit runs before the badge update so the stored count is already 0 when the
            // badge shows it.
            editor.commit();
            setBadge(context, count);
        }
    }

    /**
     * Sends the badge-count broadcast naming this package and its launcher activity. Any exception
     * is only printed, so badge support is best effort.
     */
    public static void setBadge(Context context, int count) {
        try{
            String launcherClassName = getLauncherClassName(context);
            // With no launcher activity in this package there is no class name to send, so nothing
            // is broadcast.
            if (launcherClassName == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Uses a preferences file named after the key itself, so `getStateKey` must be given the same
     * key to find the value. It returns "" when the value is missing.
     */
    public static void setStateKey(Context context, String key, String value){
        SharedPreferences sharedpreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStateKey(Context context, String key){
        SharedPreferences sharedpreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String value = sharedpreferences.getString(key, "");
        return value;
    }

    /**
     * Each product id gets its own preferences file, holding one boolean under the same id.
     */
    public static void setPurchaseStatus(Context context, String productId, Boolean value){
        SharedPreferences sharedpreferences = context.getSharedPreferences(productId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(productId, value);
        editor.commit();
    }

    public static void setEventKey(final Context context, final String key, Boolean value){
        SharedPreferences sharedpreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static Boolean getEventKey(Context context, String key){
        SharedPreferences sharedpreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Boolean eventValue = sharedpreferences.getBoolean(key, false);
        return eventValue;
    }

    /**
     * Returns the stored purchase flag, or false if none exists.
     */
    public static Boolean getPurchaseStatus(Context context, String productId){
        SharedPreferences sharedpreferences = context.getSharedPreferences(productId, Context.MODE_PRIVATE);
        // The permanent remove-ads product also counts as purchased while `isFreePeriod` is true,
        // whatever flag is stored.
        if(IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT.equals(productId)){
            if(isFreePeriod(context)){
                return true;
            }
        }
        Boolean purchased = sharedpreferences.getBoolean(productId, false);
        return purchased;
    }

    /**
     * Shows a usage-info dialog once per key, unless its "do not show" flag is already set.
     * Tapping Ok only closes the dialog.
     */
    public static void showEventInfo(final Activity activity, LayoutInflater inflater, final String key){
        if (HelperFunctions.getEventKey(activity, key)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Usage Info");
        builder.setView(inflater.inflate(R.layout.show_info_dialog_layout, null))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        infoDialog = builder.create();
        infoDialog.show();
        // The text view is looked up after show(), because an AlertDialog installs its content
        // views only when it is shown.
        if(TorlavexConstants.EventInfoKey.EVENT_OPEN_DEFAULT.equals(key)) {
            ((TextView) infoDialog.findViewById(R.id.alertDialog)).setText("Checklists which are not assigned any category appears in '(Default)'.");
        }
        // Any click on the checkbox, whether it checks or unchecks it, stores true for this key,
        // so the dialog is skipped from then on.
        CheckBox doNotShow = infoDialog.findViewById(R.id.doNotShow);
        doNotShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb != null) {
                    HelperFunctions.setEventKey(activity, key, true);
                }
            }
        });
    }

    /**
     * Stores the time of the last backup. `getLastBackupTime` returns -1 when no backup time was
     * ever saved.
     */
    public static void setLastBackupTime(Context context, Long value){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(TorlavexConstants.LAST_BACKUP_TIME_KEY, value);
        editor.commit();
    }

    public static Long getLastBackupTime(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        Long value = sharedpreferences.getLong(TorlavexConstants.LAST_BACKUP_TIME_KEY, -1);
        return value;
    }

    /**
     * Records the package's current lastUpdateTime as the baseline used by `isAppUpdate`. This
     * must run after an install or update is handled, or `isAppUpdate` keeps returning true.
     */
    public static void setLastInstallTime(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        try {
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong(TorlavexConstants.LAST_INSTALL_TIME_KEY, lastUpdateTime);
            editor.commit();
        }catch(PackageManager.NameNotFoundException e ){
            e.printStackTrace();
        }
    }

    public static Long getLastInstallTime(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        Long value = sharedpreferences.getLong(TorlavexConstants.LAST_INSTALL_TIME_KEY, 0);
        return value;
    }

    /**
     * The package manager sets firstInstallTime and lastUpdateTime to the same value until the
     * first update, so equality means no update has been installed since. Returns false if the
     * package cannot be found.
     */
    public static boolean isFirstInstall(Context context){
        try{
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            Log.d("firstInstallTime: ", firstInstallTime+", lastUpdateTime: "+lastUpdateTime);
            return firstInstallTime == lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * The inverse of `isFirstInstall`, except that a missing package gives false for both.
     */
    public static boolean isInstallFromUpdate(Context context){
        try{
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            return firstInstallTime != lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Works from the package's firstInstallTime and the current clock, and returns false if the
     * package lookup fails.
     */
    public static boolean isFreePeriod(Context context){
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            Log.d("firstInstallTime ", firstInstallTime+", currentTime: "+currentTime);
            // The day count is the elapsed milliseconds divided by 86,400,000 using long division,
            // which truncates toward zero. For example, 36 hours elapsed gives 1.
            Log.d("Install time ", Long.toString((currentTime- firstInstallTime)/(24*60*60*1000)));
            return  (currentTime- firstInstallTime)/(24*60*60*1000)<0;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            return false;
        }
    }

    public static void setAccountEmailId(Context context, String value){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(TorlavexConstants.ACCOUNT_EMAIL_ID_KEY, value);

        editor.commit();
    }

    /**
     * Returns null, not "", when no email has been saved.
     */
    public static String getAccountEmailId(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(TorlavexConstants.REMINDERS_PREFERENCES, Context.MODE_PRIVATE);
        return sharedpreferences.getString(TorlavexConstants.ACCOUNT_EMAIL_ID_KEY, null);
    }

     /**
      * Asks the package manager for all MAIN/LAUNCHER activities and returns the class of the
      * first one whose package matches this app, ignoring case. Returns null if none matches.
      */
     public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

    /**
     * Shows a long toast centred on screen. A null context or a null or empty message shows
     * nothing, and exceptions are printed, not thrown.
     */
    public static void showToast(Context context, String msg){
        try{
            if(context!=null && msg != null && !msg.isEmpty()) {
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until `dismissProgressBar` is
     * called.
     */
    public static void showProgressBar(Context context, String msg){
        if(progress!=null && progress.isShowing()){
            return;
        }else{
            progress = ProgressDialog.show(context, null, msg, false, false);
        }
    }
    /**
     * The dialog is made cancelable before cancel() is called. The reference is kept, and since
     * the dialog is no longer showing, the next `showProgressBar` call creates a new one.
     */
    public static void dismissProgressBar(){
        if(progress!=null) {
            progress.setCancelable(true);
            progress.cancel();
        }
    }

    /**
     * Returns true as soon as the system reports any active network record, and false for a null
     * context.
     */
    public static boolean haveNetworkConnection(Context context) {
        if(context == null){
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * Formats a time with the pattern chosen by the date format setting. The date part is replaced
     * by Today, Tomorrow or Yesterday when it matches. Returns null if the setting lookup or
     * formatting fails.
     */
    public static String convertTimeToDateStr(Context context, long time) {
        try {
            SimpleDateFormat onlyDateFormat = new SimpleDateFormat(TorlavexConstants.DD_MM_YY, Locale.ENGLISH);
            // The MM/DD setting switches both the shared `sdf` and the date-only format. Any other
            // setting uses the DD/MM patterns.
            if (MainActivity.getSettingsData(context).getDateFormat().equals(TorlavexConstants.DateFormat.MMDD)) {
                sdf = new SimpleDateFormat(TorlavexConstants.MM_DD_YY_HH_MM, Locale.ENGLISH);
                onlyDateFormat = new SimpleDateFormat(TorlavexConstants.MM_DD_YY, Locale.ENGLISH);
            }else{
                onlyDateFormat = new SimpleDateFormat(TorlavexConstants.DD_MM_YY, Locale.ENGLISH);
                sdf = new SimpleDateFormat(TorlavexConstants.DD_MM_YY_HH_MM, Locale.ENGLISH);
            }
            Date timeGiven = new Date(time);
            // `dateStr` holds the full date and time. The date-only strings built below are found
            // inside it by substring, so each date-only pattern must appear as the start of the
            // matching full pattern.
            String dateStr = sdf.format(timeGiven);

            try {
                Date todayDate = new Date();
                String todayDateStr = onlyDateFormat.format(todayDate);
                Calendar c = Calendar.getInstance();
                c.setTime(todayDate);
                c.add(Calendar.DATE, 1);
                Date tomorrowDate = c.getTime();
                String tomorrowDateStr = onlyDateFormat.format(tomorrowDate);

                c.setTime(todayDate);
                c.add(Calendar.DATE, -1);
                Date yesterdayDate = c.getTime();
                String yesterdayDateStr = onlyDateFormat.format(yesterdayDate);

                long diffDays = TimeUnit.MILLISECONDS.toDays(todayDate.getTime() - timeGiven.getTime());
                // For example, if today formats as "05/03/24" and the full string is "05/03/24
                // 14:30", the result is "Today 14:30". Today is checked first, then tomorrow, then
                // yesterday.
                if (dateStr.contains(todayDateStr)) {
                    dateStr = dateStr.replace(todayDateStr, "Today");
                } else if (dateStr.contains(tomorrowDateStr)) {
                    dateStr = dateStr.replace(tomorrowDateStr, "Tomorrow");
                } else if (dateStr.contains(yesterdayDateStr)) {
                    dateStr = dateStr.replace(yesterdayDateStr, "Yesterday");
                }else{
                    dateStr = sdf.format(timeGiven);
                    // With the DDMON setting and a time in the current year, the result is written
                    // as day, short month and time, for example "5 Mar 14:30". Other years keep
                    // the numeric format.
                    if (MainActivity.getSettingsData(context).getDateFormat().equals(TorlavexConstants.DateFormat.DDMON)) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(timeGiven);
                        Calendar today = Calendar.getInstance();
                        if (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                            dateStr = cal.get(Calendar.DAY_OF_MONTH) + " " + theMonth(cal.get(Calendar.MONTH)) + " " + getTimeFromCalendar(cal);
                            Log.d("HelperFunctions", "Readable date: " + dateStr);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while building the relative label falls back to the plain formatted
                // string.
                e.printStackTrace();
                dateStr = sdf.format(timeGiven);
            }
            return dateStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares only the hour of day, then the minute, in the default time zone, and returns 1, -1
     * or 0. The date and seconds are ignored, so 23:10 on Monday compares as later than 09:00 on
     * Friday.
     */
    public static int compareTime(long t1, long t2){
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(t1);
        cal2.setTimeInMillis(t2);
        if(cal1.get(Calendar.HOUR_OF_DAY)>cal2.get(Calendar.HOUR_OF_DAY)){
            return 1;
        }
        else if(cal1.get(Calendar.HOUR_OF_DAY)<cal2.get(Calendar.HOUR_OF_DAY)){
            return -1;
        }
        else{
            if(cal1.get(Calendar.MINUTE)>cal2.get(Calendar.MINUTE)){
                return 1;
            }
            else if(cal1.get(Calendar.MINUTE)<cal2.get(Calendar.MINUTE)){
                return -1;
            }
            else{
                return 0;
            }
        }
    }

    /**
     * Returns the 24-hour time as "HH:mm" with each part padded to two digits. For example, 7
     * hours and 5 minutes gives "07:05".
     */
    public static String getTimeFromCalendar(long time){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
        String min = ""+cal.get(Calendar.MINUTE);
        if(hour.length()<2){
            hour = "0"+hour;
        }
        if(min.length()<2){
            min = "0"+min;
        }
        return hour+":"+min;
    }

    /**
     * Same padding as the overload that takes milliseconds, but it reads from a calendar the
     * caller has already set.
     */
    public static String getTimeFromCalendar(Calendar cal){
        String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
        String min = ""+cal.get(Calendar.MINUTE);
        if(hour.length()<2){
            hour = "0"+hour;
        }
        if(min.length()<2){
            min = "0"+min;
        }
        return hour+":"+min;
    }

    /**
     * `month` uses Calendar's zero-based months, so 0 gives "Jan" and 11 gives "Dec". Any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public static String theMonth(int month){
        String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        return monthNames[month];
    }

    /**
     * Returns the step, in milliseconds, that `getNextRepeatDateTime` adds to a reminder time. The
     * default and weekly step is one day (86,400,000 ms), and weekday filtering is done by the
     * caller.
     */
    public static long getReminderInterval(ReminderFields reminderFields){
        long interval = 86400000L;
        if(reminderFields.getRepeatType() == RepeatReminderType.Weekly){
            interval = 86400000L;
        }
        else if(reminderFields.getRepeatType() == RepeatReminderType.Daily){
            // For the daily type, `getDailyFreq` is read as hours. For example, 3 gives 10,800,000
            // ms.
            interval = (reminderFields.getDailyFreq()) * 3600000L;
        }
        else if(reminderFields.getRepeatType() == RepeatReminderType.Monthly){
            // The monthly unit is a fixed 30 days (2,592,000,000 ms), not a calendar month.
            interval = (reminderFields.getDailyFreq()) * 2592000000L;
        }else if(reminderFields.getRepeatType() == RepeatReminderType.Yearly){
            // The yearly unit is a fixed 360 days (31,104,000,000 ms).
            interval = (reminderFields.getDailyFreq()) * 31104000000L;
        }
        return interval;
    }

    /**
     * Starts from the reminder's stored time and steps forward until it is in the future. Weekly
     * and daily reminders are then checked against their weekday or time window. Returns -1 when
     * no fitting slot is found within the search limit.
     */
    public static long getNextRepeatDateTime(ReminderFields reminderFields){
        long interval = getReminderInterval(reminderFields);
        long nextDateTime = reminderFields.getDateTime();

        // Each pass adds one interval, so a reminder stored 3 days ago with a one-day step
        // advances 3 or 4 times, ending at the first time later than now.
        while(System.currentTimeMillis() > nextDateTime){
            nextDateTime += interval;
        }

        // Weekdays are matched against Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday,
        // using a substring test on `getWeekdays()`.
        if(RepeatReminderType.Weekly == reminderFields.getRepeatType()){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(nextDateTime);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // The loop runs at most 8 times, from 7 down to 0. If no selected weekday is met in
            // that span, `i` ends at -1 and the method returns -1.
            int i = 7;
            // Advance day by day until a selected weekday is reached.
            for(; i > -1; i-- ){
                if(!reminderFields.getWeekdays().contains(Integer.toString(dayOfWeek))){
                    nextDateTime += interval;
                    c.setTimeInMillis(nextDateTime);
                    dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                }else{
                    break;
                }
            }
            if(i>-1){
                return nextDateTime;
            }else{
                nextDateTime = -1;
            }
        }else if(reminderFields.getRepeatType() == RepeatReminderType.Daily){
            // hourly logic only accounts for start time and end time for now.
            int i = 1560;
            // Steps forward while the time of day is before the start time or after the end time,
            // comparing only hours and minutes. For example, with a 2-hour step, a 09:00 start and
            // a 17:00 end, 19:00 moves to 21:00, 23:00 and so on until it lands inside the window.
            while(-1 == compareTime(nextDateTime, reminderFields.getDateTimeStart()) || 1 == compareTime(nextDateTime, reminderFields.getDateTimeEnd())){
                nextDateTime += interval;
                // The counter allows 1,561 steps. The next step after that returns -1, which
                // bounds the search when no step ever lands in the window.
                if(i>=0){
                    i--;
                }else{
                    return -1;
                }
            }
            return nextDateTime;

        }
        return nextDateTime;
    }

    /**
     * Writes a price with two decimals and a suffix, in the default locale's number format. For
     * example, 1500 gives "1.50k" and 2,500,000 gives "2.50m". Zero, negative or null input gives
     * "00.00", because the null case fails the comparison and the failing catch still leaves the
     * default.
     */
    public static String formatPriceFToS(Float price){
        String str = "00.00";
        try{
            if(price>0) {
                if (price >= BILLION) {
                    str = String.format("%.2f", (price / BILLION)) + "b";
                } else if (price >= MILLION) {
                    str = String.format("%.2f", (price / MILLION)) + "m";

                } else if (price >= THOUSAND) {
                    str = String.format("%.2f", (price / THOUSAND)) + "k";
                } else {
                    str = String.format("%.2f", price);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.d("FToS", "Error in formatting price: "+ex.getMessage());
            str = Float.toString(price);
        }
        return str;
    }

    /**
     * Reverses `formatPriceFToS` by testing for b, then m, then k, removing that letter and
     * multiplying. For example, "1.50k" gives 1500. An empty or null string, or one that fails to
     * parse, returns 0.
     */
    public static Float formatPriceSToF(String str){
        Float price=0F;
        try{
            if(str.length()>0) {
                // Suffixes are found with contains(), so the letter does not need to be at the
                // end. The first of b, m or k found, in that order, sets the multiplier.
                if(str.contains("b")){
                    price = Float.parseFloat(str.replace("b",""))*BILLION;
                }else if(str.contains("m")){
                    price = Float.parseFloat(str.replace("m",""))*MILLION;
                }else if(str.contains("k")) {
                    price = Float.parseFloat(str.replace("k", "")) * THOUSAND;
                }
                else {
                    price = Float.parseFloat(str);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.d("SToF", "Error in formatting price: "+ex.getMessage());
        }
        return price;
    }

    /**
     * Null or empty input gives 0 without parsing. Other input goes through `formatPriceSToF`,
     * which already returns 0 when parsing fails.
     */
    public static Float getPriceFromString(String str){
        Float price = 0F;
        if(str!=null && str.length()>0){
            try{
                price = formatPriceSToF(str);
            }catch(Exception ex){
                ex.printStackTrace();
                Log.d("ParsingError", "Failed to parse price: "+ ex.getMessage());
                price = 0F;
            }
        }
        return price;
    }

    /**
     * Cuts a numeric string to at most `MAX_BEFORE_POINT` digits before the point and
     * `MAX_DECIMAL` after it. Everything from the first character over the limit is dropped. For
     * example, ("12.345", 3, 2) gives "12.34" and ("12345.6", 3, 2) gives "123". The input must
     * not be empty, because charAt(0) is read first.
     */
    public static String PerfectDecimal(String str, int MAX_BEFORE_POINT, int MAX_DECIMAL) {
        // A leading point gets a zero in front, so ".5" is handled as "0.5". That zero counts
        // toward the limit before the point.
        if(str.charAt(0) == '.') str = "0"+str;
        int max = str.length();
        String rFinal = "";
        boolean after = false;
        int i = 0, up = 0, decimal = 0; char t;
        while(i < max) {
            t = str.charAt(i);
            // Every character before the first point counts toward the whole-number limit, and
            // every character after it counts toward the decimal limit. The point itself is always
            // kept.
            if(t != '.' && after == false) {
                up++;
                if(up > MAX_BEFORE_POINT) return rFinal;
            } else if (t == '.') after = true;
            else {
                decimal++;
                if(decimal > MAX_DECIMAL)
                    return rFinal;
            }
            rFinal = rFinal + t;
            i++;
        }
        return rFinal;
    }

    /**
     * Maps a font size label from the settings to its integer size. A null or unknown label gives
     * the L size.
     */
    public static int convertToSP(String fontSize){
        int fontSizeInt = TorlavexConstants.FontSizeInt.L;
        if(fontSize != null){
            if(fontSize.equals(TorlavexConstants.FontSize.XL)){
                fontSizeInt = TorlavexConstants.FontSizeInt.XL;
            }else if(fontSize.equals(TorlavexConstants.FontSize.L)){
                fontSizeInt = TorlavexConstants.FontSizeInt.L;
            }else if(fontSize.equals(TorlavexConstants.FontSize.M)){
                fontSizeInt = TorlavexConstants.FontSizeInt.M;
            }else if(fontSize.equals(TorlavexConstants.FontSize.S)){
                fontSizeInt = TorlavexConstants.FontSizeInt.S;
            }else if(fontSize.equals(TorlavexConstants.FontSize.XS)){
                fontSizeInt = TorlavexConstants.FontSizeInt.XS;
            }
        }
        return fontSizeInt;
    }

    /**
     * Returns "$" for USD, or when the stored code is not a valid currency or any lookup fails.
     * Other codes use the java.util.Currency symbol for the default locale.
     */
    public static String getCurrencySymbol(Context context){
        try {
            if(MainActivity.getSettingsData(context).getCurrency().equalsIgnoreCase("USD"))
                return "$";
            else
                return Currency.getInstance(MainActivity.getSettingsData(context).getCurrency()).getSymbol();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "$";
    }

    /**
     * Collects the currency code of each available locale once. Locales with no country have no
     * currency and throw, and those are skipped. Returns the codes sorted alphabetically.
     */
    public static List<String> getAvailableCurrencies(){

        List<String> currencyList = new ArrayList<String>();
        ArrayList<String> currencies = new ArrayList<String>();

        Locale[] locs = Locale.getAvailableLocales();
        for(Locale loc : locs) {
            try {
                String val = Currency.getInstance( loc ).getCurrencyCode();
                if(!currencies.contains(val)){
                    currencies.add( val );
                }
            } catch (Exception exc){}

            // The sort runs after every locale, so the list is sorted once the loop ends.
            Collections.sort(currencies);
        }

        for(String currencyCode : currencies) {
            try {
                currencyList.add(currencyCode);
            } catch (Exception exc) { }
        }

        return currencyList;

    }

    /**
     * Plays the pattern once, since a repeat index of -1 means no repeat. It uses VibrationEffect
     * on API 26 and later.
     */
    public static void vibrate(Vibrator vibrator, long[] pattern){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            //deprecated in API 26
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Uses the system's MIME type for the "db" extension, or "application/x-sqlite3" when the
     * system has no mapping for it.
     */
    public static String getDBMimeType(){
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("db");
        if(null==mimeType)
        {
            mimeType="application/x-sqlite3";
        }
        Log.d("MSD", "DB MimeType: "+mimeType);
        return mimeType;
    }

    /**
     * Returns the file the platform uses for the app's SqlDbManager database name. Getting the
     * path does not create or open the database.
     */
    public static File getAppDbFile(Context context){
        return context.getDatabasePath(SqlDbManager.DB_NAME);
    }
}
