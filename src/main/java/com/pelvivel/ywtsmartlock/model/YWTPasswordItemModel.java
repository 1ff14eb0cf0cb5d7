/*
 * Mutable row for one password entry, holding a number, name, password, password length and
 * limited-opening flag, filled through setters; two rows count as the same entry when their ids
 * match.
 */
package com.pelvivel.ywtsmartlock.model;

public class YWTPasswordItemModel {

    private int id;
    private String name;
    private String password;
    private int passwordLength;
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
     * Requires name to be set beforehand, because a null name makes length() throw
     * NullPointerException; only an empty string gives true.
     */
    public boolean isNameEmpty() {
        return name.length() == 0;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(final int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public boolean isLimitedOpening() {
        return limitedOpening;
    }

    public void setLimitedOpening(final boolean limitedOpening) {
        this.limitedOpening = limitedOpening;
    }

    /**
     * Equality looks at the id alone, so rows differing only in name, password or flag still
     * match; hashCode returns the id so the two stay in step.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final YWTPasswordItemModel that = (YWTPasswordItemModel) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
