package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.click;
import static com.pelvivel.ywtsmartlock.YWTHost.pump;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static com.pelvivel.ywtsmartlock.YWTHost.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivel.ywtsmartlock.activity.YWTChangeNameActivity;
import com.pelvivel.ywtsmartlock.activity.YWTChangePasswordActivity;
import com.pelvivel.ywtsmartlock.activity.YWTDynamicPasswordActivity;
import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;
import com.pelvivel.ywtsmartlock.activity.YWTMoreActivity;
import com.pelvivel.ywtsmartlock.activity.YWTPrivacyPolicyActivity;
import com.pelvivel.ywtsmartlock.activity.YWTUnlockrecordActivity;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import lockstandin.YWTLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The More screen and the screens behind its rows. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton the app reads and writes, so the tests assert stored passwords, keys and
     * flags on it directly.
     */
    private final HYUserInformation user = HYUserInformation.getInstance();
    private final YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);

    /**
     * Opens More the way the main screen does and checks that the launch uses request code 24,
     * because main reads the More result under that code. It then builds the activity from the
     * captured intent, since Robolectric only records the start. Window focus is given and the
     * looper pumped so work the screen starts on focus has run before rows are used.
     */
    static YWTMoreActivity more(YWTMainActivity main) {
        main.moreAction(null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(24, request.requestCode);
        YWTMoreActivity more = Robolectric.buildActivity(YWTMoreActivity.class, request.intent).setup().windowFocusChanged(true).get();
        pump(100);
        return more;
    }

    /**
     * Clicks a row by position, passing the position as the id too, then pumps so the resulting
     * dialog or started screen exists.
     */
    static void row(YWTMoreActivity more, int index) {
        ListView list = more.findViewById(R.id.listView);
        list.performItemClick(null, index, index);
        pump(50);
    }

    /**
     * Confirms the save dialog found by its message, then waits up to ten seconds for the edit
     * screen to finish. The screen only finishes once the lock has replied, so the wait covers the
     * round trip; title only names the failure.
     */
    private void save(Activity screen, String title, String message) {
        click(message, DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(screen::isFinishing, 10000), title + " not saved");
        pump(100);
    }

    @Test
    public void renamingTheLockChecksTheNameAndTheLockAdvertisesTheNewOne() {
        YWTMainActivity main = certified(lock, "123456");
        YWTMoreActivity more = more(main);
        row(more, 0);
        YWTChangeNameActivity rename = started(more, YWTChangeNameActivity.class);
        EditText name = rename.findViewById(R.id.bluetoothName_text);
        // Each bad name must raise its own failure dialog, which is dismissed before the next try,
        // so a wrong message or a missing dialog fails the click.
        String[][] refused = {{" ", app.getString(R.string.changeName_save_failed1)},
                {"一二三四五", app.getString(R.string.changeName_save_failed2)}, {"前门", app.getString(R.string.changeName_save_failed3)}};
        for (String[] attempt : refused) {
            name.setText(attempt[0]);
            rename.saveAction(null);
            pump(50);
            click(attempt[1], DialogInterface.BUTTON_NEGATIVE);
        }
        name.setText("后门");
        rename.saveAction(null);
        save(rename, "name", app.getString(R.string.changeName_saveAlert_message, "后门"));
        // The lock keeps its YWT6 prefix and only the part after it is replaced.
        assertEquals("YWT6后门", lock.advertisedName);

        // Reconnects through the device list to show that the renamed lock is found again. The
        // title shows the name without the prefix.
        main.listAction(null);
        check(pumpUntil(() -> YWTHost.listDialog() != null, 20000), "no list");
        shadowOf(YWTHost.listDialog()).clickOnItem(0);
        check(pumpUntil(() -> user.isCertification(), 20000), "not reconnected");
        assertEquals("后门", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void changingTheAdminPasswordChecksItAndStoresTheNewKey() {
        YWTMainActivity main = certified(lock, "123456");
        YWTMoreActivity more = more(main);
        row(more, 1);
        YWTChangePasswordActivity change = started(more, YWTChangePasswordActivity.class);
        EditText password = change.findViewById(R.id.newPassword_text);
        EditText confirm = change.findViewById(R.id.confirmPassword_text);
        // Empty fields, a mismatched confirmation and a seven-digit password are each refused with
        // a distinct dialog before anything is sent.
        String[][] refused = {{"", "", app.getString(R.string.changePassword_save_failed1)},
                {"654321", "654320", app.getString(R.string.changePassword_save_failed2)},
                {"6543210", "6543210", app.getString(R.string.changePassword_save_failed3)}};
        for (String[] attempt : refused) {
            password.setText(attempt[0]);
            confirm.setText(attempt[1]);
            change.saveAction(null);
            pump(50);
            click(attempt[2], DialogInterface.BUTTON_NEGATIVE);
        }
        password.setText("654321");
        confirm.setText("654321");
        change.saveAction(null);
        save(change, "password", app.getString(R.string.changePassword_saveAlert_message, "654321"));
        assertEquals("654321", lock.admin().password);
        assertEquals("654321", user.getUserPassword(null));
        assertArrayEquals(lock.admin().idKey, user.getID_Key(null));

        // Breaks the link so the next lock action has to certify again. Reaching the locked state
        // proves the stored key is accepted, and the second action opening the lock proves the new
        // password works.
        lock.dropLink();
        pumpUntil(() -> !user.isCertification(), 5000);
        main.lockAction(null);
        check(pumpUntil(() -> main.getLockState() == YWTMainActivity.LockState.kLockStateLock, 20000), "no certification with the new key");
        main.lockAction(null);
        check(pumpUntil(() -> lock.state == YWTLockStandIn.OPEN, 10000), "the new password is not the key");
    }

    @Test
    public void dynamicPasswordsVersionAndPrivacyRows() {
        YWTMainActivity main = certified(lock, "123456");
        YWTMoreActivity more = more(main);
        // The version text comes from the app's version, while row 7 carries the lock's own
        // version label, read by building that row's view from the adapter.
        assertEquals("1.2.1", ((TextView) more.findViewById(R.id.versionText)).getText().toString());
        ListView list = more.findViewById(R.id.listView);
        assertEquals("V12", ((TextView) list.getAdapter().getView(7, null, list).findViewById(R.id.versionLabel)).getText().toString().trim());

        row(more, 2);
        YWTDynamicPasswordActivity dynamic = started(more, YWTDynamicPasswordActivity.class);
        // The first and fifth text views show the first and fifth entries of the stored dynamic
        // password list.
        assertEquals(user.getPasswordList().get(0), ((TextView) dynamic.findViewById(R.id.textview1)).getText().toString());
        assertEquals(user.getPasswordList().get(4), ((TextView) dynamic.findViewById(R.id.textview5)).getText().toString());

        row(more, 6);
        started(more, YWTPrivacyPolicyActivity.class);
    }

    @Test
    public void unlockRecordsArePagedAndDecoded() {
        YWTLockStandIn.Entry finger = lock.enrollFingerAtLock();
        // Packs a timestamp into one int whose fields match the expected text 2026-12-18 09:05:07:
        // 26 from bit 26, 12 from bit 22, 18 from bit 17, 9 from bit 12, 5 from bit 6 and 7 in the
        // low bits. The bytes are passed least significant first.
        int packed = 26 << 26 | 12 << 22 | 18 << 17 | 9 << 12 | 5 << 6 | 7;
        for (int i = 0; i < 10; i++) {
            lock.openByFinger(finger, new byte[]{(byte) packed, (byte) (packed >> 8), (byte) (packed >> 16), (byte) (packed >> 24)});
        }
        lock.state = YWTLockStandIn.LOCKED;
        YWTMainActivity main = certified(lock, "123456");
        main.lockAction(null);
        check(pumpUntil(() -> lock.records.size() == 11, 10000), "not unlocked");
        YWTMoreActivity more = more(main);
        row(more, 3);
        YWTUnlockrecordActivity records = started(more, YWTUnlockrecordActivity.class);
        ListView list = records.findViewById(R.id.listView);
        // Waits for all eleven rows and for the loading indicator to clear, since records arrive
        // in pages and a partial count would pass too early.
        check(pumpUntil(() -> list.getAdapter().getCount() == 11 && !YWTHost.loading(), 20000), "records not listed");

        // Row 0 is the first finger record: its user has no name, so the placeholder shows, and
        // the type is touch. Row 10 is the admin's Bluetooth unlock, which shows that rows follow
        // the lock's order.
        assertEquals(app.getString(R.string.app_emptyName_user), text(list, 0, R.id.nameText));
        assertEquals(app.getString(R.string.app_touch_unlock), text(list, 0, R.id.typeText));
        assertEquals("2026-12-18\n09:05:07", text(list, 0, R.id.timeText));
        assertEquals("管理员", text(list, 10, R.id.nameText));
        assertEquals(app.getString(R.string.app_bluetooth_unlock), text(list, 10, R.id.typeText));
    }

    /**
     * Builds the adapter's view for a row and reads one text view, so list content can be checked
     * without scrolling.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void factoryResetClearsTheUserDataAndBackToMainAsksForThePasswordAgain() {
        // Adds a second user and a non-default admin password so the reset has something to clear.
        lock.users.add(new YWTLockStandIn.Entry(1, YWTLockStandIn.name8("小王"), "112233"));
        lock.admin().password = "135790";
        YWTMainActivity main = certified(lock, "135790");
        YWTMoreActivity more = more(main);
        row(more, 4);
        click(app.getString(R.string.more_clearData_title), DialogInterface.BUTTON_NEGATIVE);
        String title = app.getString(R.string.more_reset_lock_title);
        check(pumpUntil(() -> YWTHost.showing(title), 10000), "no reset reply");
        // After the reset only one user remains and the admin password is back to 123456. The app
        // forgets the stored password, the register type and this lock's address.
        assertEquals(1, lock.users.size());
        assertEquals("123456", lock.admin().password);
        assertEquals(null, user.getUserPassword(null));
        assertEquals(0, user.getRegisterType(null));
        assertFalse(user.getBlueToothDeviceAddress().contains(lock.address));

        // The negative button closes More. Toggling main's window focus makes main check its state
        // again and ask for the password, which the default 123456 now satisfies.
        click(title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(more.isFinishing());
        YWTHost.mainController.windowFocusChanged(false).windowFocusChanged(true);
        String enter = app.getString(R.string.main_enterPassword_title);
        check(pumpUntil(() -> YWTHost.showing(enter), 20000), "not asked for the password");
        YWTHost.enter(enter, R.id.checkPassword_text, "123456");
        check(pumpUntil(() -> user.isCertification(), 10000), "not certified after the reset");
    }

    @Test
    public void factoryResetThenExitEndsTheApp() {
        YWTMainActivity main = certified(lock, "123456");
        main.moreAction(null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        YWTMoreActivity more = Robolectric.buildActivity(YWTMoreActivity.class, request.intent).setup().windowFocusChanged(true).get();
        pump(100);
        row(more, 4);
        click(app.getString(R.string.more_clearData_title), DialogInterface.BUTTON_NEGATIVE);
        String title = app.getString(R.string.more_reset_lock_title);
        check(pumpUntil(() -> YWTHost.showing(title), 10000), "no reset reply");
        // The positive button ends More with result code 25. Feeding that result back to main must
        // end the app within 600 ms.
        click(title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(more.isFinishing());
        assertEquals(25, shadowOf(more).getResultCode());

        shadowOf(main).receiveResult(request.intent, 25, null);
        assertEquals("exit", YWTHost.exitAfter(600));
        assertTrue(main.isFinishing());
    }

    @Test
    public void antiLostIsStoredOnlyWhenNotificationsAreAllowed() {
        YWTMainActivity main = certified(lock, "123456");
        YWTMoreActivity more = more(main);
        // The first click pumps so the switch's handling finishes, and the second click turns the
        // flag off again.
        YWTHost.rowSwitch(more, 5).performClick();
        pump(50);
        assertTrue(user.isAntiLost());
        YWTHost.rowSwitch(more, 5).performClick();
        assertFalse(user.isAntiLost());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification channel with importance none counts as notifications being off. Turning
        // the switch on then shows the notification-permission dialog instead, and both the flag
        // and the switch stay off.
        notifications.createNotificationChannel(new NotificationChannel("ywtsmartlock_anti", "一键防丢", NotificationManager.IMPORTANCE_NONE));
        YWTHost.rowSwitch(more, 5).performClick();
        pump(50);
        click("您的通知权限未打开", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(user.isAntiLost());
        assertFalse(YWTHost.rowSwitch(more, 5).isChecked());
    }

    @Test
    public void moreThan127RecordsAreAllListed() {
        YWTLockStandIn.Entry finger = lock.enrollFingerAtLock();
        for (int i = 0; i < 130; i++) {
            // Records with all-zero time bytes are enough here, since only the count matters. 130
            // is past 127, the largest signed Java byte, and every row must still appear.
            lock.openByFinger(finger, new byte[4]);
        }
        YWTMoreActivity more = more(certified(lock, "123456"));
        row(more, 3);
        ListView list = started(more, YWTUnlockrecordActivity.class).findViewById(R.id.listView);
        check(pumpUntil(() -> list.getAdapter().getCount() == 130 && !YWTHost.loading(), 60000), "records not listed");
    }

    @Test
    public void aShortDynamicPasswordListFillsTheFirstRows() {
        YWTMoreActivity more = more(certified(lock, "123456"));
        // The list is replaced after More opens but before the dynamic screen opens, so the screen
        // reads the shorter list. The third of three entries lands in the third text view.
        user.setPasswordList(new ArrayList<>(Arrays.asList("111111", "222222", "333333")));
        row(more, 2);
        YWTDynamicPasswordActivity dynamic = started(more, YWTDynamicPasswordActivity.class);
        assertEquals("333333", ((TextView) dynamic.findViewById(R.id.textview3)).getText().toString());
    }

    @Test
    public void withTheServiceGoneARowAndTheAntiLostSwitchRefuse() {
        YWTMoreActivity more = more(certified(lock, "123456"));
        // Disconnects the most recently bound service connection, so the More screen loses its
        // Bluetooth manager. Then both a row and the switch must refuse with a dialog rather than
        // act.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(app, HYBluetoothManager.class));
        row(more, 0);
        assertTrue(YWTHost.dialogs().contains(app.getString(R.string.app_noConnectBluetooth)));

        CompoundButton antiLost = YWTHost.rowSwitch(more, 5);
        antiLost.performClick();
        pump(50);
        assertFalse(user.isAntiLost());
        assertFalse(antiLost.isChecked());
        assertTrue(YWTHost.dialogs().contains(app.getString(R.string.app_saveFail)));
    }
}
