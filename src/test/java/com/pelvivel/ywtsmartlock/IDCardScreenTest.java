/*
 * Robolectric tests of the card screen. The lock is given cards, the screen is opened through
 * button4 after certifying, and adding, renaming, removing and the limited switch are driven
 * through dialogs, checking both the rows and the lock's card list. A full lock and a switch
 * flipped after the link drops are covered too.
 */
package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.click;
import static com.pelvivel.ywtsmartlock.YWTHost.enter;
import static com.pelvivel.ywtsmartlock.YWTHost.open;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static com.pelvivel.ywtsmartlock.YWTHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.pelvivel.ywtsmartlock.activity.YWTIDCardActivity;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import lockstandin.YWTLockStandIn;
import lockstandin.YWTLockStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ID cards. */
@RunWith(RobolectricTestRunner.class)
public class IDCardScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);

    /**
     * Adds named cards with ids 1 to named plus one card with an empty name at id named + 1, so
     * the screen shows named + 1 rows; named = 10 gives 11 rows, the last one unnamed.
     */
    private YWTIDCardActivity openWithCards(int named) {
        for (int i = 1; i <= named; i++) {
            lock.cards.add(new Entry(i, YWTLockStandIn.name8("卡" + i), null));
        }
        lock.cards.add(new Entry(named + 1, YWTLockStandIn.name8(""), null));
        return open(certified(lock, "123456"), R.id.button4, YWTIDCardActivity.class);
    }

    /**
     * Enters the name in the title1 dialog and confirms the info dialog that repeats it; the
     * lock's swipe prompt follows.
     */
    private void add(String name) {
        enter(app.getString(R.string.idcard_enterName_title1), R.id.enterName_text, name);
        click(app.getString(R.string.idcard_showInfo_message1, name), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void listsAddsRenamesRemovesAndSwitchesCards() {
        YWTIDCardActivity screen = openWithCards(10);
        assertEquals(11, rows(screen).size());
        // The unnamed card, row 10, shows the idcard_emptyName text instead of a blank.
        assertEquals(app.getString(R.string.idcard_emptyName), rows(screen).get(10));

        screen.addAction(null);
        add("快递");
        check(pumpUntil(() -> YWTHost.showing(app.getString(R.string.idcard_receive_add_enterstate)), 5000), "no swipe state");
        check(pumpUntil(() -> rows(screen).contains("快递") && lock.cards.size() == 12, 10000), "not added");

        // A long press on row 10, the unnamed card, opens a list dialog whose item 0 leads to
        // renaming; the lock's entry at index 10 must take the new name.
        YWTHost.longPress(screen, 10);
        shadowOf(YWTHost.listDialog()).clickOnItem(0);
        enter(app.getString(R.string.idcard_enterName_title2), R.id.enterName_text, "保安");
        click(app.getString(R.string.idcard_showInfo_message2, "保安"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> rows(screen).contains("保安") && "保安".equals(lock.cards.get(10).name()), 10000), "not renamed");

        // Row 0 is the first card; after it is removed the lock keeps 11 cards and card 2 moves up
        // to row 0, the row the switch below acts on.
        YWTHost.longPress(screen, 0);
        click(app.getString(R.string.idcard_remove_message, "卡1"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !rows(screen).contains("卡1") && lock.cards.size() == 11, 10000), "not removed");

        YWTHost.rowSwitch(screen, 0).performClick();
        click(app.getString(R.string.idcard_itemClick_message, app.getString(R.string.app_close), "卡2"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !lock.cards.get(0).limited, 10000), "not switched");
    }

    @Test
    public void aFullLockRefusesANewCard() {
        // A capacity of 2, with openWithCards(1) already giving two cards, leaves no room, so the
        // lock refuses and the rows stay at 2.
        lock.idcardSum = 2;
        YWTIDCardActivity screen = openWithCards(1);
        screen.addAction(null);
        add("快递");
        check(pumpUntil(() -> app.getString(R.string.idcard_receive_add_memoryFull).equals(YWTHost.toast()), 10000), "no refusal");
        assertEquals(2, rows(screen).size());
    }

    @Test
    public void aSwitchFlippedWithoutALinkGoesBack() {
        YWTIDCardActivity screen = openWithCards(1);
        lock.dropLink();
        // The test waits until certification is gone before flipping the switch; the click must
        // then show the no-connection dialog and set the switch back, so it stays checked.
        check(pumpUntil(() -> !HYUserInformation.getInstance().isCertification(), 5000), "still linked");
        CompoundButton limited = YWTHost.rowSwitch(screen, 0);
        limited.performClick();
        YWTHost.pump(50);
        assertTrue(YWTHost.dialogs().contains(app.getString(R.string.app_noConnectBluetooth)));
        assertTrue(limited.isChecked());
    }
}
