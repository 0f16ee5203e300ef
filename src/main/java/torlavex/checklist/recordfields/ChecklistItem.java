/*
 * Holds one checklist item's two ids, name, quantity, price, status flag and sort position, with
 * accessors that only store and return values and do no checking. A fresh item has both ids at -1,
 * a quantity of 0, a price of 0 and a false status.
 */
package torlavex.checklist.recordfields;

import torlavex.checklist.utility.TorlavexConstants;

/**
 * Plain holder for one checklist item. getId() is the id of the checklist the item belongs to,
 * getItemId() the item's own id.
 */
public class ChecklistItem {

    protected int itemId = -1;
    protected Integer id = -1;
    protected String itemName;
    protected int itemQnty = 0;
    protected Float itemPrice = 0F;
    protected boolean status = false;
    // Position in the list for manual sorting
    protected Integer pos = TorlavexConstants.DEFAULT_SORT_POS;

    public ChecklistItem() {
    }

    /**
     * Copies every field one by one; the name and the boxed id, price and pos end up shared, and
     * since String, Integer and Float are immutable, setting a field on the copy never changes the
     * original.
     */
    public ChecklistItem(ChecklistItem other) {
        itemId = other.itemId;
        id = other.id;
        itemName = other.itemName;
        itemQnty = other.itemQnty;
        itemPrice = other.itemPrice;
        status = other.status;
        pos = other.pos;
    }

    public int getItemId() {
        return itemId;
    }
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public String getItemName() {
        return itemName;
    }
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemQnty() {
        return itemQnty;
    }
    public void setItemQnty(int itemQnty) {
        this.itemQnty = itemQnty;
    }

    public Float getItemPrice() {
        return itemPrice;
    }
    public void setItemPrice(Float itemPrice) {
        this.itemPrice = itemPrice;
    }

    public boolean getStatus() {
        return status;
    }
    public void setStatus(boolean status) {
        this.status = status;
    }

    public Integer getPos() {
        return pos;
    }
    public void setPos(Integer pos) {
        this.pos = pos;
    }
}
