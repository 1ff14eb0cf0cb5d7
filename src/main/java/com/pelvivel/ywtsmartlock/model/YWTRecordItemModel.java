/*
 * Value object for one lock record, holding id, name, time and the unlock method as a byte.
 * Equality is based on the id alone.
 */
package com.pelvivel.ywtsmartlock.model;

public class YWTRecordItemModel {

    private int id;
    private String name;
    private int time;
    private byte unlockType;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    /**
     * Throws NullPointerException if setName was never called, because name has no default.
     */
    public boolean isNameEmpty() {
        return name.length() == 0;
    }

    public byte getUnlockType() {
        return unlockType;
    }

    public void setUnlockType(final byte unlockType) {
        this.unlockType = unlockType;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getTime() {
        return time;
    }

    public void setTime(final int time) {
        this.time = time;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final YWTRecordItemModel that = (YWTRecordItemModel) o;
        // Only id is compared, so two records with the same id but a different name, time or type
        // count as equal in sets and contains checks. hashCode matches this by returning the id.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Inner class used only as a namespace. Its compile-time constants can be read as
     * YWTRecordItemModel.UnlockType.kUnlockTypePassword without any instance.
     */
    public class UnlockType {
        public static final byte kUnlockTypeNone = 0x00;
        public static final byte kUnlockTypePassword = 0x01;
        public static final byte kUnlockTypeTouch = 0x02;
        public static final byte kUnlockTypeIDCard = 0x03;
        public static final byte kUnlockTypeTourist = 0x04;
        public static final byte kUnlockTypeBluetooth = 0x06;
    }
}
