/*
 * Integer codes for the user's role on a device, stored per device in preferences.
 */
package com.pelvivel.ywtsmartlock.until;

public class UserType {
    public static final int kUserTypeNone = 0;
    public static final int kUserTypeMainAdmin = 1;
    public static final int kUserTypeMan = 3;
    public static final int kUserTypeTourist = 255;
}
