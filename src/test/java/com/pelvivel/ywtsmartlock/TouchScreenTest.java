package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.click;
import static com.pelvivel.ywtsmartlock.YWTHost.enter;
import static com.pelvivel.ywtsmartlock.YWTHost.open;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static com.pelvivel.ywtsmartlock.YWTHost.rows;
import static com.pelvivel.ywtsmartlock.YWTHost.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.pelvivel.ywtsmartlock.activity.YWTTouchActivity;

import lockstandin.YWTLockStandIn;
import lockstandin.YWTLockStandIn.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Fingerprints. */
@RunWith(RobolectricTestRunner.class)
public class TouchScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);

    private YWTTouchActivity openWithFingerprints(int named, boolean withUnnamed) {
        for (int i = 1; i <= named; i++) {
            lock.fingerprints.add(new Entry(i, YWTLockStandIn.name8("指纹" + i), null));
        }
        if (withUnnamed) {
            lock.enrollFingerAtLock();
        }
        return open(certified(lock, "123456"), R.id.button1, YWTTouchActivity.class);
    }

    private static int entryPicture() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ImageView image = dialog.isShowing() ? dialog.findViewById(R.id.imageView) : null;
            if (image != null) {
                return shadowOf(image.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    @Test
    public void listsAddsRenamesRemovesAndSwitchesFingerprints() {
        YWTTouchActivity touch = openWithFingerprints(10, true);
        Entry unnamed = lock.fingerprints.get(10);
        List<String> rows = rows(touch);
        assertEquals(11, rows.size());
        assertEquals(app.getString(R.string.touch_emptyName), rows.get(10));

        touch.addAction(null);
        enter(app.getString(R.string.touch_enterName_title1), R.id.enterName_text, "小李");
        click(app.getString(R.string.touch_showInfo_message1, "小李"), DialogInterface.BUTTON_NEGATIVE);
        List<Integer> pictures = new ArrayList<>();
        check(pumpUntil(() -> {
            int picture = entryPicture();
            if (picture != 0 && (pictures.isEmpty() || pictures.get(pictures.size() - 1) != picture)) {
                pictures.add(picture);
            }
            return rows(touch).contains("小李") && entryPicture() == 0;
        }, 20000), "not added");
        assertEquals(R.drawable.touch0, (int) pictures.get(0));
        assertEquals(R.drawable.touch17, (int) pictures.get(pictures.size() - 1));
        assertTrue(pictures.toString(), pictures.size() >= 3);
        assertEquals("小李", lock.fingerprints.get(11).name());

        YWTHost.longPress(touch, 10);
        shadowOf(YWTHost.listDialog()).clickOnItem(0);
        enter(app.getString(R.string.touch_enterName_title2), R.id.enterName_text, "门卫");
        click(app.getString(R.string.touch_showInfo_message2, "门卫"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> "门卫".equals(unnamed.name()) && rows(touch).contains("门卫"), 10000), "not renamed");

        YWTHost.longPress(touch, 0);
        click(app.getString(R.string.touch_remove_message, "指纹1"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !rows(touch).contains("指纹1") && lock.fingerprints.size() == 11, 10000), "not removed");

        CompoundButton limited = YWTHost.rowSwitch(touch, 0);
        assertTrue(limited.isChecked());
        limited.performClick();
        click(app.getString(R.string.touch_itemClick_message, app.getString(R.string.app_close), "指纹2"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> !lock.fingerprints.get(0).limited, 10000), "not switched");
        assertEquals(app.getString(R.string.touch_receive_limited_opening_success), YWTHost.toast());
    }

    @Test
    public void namesMustBeFilledShortNewAndChanged() {
        YWTTouchActivity touch = openWithFingerprints(1, false);
        String add = app.getString(R.string.touch_enterName_title1);
        touch.addAction(null);
        enter(add, R.id.enterName_text, "");
        click(app.getString(R.string.touch_showError_title3), DialogInterface.BUTTON_NEGATIVE);
        enter(add, R.id.enterName_text, "一二三四五");
        click(app.getString(R.string.touch_showError_title2), DialogInterface.BUTTON_NEGATIVE);
        enter(add, R.id.enterName_text, "指纹1");
        click(app.getString(R.string.touch_showError_title1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(showing(add));
        assertEquals(1, lock.fingerprints.size());
    }

    @Test
    public void theLocksRefusalsShowTheirReasons() {
        YWTTouchActivity touch = openWithFingerprints(2, false);
        lock.fingerprints.add(new Entry(3, YWTLockStandIn.name8("小张"), null));
        touch.addAction(null);
        enter(app.getString(R.string.touch_enterName_title1), R.id.enterName_text, "小张");
        click(app.getString(R.string.touch_showInfo_message1, "小张"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> app.getString(R.string.touch_receive_add_nameExisted).equals(YWTHost.toast()), 10000), "no reason");

        lock.fingerprints.remove(1);
        CompoundButton limited = YWTHost.rowSwitch(touch, 1);
        limited.performClick();
        click(app.getString(R.string.touch_itemClick_message, app.getString(R.string.app_close), "指纹2"), DialogInterface.BUTTON_NEGATIVE);
        check(pumpUntil(() -> app.getString(R.string.touch_receive_limited_opening_failed).equals(YWTHost.toast()), 10000), "no refusal");
        assertTrue(limited.isChecked());

        limited.performClick();
        click(app.getString(R.string.touch_itemClick_message, app.getString(R.string.app_close), "指纹2"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(limited.isChecked());
        assertFalse(showing(app.getString(R.string.touch_itemClick_message, app.getString(R.string.app_close), "指纹2")));
    }
}
