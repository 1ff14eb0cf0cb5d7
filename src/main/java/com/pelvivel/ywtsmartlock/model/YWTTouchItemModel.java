/*
 * Mutable row for one fingerprint entry, holding an id, a name and a limited-opening flag,
 * compared by id only.
 */
package com.pelvivel.ywtsmartlock.model;

public class YWTTouchItemModel {

    private int id;
    private String name;
    private boolean limitedOpening;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Needs a name set first: null makes length() throw, and "" gives true.
     */
    public boolean isNameEmpty() {
        return name.length() == 0;
    }

    public boolean isLimitedOpening() {
        return limitedOpening;
    }

    public void setLimitedOpening(final boolean limitedOpening) {
        this.limitedOpening = limitedOpening;
    }

    /**
     * The id alone decides equality, whatever the names or flags, and hashCode returns the id so
     * hashed collections agree.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final YWTTouchItemModel that = (YWTTouchItemModel) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
