/*
 * Robolectric tests of the main screen: scanning finds locks in range, a single lock connects by
 * itself, and two or more bring up a device list with the strongest signal first. Certifying by
 * password stores the lock's key for later links. Other tests cover the lock toggle with its busy
 * and already-open replies, the feature buttons' refusals, a non-admin user, writes or replies
 * that never come, a GATT failure, and a lock that comes into range after the first scan; each
 * waits on pumped time with a bound.
 */
package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.dialogs;
import static com.pelvivel.ywtsmartlock.YWTHost.enter;
import static com.pelvivel.ywtsmartlock.YWTHost.pump;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import lockstandin.YWTLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scan and connect, certify, lock and unlock, feature buttons, timeouts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final HYUserInformation user = HYUserInformation.getInstance();

    /**
     * The Robolectric shadow gives the resource id a view's drawable was created from, so icons
     * are compared as R.drawable ids.
     */
    private static int imageOf(YWTMainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(YWTMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void oneLockInRangeConnectsByItselfAndAskForThePassword() {
        YWTHost.phone();
        new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50).placeInRange();
        YWTMainActivity main = YWTHost.mainScreen();
        check(pumpUntil(() -> dialogs().contains(app.getString(R.string.main_enterPassword_title)), 20000), "no password dialog");
        // The title shows the advertised name without its leading YWT6, and the connection icon
        // shows connected.
        assertEquals("前门", textOf(main, R.id.tv_title));
        assertEquals(R.drawable.connected, imageOf(main, R.id.connectStateIcon));

        // The list button still shows the list, with one row, after the single lock has connected.
        main.listAction(null);
        check(pumpUntil(() -> YWTHost.listDialog() != null, 20000), "the list button shows no list");
        assertEquals(1, YWTHost.listDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void twoLocksShowTheDeviceListAndPickingARowConnectsToIt() {
        YWTHost.phone();
        new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -70).placeInRange();
        // The -40 lock is stronger than the -70 one, so it sorts first, matching
        // HYBluetoothDevice.compareTo; row 1 is then the weaker lock, and its name must reach the
        // title.
        new YWTLockStandIn("C4:7F:51:00:00:02", "YWT6后门", -40).placeInRange();
        YWTMainActivity main = YWTHost.mainScreen();
        check(pumpUntil(() -> YWTHost.listDialog() != null, 20000), "no device list");
        AlertDialog list = YWTHost.listDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("后门", ((TextView) list.getListView().getAdapter().getView(0, null, null).findViewById(R.id.textView)).getText().toString());

        shadowOf(list).clickOnItem(1);
        check(pumpUntil(() -> dialogs().contains(app.getString(R.string.main_enterPassword_title)), 20000), "no password dialog");
        assertEquals("前门", textOf(main, R.id.tv_title));
    }

    @Test
    public void certifyingStoresTheLocksKeyAndLaterConnectionsUseIt() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        // After certification the app holds the admin's id key, user type 1 and register type 2,
        // and the battery bar is green at the lock's reported level.
        assertArrayEquals(lock.admin().idKey, user.getID_Key(null));
        assertEquals(1, user.getUserType(null));
        assertEquals(2, user.getRegisterType(null));
        assertEquals(R.color.colorGreen, colorOf(main));
        assertEquals(lock.battery, main.getCurrentBattery());
        assertTrue(user.isSupportTouch() && user.isSupportPassword() && user.isSupportIDCard());
        // The stored password list holds five entries, and the first is six characters long.
        assertEquals(5, user.getPasswordList().size());
        assertEquals(6, user.getPasswordList().get(0).length());

        // After the link drops, the lock button must connect and certify with the stored key: the
        // success toast shows and no password dialog opens.
        lock.dropLink();
        pumpUntil(() -> !user.isCertification(), 5000);
        main.lockAction(null);
        check(pumpUntil(() -> user.isCertification(), 20000), "no certification with the stored key");
        pump(100);
        assertEquals(app.getString(R.string.main_receive_certification_success), YWTHost.toast());
        assertTrue(dialogs().toString(), !dialogs().contains(app.getString(R.string.main_enterPassword_title)));
    }

    /**
     * Maps the battery view's ColorDrawable back to R.color.colorGreen or R.color.colorRed by
     * comparing resolved colors; any other color gives 0.
     */
    private int colorOf(YWTMainActivity main) {
        int color = ((ColorDrawable) main.findViewById(R.id.battery_view).getBackground()).getColor();
        return color == app.getColor(R.color.colorGreen) ? R.color.colorGreen : color == app.getColor(R.color.colorRed) ? R.color.colorRed : 0;
    }

    @Test
    public void wrongLengthAndWrongPasswordAskAgain() {
        YWTHost.phone();
        new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50).placeInRange();
        YWTHost.mainScreen();
        String title = app.getString(R.string.main_enterPassword_title);
        check(pumpUntil(() -> dialogs().contains(title), 20000), "no password dialog");

        // Seven digits on a six-digit lock fail the length check with error title1, and the
        // password dialog comes back.
        enter(title, R.id.checkPassword_text, "1234567");
        YWTHost.click(app.getString(R.string.main_showError_title1), DialogInterface.BUTTON_NEGATIVE);
        check(dialogs().contains(title), "not asked again after a wrong length");

        // The right length with the wrong password is refused by the lock: the failure toast
        // shows, the dialog returns, and register type stays 0.
        enter(title, R.id.checkPassword_text, "654321");
        check(pumpUntil(() -> app.getString(R.string.main_receive_onceCertification_failed).equals(YWTHost.toast()), 20000), "no failure");
        check(pumpUntil(() -> dialogs().contains(title), 5000), "not asked again after a wrong password");
        assertEquals(0, user.getRegisterType(null));
    }

    @Test
    public void anEightDigitLockTakesSixToEightDigits() {
        YWTHost.phone();
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:08", "YWT8库房", -50).placeInRange();
        // The eight-digit lock's admin password starts with a zero; five digits give error title2,
        // and the correct eight digits must certify, fill the five-entry list and set password
        // type 8.
        lock.admin().password = "01234567";
        YWTHost.mainScreen();
        String title = app.getString(R.string.main_enterPassword_title);
        check(pumpUntil(() -> dialogs().contains(title), 20000), "no password dialog");
        enter(title, R.id.checkPassword_text, "12345");
        YWTHost.click(app.getString(R.string.main_showError_title2), DialogInterface.BUTTON_NEGATIVE);

        enter(title, R.id.checkPassword_text, "01234567");
        check(pumpUntil(() -> user.getPasswordList().size() == 5, 20000), "8-digit certification failed");
        assertEquals(8, user.getPasswordType());
    }

    @Test
    public void aStaleKeyIsRefusedAndThePasswordIsAskedAgain() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        lock.dropLink();
        pumpUntil(() -> !user.isCertification(), 5000);
        // Raising the lock's first key byte by one makes the stored key stale; the new array keeps
        // only the first two bytes. The next link must be refused with the certification-failed
        // toast and fall back to the password dialog.
        lock.admin().idKey = new byte[]{(byte) (lock.admin().idKey[0] + 1), lock.admin().idKey[1]};

        main.lockAction(null);
        String title = app.getString(R.string.main_enterPassword_title);
        check(pumpUntil(() -> dialogs().contains(title), 20000), "not asked for the password");
        assertEquals(app.getString(R.string.main_receive_certification_failed), YWTHost.toast());
    }

    @Test
    public void lockActionTogglesTheLockAndShowsTheLocksReasons() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        // The battery is set before the unlock so the reply carries 15, which the screen shows in
        // red.
        lock.battery = 15;
        assertEquals(app.getString(R.string.app_lockclose), textOf(main, R.id.lockStateText));

        main.lockAction(null);
        // Waits for both the open state and the lock button being enabled again, so the next tap
        // reaches the screen.
        check(pumpUntil(() -> lock.state == YWTLockStandIn.OPEN && main.findViewById(R.id.lockButton).isEnabled(), 10000), "not opened");
        pump(100);
        assertEquals(app.getString(R.string.app_lockopen), textOf(main, R.id.lockStateText));
        assertEquals(R.drawable.ywtunlock, imageOf(main, R.id.lockButton));
        assertEquals(R.color.colorRed, colorOf(main));

        // A tap straight after the open, with the motor still running, gets the busy toast;
        // pumping MOTOR_MS lets the motor finish before the lock command.
        main.lockAction(null);
        check(pumpUntil(() -> app.getString(R.string.main_receive_lock_lockBusy).equals(YWTHost.toast()), 10000), "no busy toast");

        pump(YWTLockStandIn.MOTOR_MS);
        main.lockAction(null);
        check(pumpUntil(() -> lock.state == YWTLockStandIn.LOCKED, 10000), "not locked");
        pump(YWTLockStandIn.MOTOR_MS);
        assertEquals(R.drawable.ywtlock, imageOf(main, R.id.lockButton));

        // A finger opens the lock at the door while the app still shows it locked; tapping then
        // must give the already-opened toast.
        lock.openByFinger(lock.enrollFingerAtLock(), new byte[4]);
        main.lockAction(null);
        check(pumpUntil(() -> app.getString(R.string.main_receive_unlock_opened).equals(YWTHost.toast()), 10000), "no already-open toast");
    }

    @Test
    public void featureButtonsRefuseWithoutConnectionCertificationAdminOrFeature() {
        YWTHost.phone();
        YWTMainActivity main = YWTHost.mainScreen();
        pump(200);
        // No lock is connected yet, so button2 must refuse with the no-connection dialog.
        main.findViewById(R.id.button2).performClick();
        pump(50);
        assertTrue(dialogs().contains(app.getString(R.string.app_noConnectBluetooth)));

        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        // With these flags set, button1 must refuse with the main_nonTouch dialog.
        lock.flags = 0x40 | 0x20;
        main = certified(lock, "123456");
        main.findViewById(R.id.button1).performClick();
        pump(50);
        assertTrue(dialogs().contains(app.getString(R.string.main_nonTouch)));

        // Clearing certification by hand while the link stays up makes button4 refuse with the
        // no-certification dialog.
        user.setCertification(false);
        main.findViewById(R.id.button4).performClick();
        pump(50);
        assertTrue(dialogs().contains(app.getString(R.string.app_noCertification)));
    }

    @Test
    public void aBluetoothUserIsNotTheAdmin() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        lock.users.add(new YWTLockStandIn.Entry(1, YWTLockStandIn.name8("小王"), "112233"));
        // Certifying with the Bluetooth user's password gives user type 3, and button2 then
        // refuses with the no-administrator dialog.
        YWTMainActivity main = certified(lock, "112233");
        assertEquals(3, user.getUserType(null));
        main.findViewById(R.id.button2).performClick();
        pump(50);
        assertTrue(dialogs().contains(app.getString(R.string.app_noAdministrator)));
    }

    @Test
    public void aCommandWhoseWriteNeverCompletesTimesOutAndTheNextGoesOut() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        // The ternary only guards a missing service. A write result of 1 on the GATT shadow makes
        // the unlock's write fail; the screen must time out and re-enable the lock button, and
        // after result 0 the next command must reach the lock, so the queue was not left stuck.
        shadowOf(YWTHost.service == null ? null : ((com.pelvivel.ywtsmartlock.until.HYBluetoothManager.BluetoothBinder)
                YWTHost.service.onBind(null)).getBluetoothGatt()).setWriteCharacteristicResult(1);
        main.lockAction(null);
        check(pumpUntil(() -> app.getString(R.string.main_receive_unlock_timeout).equals(YWTHost.toast()), 15000), "no timeout");
        assertTrue(main.findViewById(R.id.lockButton).isEnabled());

        shadowOf(((com.pelvivel.ywtsmartlock.until.HYBluetoothManager.BluetoothBinder) YWTHost.service.onBind(null)).getBluetoothGatt())
                .setWriteCharacteristicResult(0);
        main.lockAction(null);
        check(pumpUntil(() -> lock.state == YWTLockStandIn.OPEN, 10000), "the next command did not go out");
    }

    @Test
    public void aCommandTheLockNeverAnswersTimesOut() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        // Muting leaves the write working but sends no reply, which must give the same timeout and
        // re-enabled button.
        lock.mute = true;
        main.lockAction(null);
        check(pumpUntil(() -> app.getString(R.string.main_receive_unlock_timeout).equals(YWTHost.toast()), 15000), "no timeout");
        assertTrue(main.findViewById(R.id.lockButton).isEnabled());
    }

    @Test
    public void aGattFailureDropsTheLink() {
        YWTMainActivity main = certified(new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50), "123456");
        HYBluetoothManager.BluetoothBinder binder = (HYBluetoothManager.BluetoothBinder) YWTHost.service.onBind(null);
        BluetoothGatt gatt = binder.getBluetoothGatt();
        // Calls the GATT callback directly with status 257 and the disconnected state; the screen
        // must show disconnected, the binder must drop its GATT, and that GATT must be closed.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 257, BluetoothProfile.STATE_DISCONNECTED);
        check(pumpUntil(() -> imageOf(main, R.id.connectStateIcon) == R.drawable.disconnect, 5000), "still shown as connected");
        assertEquals(null, binder.getBluetoothGatt());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aLockThatComesIntoRangeLaterIsListedAndPickedByItsRow() {
        YWTHost.phone();
        new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -70).placeInRange();
        new YWTLockStandIn("C4:7F:51:00:00:02", "YWT6后门", -40).placeInRange();
        YWTMainActivity main = YWTHost.mainScreen();
        check(pumpUntil(() -> YWTHost.listDialog() != null, 20000), "no device list");
        // Cancelling the first list lets a third, stronger lock at -30 appear; the list button
        // must show three rows with it first, and row 1 is then the -40 lock whose name reaches
        // the title.
        YWTHost.listDialog().cancel();
        new YWTLockStandIn("C4:7F:51:00:00:03", "YWT6侧门", -30).placeInRange();

        main.listAction(null);
        check(pumpUntil(() -> YWTHost.listDialog() != null && YWTHost.listDialog().getListView().getAdapter().getCount() == 3, 20000),
                "the new lock is not listed");
        AlertDialog list = YWTHost.listDialog();
        assertEquals("侧门", ((TextView) list.getListView().getAdapter().getView(0, null, null).findViewById(R.id.textView)).getText().toString());
        shadowOf(list).clickOnItem(1);
        check(pumpUntil(() -> dialogs().contains(app.getString(R.string.main_enterPassword_title)), 20000), "no password dialog");
        assertEquals("后门", textOf(main, R.id.tv_title));
    }
}
