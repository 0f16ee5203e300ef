package torlavex.checklist.recordfields;

import torlavex.checklist.utility.TorlavexConstants;

public class SettingsDataFields {

    //Global app settings data

    protected String sortItemsNoPriceBy = TorlavexConstants.SortItemsBy.DO_NOT_SORT;
    /**
     * The date and font size fields hold TorlavexConstants strings, not numeric sizes or patterns.
     */
    protected String dateFormat = TorlavexConstants.DateFormat.DDMM;
    /**
     * The five font-size fields are independent, so changing one default or setting one size
     * leaves the others untouched.
     */
    protected String titleFontSize = TorlavexConstants.FontSize.L;
    protected String alarmTimeFontSize = TorlavexConstants.FontSize.S;
    protected String sublistFontSize = TorlavexConstants.FontSize.S;
    protected String itemFontSize = TorlavexConstants.FontSize.M;
    protected String priceFontSize = TorlavexConstants.FontSize.M;
    /**
     * All five boolean toggles start true, so a fresh settings object has sublists rotated and
     * shown, alarms enabled and both grey-out options on.
     */
    protected boolean rotateSublist = true;
    protected boolean showSublist = true;
    protected boolean alarmEnabled = true;
    protected boolean greyOut = true;
    protected boolean greyOutClist = true;
    protected String currency = TorlavexConstants.DEFAULT_CURRENCY;

    //SHARED PREFERENCE STRING VALUES
    protected String sortChecklistBy = TorlavexConstants.SortChecklistBy.DO_NOT_SORT;
    /**
     * The item sort fields draw on the SortItemsBy group, while sortChecklistBy draws on the
     * separate SortChecklistBy group, so their values are not interchangeable.
     */
    protected String sortItemsBy = TorlavexConstants.SortItemsBy.DO_NOT_SORT;
    /**
     * Defaults to 0 here, whereas ClistFields starts from TorlavexConstants.CATEGORY_DEFAULT_ID. Do
     * not assume the two defaults are equal.
     */
    protected Integer categoryId = 0;


    public String getSortChecklistBy() {
        return sortChecklistBy;
    }
    public void setSortChecklistBy(String sortChecklistBy) {
        this.sortChecklistBy = sortChecklistBy;
    }

    public String getSortItemsBy() {
        return sortItemsBy;
    }
    /**
     * Unlike the other setters it stores the argument as given, with no check against SortItemsBy
     * values.
     */
    public void setSortItemsBy(String sortItemsBy) {this.sortItemsBy = sortItemsBy;}

    public String getSortItemsNoPriceBy() {
        return sortItemsNoPriceBy;
    }
    public void setSortItemsNoPriceBy(String sortItemsNoPriceBy) {
        this.sortItemsNoPriceBy = sortItemsNoPriceBy;
    }

    public String getDateFormat() {
        return dateFormat;
    }
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTitleFontSize() {
        return titleFontSize;
    }
    public void setTitleFontSize(String titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public String getAlarmTimeFontSize() {
        return alarmTimeFontSize;
    }
    public void setAlarmTimeFontSize(String alarmTimeFontSize) {
        this.alarmTimeFontSize = alarmTimeFontSize;
    }

    public String getSublistFontSize() {
        return sublistFontSize;
    }
    public void setSublistFontSize(String sublistFontSize) {
        this.sublistFontSize = sublistFontSize;
    }

    public String getItemFontSize() {
        return itemFontSize;
    }
    public void setItemFontSize(String itemFontSize) {
        this.itemFontSize = itemFontSize;
    }

    public String getPriceFontSize() {
        return priceFontSize;
    }
    public void setPriceFontSize(String priceFontSize) {
        this.priceFontSize = priceFontSize;
    }

    public boolean isRotateSublist() {
        return rotateSublist;
    }
    public void setRotateSublist(boolean rotateSublist) {
        this.rotateSublist = rotateSublist;
    }

    public boolean isShowSublist() {
        return showSublist;
    }
    public void setShowSublist(boolean showSublist) {
        this.showSublist = showSublist;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }
    public void setAlarmEnabled(boolean alarmEnabled) {
        this.alarmEnabled = alarmEnabled;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * greyOut and greyOutClist are separate flags, so turning one off leaves the other as it was.
     */
    public boolean isGreyOut() { return greyOut; }
    public void setGreyOut(boolean greyOut) { this.greyOut = greyOut; }

    public boolean isGreyOutClist() { return greyOutClist; }
    public void setGreyOutClist(boolean greyOutClist) { this.greyOutClist = greyOutClist; }

    /**
     * Any string is accepted, including null, which replaces the default currency.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns null if null was set, so callers unboxing it need a value present.
     */
    public Integer getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }
}
