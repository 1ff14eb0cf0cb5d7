/*
 * Keeps one process-wide object for a Bluetooth lock app, holding two kinds of state. Plain flags
 * and counters live only in memory. Registration type, user type, password, ID key, the
 * known-device list and a few app-wide settings go to the "bluetooth" SharedPreferences file.
 * Per-device values are keyed by a fixed prefix plus a device address, falling back to
 * currentBleAddress when the caller passes null. Every preference method reads mContext, so
 * getInstance(Context) must run before any of them, and each write commits synchronously and shows
 * a save-failure toast when the commit fails.
 */
package com.pelvivel.ywtsmartlock.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelvivel.ywtsmartlock.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HYUserInformation {

    /**
     * Shared by every preference read and write and by the failure toasts; it stays null until
     * getInstance(Context) runs.
     */
    private Context mContext;
    private boolean mainActivityLoading;
    private boolean list;
    private boolean edit;
    private boolean removeData;
    private boolean shouldScanning;
    private boolean antiLost;
    private int passwordType;
    private boolean certification;
    private boolean shouldCertification;
    private boolean agreePrivacyPolicy;
    private double timeSeconds;
    private byte deviceVersion;
    private String currentBleAddress;
    private String lastBleAddress;
    private boolean supportTouch;
    private boolean supportPassword;
    private boolean supportIDCard;
    private int touchCount;
    private int touchSum;
    private int adminSum;
    private int passwordSum;
    private int idcardSum;
    /**
     * Created once when the class loads, so both getInstance overloads return the same object and
     * all callers share its fields.
     */
    private static final HYUserInformation instance = new HYUserInformation();

    public static HYUserInformation getInstance() {
        // Leaves mContext as it is; if getInstance(Context) has not run yet, any preference method
        // throws NullPointerException.
        return HYUserInformation.instance;
    }

    public static HYUserInformation getInstance(Context mContext) {
        // Each call replaces the context, so the most recent caller's Context serves all later
        // preference access and toasts, and stays referenced by the static instance until
        // replaced.
        HYUserInformation.instance.mContext = mContext;
        return HYUserInformation.instance;
    }

    /**
     * Resets stored data for currentBleAddress, because every call passes a null address or that
     * address. Run it before currentBleAddress is changed, or the wrong device's keys are cleared.
     */
    public void clearUserInformation() {
        // Only these two flags are in memory; each later step commits its own preference write for
        // the current device, so one failed commit shows a toast while the other steps still run.
        this.certification = false;
        this.shouldCertification = false;
        // Stores kRegisterTypeNone rather than removing the key; a read of a missing key gives the
        // same value.
        this.setRegisterType(RegisterType.kRegisterTypeNone,null);
        // Null removes the password key for the current address rather than storing a value.
        this.setUserPassword(null,null);
        // Passing false removes the current address from the known-device list; if it was the last
        // entry, the list key is deleted.
        this.setBlueToothDeviceAddress(this.getBleAddress(),false);
        this.setID_Key(null,null);
        // Like the register type, the none value is stored, and reading a missing key gives the
        // same kUserTypeNone.
        this.setUserType(UserType.kUserTypeNone,null);
    }

    public int getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(int passwordType) {
        this.passwordType = passwordType;
    }

    public boolean isMainActivityLoading() {
        return mainActivityLoading;
    }

    public void setMainActivityLoading(boolean mainActivityLoading) {
        this.mainActivityLoading = mainActivityLoading;
    }

    public boolean isList() {
        return list;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isRemoveData() {
        return removeData;
    }

    public void setRemoveData(boolean removeData) {
        this.removeData = removeData;
    }

    public void setShouldScanning(boolean shouldScanning) {
        this.shouldScanning = shouldScanning;
    }

    public String getCurrentBleAddress() {
        return currentBleAddress;
    }

    public void setCurrentBleAddress(String currentBleAddress) {
        // Changing it sends every later null-address preference call, including those in
        // clearUserInformation, to the new device's keys.
        this.currentBleAddress = currentBleAddress;
    }

    public int getTouchCount() {
        return touchCount;
    }

    public void setTouchCount(int touchCount) {
        this.touchCount = touchCount;
    }

    public int getTouchSum() {
        return touchSum;
    }

    public void setTouchSum(int touchSum) {
        this.touchSum = touchSum;
    }

    public int getAdminSum() {
        return adminSum;
    }

    public void setAdminSum(int adminSum) {
        this.adminSum = adminSum;
    }

    public int getPasswordSum() {
        return passwordSum;
    }

    public void setPasswordSum(int passwordSum) {
        this.passwordSum = passwordSum;
    }

    public int getIdcardSum() {
        return idcardSum;
    }

    public void setIdcardSum(int idcardSum) {
        this.idcardSum = idcardSum;
    }

    public boolean isSupportTouch() {
        return supportTouch;
    }

    public void setSupportTouch(boolean supportTouch) {
        this.supportTouch = supportTouch;
    }

    public boolean isSupportPassword() {
        return supportPassword;
    }

    public void setSupportPassword(boolean supportPassword) {
        this.supportPassword = supportPassword;
    }

    public boolean isSupportIDCard() {
        return supportIDCard;
    }

    public void setSupportIDCard(boolean supportIDCard) {
        this.supportIDCard = supportIDCard;
    }

    public byte getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(byte deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public boolean isShouldScanning() {
        return shouldScanning;
    }

    public boolean isShouldCertification() {
        return shouldCertification;
    }

    public void setShouldCertification(boolean shouldCertification) {
        this.shouldCertification = shouldCertification;
    }

    public boolean isCertification() {
        return certification;
    }

    public void setCertification(boolean certification) {
        this.certification = certification;
    }

    // Per-device preference keys are suffixed with this address; a null address falls back to the current device.
    private String getBleAddress() {
        return this.currentBleAddress == null ? "" : this.currentBleAddress;
    }

    public int getRegisterType(String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // Example: address "AB12" reads key "RegisterTypeAB12"; a missing key yields
        // kRegisterTypeNone, which equals 0.
        return sharedPre.getInt("RegisterType" + (address == null ? this.getBleAddress() : address), RegisterType.kRegisterTypeNone);
    }

    public void setRegisterType(int registerType, String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        e.putInt("RegisterType" + (address == null ? this.getBleAddress() : address), registerType);
        // commit writes synchronously and returns false on failure; the value is then not saved
        // and the user sees a toast, but no error reaches the caller.
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();
        }
    }

    public int getUserType(String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // Same key scheme with prefix "UserType"; a device with nothing stored reads
        // kUserTypeNone.
        return sharedPre.getInt("UserType" + (address == null ? this.getBleAddress() : address), UserType.kUserTypeNone);
    }

    public void setUserType(int userType, String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        e.putInt("UserType" + (address == null ? this.getBleAddress() : address), userType);
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();
        }
    }

    public double getTimeSeconds() {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // Stored as a long, so the returned double never has a fractional part.
        return sharedPre.getLong("TimeSeconds",0);
    }

    public void setTimeSeconds(double timeSeconds) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        // The cast drops the fraction toward zero: 12.9 is saved and read back as 12.0.
        e.putLong("TimeSeconds",(long)timeSeconds);
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isAgreePrivacyPolicy() {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        return sharedPre.getBoolean("PrivacyPolicy", false);
    }

    public void setAgreePrivacyPolicy(boolean PrivacyPolicy) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        e.putBoolean("PrivacyPolicy",PrivacyPolicy);
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
        }
    }

    public boolean isAntiLost() {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        return sharedPre.getBoolean("AntiLost", false);
    }

    public void setAntiLost(boolean antiLost) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        e.putBoolean("AntiLost",antiLost);
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
        }
    }

    public String getLastBleAddress() {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // One app-wide key, not per device; returns null when nothing is stored or after
        // setLastBleAddress(null).
        return sharedPre.getString("BleAddress", null);
    }

    public void setLastBleAddress(String BleAddress) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        // Null deletes the key instead of storing it, so getLastBleAddress returns null again.
        if (BleAddress == null) {
            e.remove("BleAddress");
        }else {
            e.putString("BleAddress",BleAddress);
        }
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
        }
    }

    public String getUserPassword(String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // Returns null when no password is stored for that device.
        return sharedPre.getString("UserPassword" + (address == null ? this.getBleAddress() : address), null);
    }

    public void setUserPassword(String UserPassword, String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        // Resolved once so the remove and put below use the same key as getUserPassword with the
        // same argument.
        address = address == null ? this.getBleAddress() : address;
        if (UserPassword == null) {
            e.remove("UserPassword" + address);
        }else{
            e.putString("UserPassword" + address, UserPassword);
        }
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
        }
    }

    public ArrayList<String> getBlueToothDeviceAddress() {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // Never null: a missing key gives an empty list.
        return this.stringSplit(sharedPre.getString("BlueToothDeviceAddressList", null));
    }

    public void setBlueToothDeviceAddress(String address, boolean bl) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        // Reads the current list before editing so the other stored addresses are kept.
        ArrayList<String> bleAddress = this.stringSplit(sharedPre.getString("BlueToothDeviceAddressList", null));
        if (bleAddress != null) {
            // True adds the address only if absent, so there are no duplicates; false removes it
            // if present. Example: stored "A,B" with ("B", false) saves "A". Then ("A", false)
            // leaves an empty list, stringJoin returns null and the key is deleted.
            if (bl) {
                if (!bleAddress.contains(address)) {
                    bleAddress.add(address);
                }
            } else if (bleAddress.contains(address)) {
                bleAddress.remove(address);
            }

            String key = this.stringJoin(bleAddress);
            if (key == null) {
                e.remove("BlueToothDeviceAddressList");
            } else {
                e.putString("BlueToothDeviceAddressList", key);
            }

            if (!e.commit()) {
                Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
            }
        }
    }

    public byte[] getID_Key(String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        String key = sharedPre.getString("ID_Key" + (address == null ? this.getBleAddress() : address), null);
        // Stored as hex text; see setID_Key for the format.
        return key == null ? null : stringToBytes(key);
    }

    public void setID_Key(byte[] ID_Key, String address) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        // Resolved once so the removal and the write target the same per-device key.
        address = address == null ? this.getBleAddress() : address;
        if (ID_Key == null) {
            e.remove("ID_Key" + address);
        }else {
            // Two upper-case hex chars per byte, e.g. bytes {1, -1} are saved as "01FF".
            e.putString("ID_Key" + address, bytesToString(ID_Key));
        }
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
        }
    }

    public ArrayList<String> getPasswordList() {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        // Same comma-joined format as the device list, so a password containing a comma comes back
        // as two entries.
        return this.stringSplit(sharedPre.getString("PasswordList", null));
    }

    public void setPasswordList(ArrayList<String> PasswordList) {
        SharedPreferences sharedPre = this.mContext.getSharedPreferences("bluetooth",0);
        SharedPreferences.Editor e = sharedPre.edit();
        String passwordList = this.stringJoin(PasswordList);
        // A null or empty list deletes the key, so getPasswordList then returns an empty list.
        if (PasswordList != null && PasswordList.size() != 0) {
            e.putString("PasswordList", passwordList);
        }else {
            e.remove("PasswordList");
        }
        if (!e.commit()) {
            Toast.makeText(this.mContext, R.string.app_saveFail, Toast.LENGTH_SHORT).show();;
        }
    }

    // Joins with commas; returns null for a null or empty list.
    private String stringJoin(ArrayList<String> list) {
        if (list != null && list.size() != 0) {
            StringBuilder joined = new StringBuilder();

            for(int i = 0;i < list.size();i ++){
                joined.append(list.get(i));
                // No separator after the last element: [A, B] joins to "A,B".
                if(i != list.size() - 1){
                    joined.append(",");
                }
            }

            return joined.toString();
        }else {
            return null;
        }
    }

    /**
     * Null gives an empty list; otherwise splits on commas, e.g. "A,B" gives [A, B]. String.split
     * drops trailing empty pieces, so "A,B," also gives [A, B]. The result is a new ArrayList the
     * caller may modify.
     */
    private ArrayList<String> stringSplit(String string) {
        if (string == null) {
            return new ArrayList<>();
        }
        ArrayList<String> list = new ArrayList<>(5);
        list.addAll(Arrays.asList(string.split(",")));
        return list;
    }

    // Encodes bytes as upper-case hex.
    private static String bytesToString(byte[] btArray) {
        char[] hexTable = "0123456789ABCDEF".toCharArray();
        char[] hexes = new char[btArray.length * 2];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < btArray.length; i++) {
            // Masking undoes sign extension: byte -1 becomes 255, whose high and low nibbles are
            // both 15, giving "FF".
            int v = btArray[i] & 0xFF;
            hexes[i * 2] = hexTable[v >>> 4];
            hexes[i * 2 + 1] = hexTable[v & 0xF];
            text.append(hexes[i * 2]);
            text.append(hexes[i * 2 + 1]);
        }
        return text.toString();
    }

    // Decodes a hex string; invalid pairs are left as zero.
    private static byte[] stringToBytes(String string) {
        int stringLength = string.length();
        // Integer division drops a trailing odd character: "0A1" yields one byte, 10.
        byte[] byteArray = new byte[stringLength / 2];
        int count = 0;
        while (count < stringLength / 2) {
            try {
                // Each two-char slice parses as base 16; "FF" gives 255, which the cast stores as
                // -1.
                byteArray[count] = (byte) (Integer.parseInt(string.substring(count * 2, count * 2 + 2), 16) & 0xFF);
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

            ++count;
        }
        return byteArray;
    }
}
