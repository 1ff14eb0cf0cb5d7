/*
 * Integer codes for a device's registration state, stored per device in preferences.
 */
package com.pelvivel.ywtsmartlock.until;

public class RegisterType {
    public static final int kRegisterTypeNone = 0;
    public static final int kRegisterTypeSave = 1;
    public static final int kRegisterTypeCertification = 2;
}
