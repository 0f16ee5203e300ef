/*
 * Holds shared static values for the app: intent extra and preference key strings, date patterns,
 * default category ids and names, and numeric or string codes for sorting, sharing, font sizes and
 * reminders, grouped in nested static classes. Nothing here needs an instance.
 */
package torlavex.checklist.utility;

import java.util.Currency;
import java.util.Locale;

public class TorlavexConstants {

    public static final String REMINDER_NOTIFY_BROADCAST = "REMINDER_NOTIFY_BROADCAST";
    public static final String NOTIFY_COUNT_KEY = "NOTIFY_COUNT_KEY";
    public static final String ACCOUNT_EMAIL_ID_KEY = "ACCOUNT_EMAIL_ID_KEY";
    public static final String LAST_BACKUP_TIME_KEY = "LAST_BACKUP_TIME_KEY";
    public static final String LAST_INSTALL_TIME_KEY = "LAST_INSTALL_TIME_KEY";
    public static final String APP_FOREGROUND_KEY = "APP_FOREGROUND_KEY";
    public static final String NOTIFY_UNSEEN_IDS = "NOTIFY_UNSEEN_IDS";
    public static final String REMINDERS_PREFERENCES = "REMINDERS_PREFERENCES";
    /**
     * Evaluated once, when the class is first loaded, from the default locale at that moment;
     * Currency.getInstance throws IllegalArgumentException when the locale's country is not a
     * supported ISO 3166 code, and that surfaces as a class initialisation error.
     */
    public static final String DEFAULT_CURRENCY = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    /**
     * Pattern letters in java.text.SimpleDateFormat style: MM is the month, HH a 24-hour hour, mm
     * minutes and yy a two-digit year.
     */
    public static final String DD_MM_YY = "dd/MM/yy";
    public static final String DD_MM_YY_HH_MM = "dd/MM/yy HH:mm";
    public static final String MM_DD_YY = "MM/dd/yy";
    public static final String MM_DD_YY_HH_MM = "MM/dd/yy HH:mm";
    public static final String INTENT_IS_ALARM = "INTENT_IS_ALARM";
    public static final String INTENT_IS_NOTIFY = "INTENT_IS_NOTIFY";

    /**
     * The fields from here down are not final, so any code can reassign them at runtime, and
     * readers see whatever value was last stored.
     */
    public static String CHECKLIST_NAME = "CHECKLIST_NAME";
    public static String FROM_ALARM = "FROM_ALARM";
    public static String GOOGLE_DRIVE_DBFILE_NAME = "EChecklist_Backup.db";
    public static String CATEGORY_ALL = "All";
    public static String CATEGORY_DEFAULT = "(Default)";
    /**
     * Boxed Integers that pair by name with CATEGORY_ALL and CATEGORY_DEFAULT above.
     */
    public static Integer CATEGORY_ALL_ID = 0;
    public static Integer CATEGORY_DEFAULT_ID = 1;
    public static Integer DEFAULT_SORT_POS = 9999;

    public static String INTENT_REMINDER_REPEAT_TYPE = "INTENT_REMINDER_REPEAT_TYPE";
    public static String INTENT_REMINDER_WEEKDAYS = "INTENT_REMINDER_WEEKDAYS";
    public static String INTENT_REMINDER_ID = "INTENT_REMINDER_ID";
    public static String INTENT_REMINDER_NOTE = "INTENT_REMINDER_NOTE";
    public static String INTENT_REMINDER_TONE = "INTENT_REMINDER_TONE";

    /**
     * String codes rather than ints, so comparing them needs equals, not ==.
     */
    public static class SortItemsBy {
        public static String NAME = "0";
        public static String STATUS = "1";
        public static String PRICE = "2";
        public static String DO_NOT_SORT = "-1";
        public static String DEFAULT_TO_SETTINGS = "10";
    }

    /**
     * Same string scheme as SortItemsBy, but the same digits name different orders here, so codes
     * from the two groups are not interchangeable.
     */
    public static class SortChecklistBy {
        public static String NAME = "0";
        public static String LAST_MODIFIED = "1";
        public static String ALARM_TIME = "2";
        public static String STATUS = "3";
        public static String DO_NOT_SORT = "-1";
    }

