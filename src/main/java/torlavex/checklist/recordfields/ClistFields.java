/*
 * Plain data holder for one checklist record: its title, category name and id, record id, favorite
 * flag, timestamps, alarm fields, manual sort position and sort mode. It has only getters and
 * setters, with no validation or derived values, so whatever a caller stores is read back
 * unchanged.
 */
package torlavex.checklist.recordfields;

import torlavex.checklist.utility.TorlavexConstants;

public class ClistFields {

    protected String cListTitle;
    // sublist's corresponding category
    protected String category;
    /**
     * Stays null until setId is called, so callers that unbox getId() need the id assigned first.
     */
    protected Integer id;

    protected boolean favorite = false;
    /**
     * The date, updateTime and alarmTime values start at 0 and this class imposes no unit or range
     * on them.
     */
    protected long date = 0;
    protected long updateTime = 0;
    // sublist's corresponding category id
    protected Integer categoryId = TorlavexConstants.CATEGORY_DEFAULT_ID;
    protected long alarmTime = 0;
    /**
     * Kept as Integer values starting at 0, not booleans, so readers compare numbers rather than
     * test a flag.
     */
    protected Integer hasAlarm = 0;
    protected Integer hasPrice = 0;

    // Position in the list for manual sorting
    protected Integer pos = TorlavexConstants.DEFAULT_SORT_POS;

    /**
     * Parsed from a string constant at construction time, so that constant must hold a decimal
     * integer or every new instance throws NumberFormatException.
     */
    protected Integer sortBy = Integer.parseInt(TorlavexConstants.SortItemsBy.DEFAULT_TO_SETTINGS);

    public Integer getCategoryId() {
        return categoryId;
    }
    /**
     * The Integer setters accept null without checks, which replaces the constant defaults above.
     */
    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getPos() {
        return pos;
    }
    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public Integer getSortBy() {
        return sortBy;
    }
    public void setSortBy(Integer sortBy) {
        this.sortBy = sortBy;
    }

    public String getcListTitle() {
        return cListTitle;
    }
    public void setcListTitle(String cListTitle) {
        this.cListTitle = cListTitle;
    }

    public boolean isFavorite() {
        return favorite;
    }
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public long getAlarmTime() {
        return alarmTime;
    }
    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    public Integer getHasAlarm() {
        return hasAlarm;
    }
    public void setHasAlarm(Integer hasAlarm) {
        this.hasAlarm = hasAlarm;
    }
    public Integer getHasPrice() {
        return hasPrice;
    }
    public void setHasPrice(Integer hasPrice) {
        this.hasPrice = hasPrice;
    }
}
