/*
 * Robolectric tests of the admin (Bluetooth user) screen against a lock object whose users, state
 * and replies the tests control. Each test certifies with the admin password, opens the screen
 * through button2, drives its dialogs, and then waits on pumped time until both the screen's rows
 * and the lock's user list show the change. They cover listing, adding, removing, the
 * limited-opening switch, password length rules for six- and eight-digit locks, and a user count
 * that never arrives.
 */
package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.click;
import static com.pelvivel.ywtsmartlock.YWTHost.dialogs;
import static com.pelvivel.ywtsmartlock.YWTHost.open;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static com.pelvivel.ywtsmartlock.YWTHost.rows;
import static com.pelvivel.ywtsmartlock.YWTHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import android.widget.ListView;
import android.widget.TextView;

import com.pelvivel.ywtsmartlock.activity.YWTAdminActivity;
import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;

import lockstandin.YWTLockStandIn;
import lockstandin.YWTLockStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Bluetooth users. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Title of the entry dialog used by add(); type() and click() find that dialog by this title.
     */
    private final String enterTitle = app.getString(R.string.app_pleaseEnter);

    /**
     * Fills the entry dialog's name and password fields and then presses its negative button,
     * which these tests use as the confirm action; the caller must still answer the dialog that
     * follows.
     */
    private void add(String name, String password) {
        type(enterTitle, R.id.enterName_text, name);
        type(enterTitle, R.id.enterPassword_text, password);
        click(enterTitle, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void listsAddsRemovesAndSwitchesBluetoothUsers() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        lock.users.add(new Entry(1, YWTLockStandIn.name8("小王"), "112233"));
        YWTAdminActivity admin = open(certified(lock, "123456"), R.id.button2, YWTAdminActivity.class);
        assertEquals(Arrays.asList("管理员", "小王"), rows(admin));
        // In this layout the admin is row 0: its limited switch is hidden and a long press on it
        // opens no dialog, so it can be neither limited nor removed.
        assertEquals(View.INVISIBLE, YWTHost.rowSwitch(admin, 0).getVisibility());
        YWTHost.longPress(admin, 0);
        assertTrue(dialogs().isEmpty());

        admin.addAction(null);
        add("小李", "445566");
        click(app.getString(R.string.admin_showInfo_message, "小李"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> rows(admin).contains("小李"), 10000), "not added");
        // Index 2 holds the new user because the lock's list keeps the admin at 0 and the earlier
        // user at 1, and the new entry is appended.
        assertEquals("445566", lock.users.get(2).password);

        // Row 1 is the earlier user; its removal is confirmed through a message naming the
        // general-user type and the user.
        YWTHost.longPress(admin, 1);
        click(app.getString(R.string.admin_longClick_message, app.getString(R.string.app_generalUser), "小王"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !rows(admin).contains("小王") && lock.users.size() == 2, 10000), "not removed");

        // After the removal the new user has moved up to row 1; its switch asks to close limited
        // opening, and the lock's entry at index 1 must end up not limited.
        CompoundButton limited = YWTHost.rowSwitch(admin, 1);
        limited.performClick();
        click(app.getString(R.string.admin_itemClick_message, app.getString(R.string.app_close), "小李"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !lock.users.get(1).limited, 10000), "not switched");
    }

    @Test
    public void aSixDigitLockTakesSixDigitsAndRefusesATakenPassword() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTAdminActivity admin = open(certified(lock, "123456"), R.id.button2, YWTAdminActivity.class);
        admin.addAction(null);
        // An empty password and then seven digits each raise their own error dialog; dismissing it
        // brings back the entry dialog, so add() can run again.
        add("小李", "");
        click(app.getString(R.string.admin_showError_title3), DialogInterface.BUTTON_NEGATIVE);
        add("小李", "1234567");
        click(app.getString(R.string.admin_showError_title4), DialogInterface.BUTTON_NEGATIVE);
        // Six digits pass the length check but equal the admin password, so the lock refuses the
        // add and its list keeps only the admin.
        add("小李", "123456");
        click(app.getString(R.string.admin_showInfo_message, "小李"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> app.getString(R.string.admin_receive_add_passwordExisted).equals(YWTHost.toast()), 10000), "no refusal");
        assertEquals(1, lock.users.size());
    }

    @Test
    public void anEightDigitLockKeepsLeadingZerosOfSixToEightDigits() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:08", "YWT8库房", -50);
        lock.users.add(new Entry(1, YWTLockStandIn.name8("小王"), "00123456"));
        YWTAdminActivity admin = open(certified(lock, "123456"), R.id.button2, YWTAdminActivity.class);
        ListView list = admin.findViewById(R.id.listView);
        // Row 1's password text keeps both leading zeros, so the stored password is shown exactly
        // as stored.
        assertEquals("00123456", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.passwordText)).getText().toString());

        admin.addAction(null);
        // Five digits fall below the eight-digit lock's range of six to eight; the next try, seven
        // digits with a leading zero, is accepted and stored unchanged.
        add("小李", "12345");
        click(app.getString(R.string.admin_showError_title5), DialogInterface.BUTTON_NEGATIVE);
        add("小李", "0123456");
        click(app.getString(R.string.admin_showInfo_message, "小李"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> lock.users.size() == 3, 10000), "not added");
        assertEquals("0123456", lock.users.get(2).password);
    }

    @Test
    public void aUserListedBeforeTheAdminSwitchesToo() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        // Inserting at 0 puts the user ahead of the admin; the rows follow the lock's order, so
        // the switch at row 0 must act on that user and not on a fixed admin-first position.
        lock.users.add(0, new Entry(1, YWTLockStandIn.name8("小王"), "112233"));
        YWTAdminActivity admin = open(certified(lock, "123456"), R.id.button2, YWTAdminActivity.class);
        assertEquals(Arrays.asList("小王", "管理员"), rows(admin));
        YWTHost.rowSwitch(admin, 0).performClick();
        click(app.getString(R.string.admin_itemClick_message, app.getString(R.string.app_close), "小王"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !lock.users.get(0).limited, 10000), "not switched");
    }

    @Test
    public void aCountTheLockNeverSendsTimesOutAndEndsTheLoading() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        // Muting after certifying keeps the link up but leaves the screen's count query
        // unanswered; button2 is clicked directly instead of through open() so the test can wait,
        // within 15000 ms, for both the timeout toast and the cleared loading indicator.
        lock.mute = true;
        main.findViewById(R.id.button2).performClick();
        YWTHost.pump(50);
        YWTHost.started(main, YWTAdminActivity.class);
        check(pumpUntil(() -> app.getString(R.string.admin_receive_query_sum_timeout).equals(YWTHost.toast()) && !YWTHost.loading(), 15000),
                "still loading");
    }
}