    /**
     * Int codes 0, 1, 2 and 4; no field here has the value 3.
     */
    public static class ShareOption {
        public static final int ALL = 0;
        public static final int SELECTED = 1;
        public static final int CHECKED = 2;
        public static final int UNCHECKED = 4;
    }

    public static class DateFormat {
        public static String DDMM = "0";
        public static String MMDD = "1";
        public static String DDMON = "2";
    }

    /**
     * String codes "0" to "4", in the same order as the point sizes in FontSizeInt, so XS pairs
     * with 14 and XL with 24.
     */
    public static class FontSize {
        public static String XS = "0";
        public static String S = "1";
        public static String M = "2";
        public static String L = "3";
        public static String XL = "4";
    }

    /**
     * Rises from 14 to 24 in uneven steps of 2, 2, 3 and 3.
     */
    public static class FontSizeInt {
        public static int XS = 14;
        public static int S = 16;
        public static int M = 18;
        public static int L = 21;
        public static int XL = 24;
    }

    /**
     * The field names differ from the key texts, for example GREY_OUT_CLIST_KEY is
     * "greyOutCompleted", so look up the string, not the field name, when matching stored values.
     */
    public static class SettingsKey {
        public static final String SHOW_SUBLIST_KEY = "showSublist";
        public static final String CURRENCY_KEY = "currency";
        public static final String SORT_CHECKLIST_OPTION_KEY = "sortChecklistOption";
        public static final String TITLE_FONT_SIZE_KEY = "titleFontSize";
        public static final String ITEM_FONT_SIZE_KEY = "itemFontSize";
        public static final String SUBLIST_FONT_SIZE_KEY = "sublistFontSize";
        public static final String PRICE_FONT_SIZE_KEY = "priceFontSize";
        public static final String ALARM_TIME_FONT_SIZE_KEY = "alarmTimeFontSize";
        public static final String SORT_ITEMS_NO_PRICE_KEY = "sortItemsNoPriceOption";
        public static final String SORT_ITEMS_OPTION_KEY = "sortItemsOption";
        public static final String DATE_FORMAT_KEY = "dateFormat";
        public static final String ALARM_PREFERENCE_KEY = "alarmPreference";
        public static final String ALARM_TONE_KEY = "alarmTone";
        public static final String ROTATE_SUBLIST_KEY = "rotateSublist";
        public static final String BACKUP_FREQ_KEY = "backupFrequency";
        public static final String BACKUP_GD_KEY = "backupGDPreference";
        public static final String RESTORE_GD_KEY = "restoreGDPreference";
        public static final String GOOGLE_ACCOUNT_KEY = "googleAccountPreference";
        public static final String FONT_SIZE_KEY = "fontSizePreference";
        public static final String GREY_OUT_KEY = "greyOutChecked";
        public static final String GREY_OUT_CLIST_KEY = "greyOutCompleted";
    }

   /**
    * Both is 2 here but 3 in ReminderTone, so each code only means something within its own group.
    */
   public static class ReminderPrefType {
        public static final int Notification = 0;
        public static final int Alarm = 1;
        public static final int Both = 2;
    }

   /**
    * Repeat codes run from 0 to 3, from daily to yearly.
    */
   public static class RepeatReminderType {
        public static final int Daily = 0;
        public static final int Weekly = 1;
        public static final int Monthly = 2;
        public static final int Yearly = 3;
    }

   public static class ReminderTone {
        public static final int Default = 0;
        public static final int Ring = 1;
        public static final int Vibrate = 2;
        public static final int Both = 3;
        public static final int None = 4;
    }

    /**
     * Each key's text equals its field name, as in StateInfoKey below.
     */
    public static class EventInfoKey {
        public static final String EVENT_FIRST_CATEGORY = "EVENT_FIRST_CATEGORY";
        public static final String EVENT_OPEN_DEFAULT = "EVENT_OPEN_DEFAULT";
    }

    public static class StateInfoKey {
        public static final String STATE_SELECTED_CATEGORY = "STATE_SELECTED_CATEGORY";
    }
}
