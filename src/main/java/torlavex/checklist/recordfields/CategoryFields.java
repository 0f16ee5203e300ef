/*
 * Holds a category's id, name and sort position with plain getters and setters; pos starts at
 * DEFAULT_SORT_POS unless the three-argument constructor sets it.
 */
package torlavex.checklist.recordfields;

import torlavex.checklist.utility.TorlavexConstants;

/**
 * Plain holder for one category's record fields.
 */
public class CategoryFields {

    protected Integer id;
    protected String name;
    protected Integer pos = TorlavexConstants.DEFAULT_SORT_POS;

    public CategoryFields() {
    }

    /**
     * MainActivity passes a null id here for a category it is about to insert.
     */
    public CategoryFields(Integer id, String name, Integer pos) {
        this.id = id;
        this.name = name;
        this.pos = pos;
    }

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public Integer getPos() {
        return pos;
    }
    public void setPos(Integer pos) {
        this.pos = pos;
    }
}
