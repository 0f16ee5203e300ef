/*
 * Holds one reminder's fields: the checklist it belongs to, its firing time, start and end times,
 * whether it sounds an alarm or shows a notification, its tone, a note and its repeat settings.
 * Every accessor only stores and returns a value, with no checking of ranges or formats.
 */
package torlavex.checklist.recordfields;

import torlavex.checklist.utility.TorlavexConstants;

/**
 * Plain holder for one reminder's record fields. Defaults follow the reminder table's column
 * defaults: no repeat, repeat type 1 (weekly), weekdays "23456" and a frequency of 1.
 */
public class ReminderFields {

    /**
     * Both ids start at -1, the same value the shown lookups use for a missing id.
     */
    protected long reminderId = -1;
    protected int clistId = -1;
    // Next time the reminder fires, in milliseconds since the epoch
    protected long dateTime = 0;
    protected long dateTimeStart = 0;
    protected long dateTimeEnd = 0;
    /**
     * By default a reminder shows a notification but does not sound an alarm.
     */
    protected boolean alarm = false;
    protected boolean notification = true;
    protected int reminderTone = TorlavexConstants.ReminderTone.Default;
    /**
     * Starts empty rather than null, so getNote returns null only after setNote has been given
     * null.
     */
    protected String note = "";
    protected boolean repeat = false;
    protected int repeatType = TorlavexConstants.RepeatReminderType.Weekly;
    /**
     * Kept as a string; setWeekdays stores whatever it is given unchanged.
     */
    protected String weekdays = "23456";
    protected int dailyFreq = 1;

    public long getReminderId() {
        return reminderId;
    }
    public void setReminderId(long reminderId) {
        this.reminderId = reminderId;
    }

    public int getClistId() {
        return clistId;
    }
    public void setClistId(int clistId) {
        this.clistId = clistId;
    }

    public long getDateTime() {
        return dateTime;
    }
    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public long getDateTimeStart() {
        return dateTimeStart;
    }
    public void setDateTimeStart(long dateTimeStart) {
        this.dateTimeStart = dateTimeStart;
    }

    public long getDateTimeEnd() {
        return dateTimeEnd;
    }
    public void setDateTimeEnd(long dateTimeEnd) {
        this.dateTimeEnd = dateTimeEnd;
    }

    public boolean isAlarm() {
        return alarm;
    }
    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isNotification() {
        return notification;
    }
    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public int getReminderTone() {
        return reminderTone;
    }
    public void setReminderTone(int reminderTone) {
        this.reminderTone = reminderTone;
    }

    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }

    public boolean isRepeat() {
        return repeat;
    }
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getRepeatType() {
        return repeatType;
    }
    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public String getWeekdays() {
        return weekdays;
    }
    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public int getDailyFreq() {
        return dailyFreq;
    }
    public void setDailyFreq(int dailyFreq) {
        this.dailyFreq = dailyFreq;
    }
}
