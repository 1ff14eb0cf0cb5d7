package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.click;
import static com.pelvivel.ywtsmartlock.YWTHost.open;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static com.pelvivel.ywtsmartlock.YWTHost.rows;
import static com.pelvivel.ywtsmartlock.YWTHost.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivel.ywtsmartlock.activity.YWTPasswordActivity;

import lockstandin.YWTLockStandIn;
import lockstandin.YWTLockStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Password users. */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Title shared by the add, rename and password dialogs; the type and click helpers find those
     * dialogs by it.
     */
    private final String enterTitle = app.getString(R.string.password_enterName_alert_title);
    private final YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);

    private YWTPasswordActivity openScreen() {
        // Entry 1 has an empty name and password 0042, and entry 2 is named 前台 with 135790. The
        // second password is reused below to provoke refusals.
        lock.passwordUsers.add(new Entry(1, YWTLockStandIn.name8(""), "0042"));
        lock.passwordUsers.add(new Entry(2, YWTLockStandIn.name8("前台"), "135790"));
        return open(certified(lock, "123456"), R.id.button3, YWTPasswordActivity.class);
    }

    private void confirm(String name) {
        click(enterTitle, DialogInterface.BUTTON_NEGATIVE);
        click(app.getString(R.string.password_showInfo_message, name), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void listsAddsRenamesChangesRemovesAndSwitchesPasswords() {
        YWTPasswordActivity screen = openScreen();
        // The empty name is shown as a placeholder string, not as a blank row.
        assertEquals(Arrays.asList(app.getString(R.string.password_emptyName), "前台"), rows(screen));
        ListView list = screen.findViewById(R.id.listView);
        assertEquals("0042", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.passwordText)).getText().toString());

        screen.addAction(null);
        type(enterTitle, R.id.enterName_text, "保洁");
        type(enterTitle, R.id.enterPassword_text, "24680");
        confirm("保洁");
        // The added user is appended, so it is index 2 both in the lock and, until removals, in
        // the list.
        check(pumpUntil(() -> rows(screen).contains("保洁") && lock.passwordUsers.size() == 3, 10000), "not added");
        assertEquals("24680", lock.passwordUsers.get(2).password);

        YWTHost.longPress(screen, 0);
        shadowOf(YWTHost.listDialog()).clickOnItem(0);
        type(enterTitle, R.id.enterName_text, "访客");
        confirm("访客");
        // Long-press menu item 0 on row 0 renames the unnamed user to 访客; the lock's entry 0 must
        // carry the new name.
        check(pumpUntil(() -> rows(screen).contains("访客") && "访客".equals(lock.passwordUsers.get(0).name()), 10000), "not renamed");

        YWTHost.longPress(screen, 1);
        shadowOf(YWTHost.listDialog()).clickOnItem(0);
        type(enterTitle, R.id.enterPassword_text, "97531");
        confirm("前台");
        check(pumpUntil(() -> "97531".equals(lock.passwordUsers.get(1).password), 10000), "password not changed");

        // Row 2 is the user added above; item 1 asks for removal confirmation, after which two
        // entries remain.
        YWTHost.longPress(screen, 2);
        shadowOf(YWTHost.listDialog()).clickOnItem(1);
        click(app.getString(R.string.password_remove_message, "保洁"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !rows(screen).contains("保洁") && lock.passwordUsers.size() == 2, 10000), "not removed");

        // The row switch asks for confirmation naming the new state and the user. Confirming
        // clears the lock entry's limited flag.
        YWTHost.rowSwitch(screen, 0).performClick();
        click(app.getString(R.string.password_itemClick_message, app.getString(R.string.app_close), "访客"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !lock.passwordUsers.get(0).limited, 10000), "not switched");
    }

    @Test
    public void passwordsMustBeShortAndNotTaken() {
        YWTPasswordActivity screen = openScreen();
        screen.addAction(null);
        type(enterTitle, R.id.enterName_text, "保洁");
        // Nine digits is refused on the screen with error title 4, and the entry dialog stays open
        // for another try.
        type(enterTitle, R.id.enterPassword_text, "123456789");
        click(enterTitle, DialogInterface.BUTTON_NEGATIVE);
        click(app.getString(R.string.password_showError_title4), DialogInterface.BUTTON_NEGATIVE);
        // 135790 passes the screen's check but is already 前台's password, so the lock's refusal
        // arrives as a toast.
        type(enterTitle, R.id.enterPassword_text, "135790");
        confirm("保洁");
        check(pumpUntil(() -> app.getString(R.string.password_receive_add_passwordExisted).equals(YWTHost.toast()), 10000), "no refusal");

        YWTHost.longPress(screen, 0);
        shadowOf(YWTHost.listDialog()).clickOnItem(1);
        // Here the duplicate is caught on the screen with error title 5 before anything is sent,
        // so entry 0 keeps 0042 and the count stays at two.
        type(enterTitle, R.id.enterPassword_text, "135790");
        click(enterTitle, DialogInterface.BUTTON_NEGATIVE);
        click(app.getString(R.string.password_showError_title5), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0042", lock.passwordUsers.get(0).password);
        assertEquals(2, lock.passwordUsers.size());
    }
}
