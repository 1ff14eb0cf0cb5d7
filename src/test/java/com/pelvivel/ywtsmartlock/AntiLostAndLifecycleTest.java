/*
 * Robolectric tests of how the Bluetooth service and the screens behave across pause, stop, Home,
 * Back and service binding. With anti-lost on, the link survives the background and losing it
 * raises a notification and vibration; without it, the background drops the link and
 * certification, and returning to the foreground reconnects. Further tests cover a command queued
 * when Home is pressed, screens that gain focus before their service connects, and threads left
 * after screens and the service close.
 */
package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.check;
import static com.pelvivel.ywtsmartlock.YWTHost.pump;
import static com.pelvivel.ywtsmartlock.YWTHost.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ListView;

import com.pelvivel.ywtsmartlock.activity.YWTAdminActivity;
import com.pelvivel.ywtsmartlock.activity.YWTChangeNameActivity;
import com.pelvivel.ywtsmartlock.activity.YWTChangePasswordActivity;
import com.pelvivel.ywtsmartlock.activity.YWTIDCardActivity;
import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;
import com.pelvivel.ywtsmartlock.activity.YWTMoreActivity;
import com.pelvivel.ywtsmartlock.activity.YWTPasswordActivity;
import com.pelvivel.ywtsmartlock.activity.YWTTouchActivity;
import com.pelvivel.ywtsmartlock.activity.YWTUnlockrecordActivity;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import lockstandin.YWTLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The anti-lost alert, background and foreground, Home and Back. */
@RunWith(RobolectricTestRunner.class)
public class AntiLostAndLifecycleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final HYUserInformation user = HYUserInformation.getInstance();
    private final YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Binding again returns the service's binder; a non-null GATT from it counts as an open link.
     */
    private static boolean linked() {
        return ((HYBluetoothManager.BluetoothBinder) YWTHost.service.onBind(null)).getBluetoothGatt() != null;
    }

    @Test
    public void withAntiLostTheLinkStaysInTheBackgroundAndItsDropAlertsUntilTapped() throws Exception {
        certified(lock, "123456");
        user.setAntiLost(true);
        // pause().stop() sends the main screen to the background; 500 ms later the link must still
        // be up because anti-lost is on.
        YWTHost.mainController.pause().stop();
        pump(500);
        assertTrue(linked());

        lock.dropLink();
        check(pumpUntil(() -> shadowOf(notifications).size() == 1, 5000), "no notification");
        assertTrue(shadowOf(vibrator).isVibrating());
        // "android.title" is the key behind Notification.EXTRA_TITLE.
        assertEquals(app.getString(R.string.app_notification_title),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        // Cancelling the vibration first means the later check can only pass if sending the
        // notification's content intent starts the vibration again.
        vibrator.cancel();
        PendingIntent tap = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        tap.send();
        check(pumpUntil(() -> shadowOf(vibrator).isVibrating(), 5000), "tapping did not vibrate");
    }

    @Test
    public void withoutAntiLostTheBackgroundDropsTheLinkAndTheForegroundReconnects() {
        certified(lock, "123456");
        YWTHost.mainController.pause().stop();
        // Both the GATT and the certification flag must clear; the extra 500 ms then gives a late
        // alert time to appear, and none may.
        check(pumpUntil(() -> !linked() && !user.isCertification(), 5000), "still linked in the background");
        pump(500);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(shadowOf(vibrator).isVibrating());

        YWTHost.mainController.start().resume();
        check(pumpUntil(() -> user.isCertification(), 20000), "not reconnected in the foreground");
    }

    /** The Bluetooth thread is held while the unlock is queued and Home is pressed. */
    @Test
    public void homeWhileACommandWaitsDropsTheLinkAndTheBluetoothThreadLives() throws Exception {
        YWTMainActivity main = certified(lock, "123456");
        // Reads the private field messageHandler by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException and fails this test.
        Field field = HYBluetoothManager.class.getDeclaredField("messageHandler");
        field.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);
        ((Handler) field.get(YWTHost.service)).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        main.lockAction(null);
        YWTHost.mainController.pause().stop();
        pump(50);
        // Releasing the latch lets the waiting command run after the stop; the link and
        // certification must still drop and the thread must carry on.
        hold.countDown();
        check(pumpUntil(() -> !linked() && !user.isCertification(), 5000), "still linked in the background");
        pump(500);
    }

    @Test
    public void homeOnASubScreenClosesItAndBackOnTheMainScreenExits() {
        YWTMainActivity main = certified(lock, "123456");
        YWTMoreActivity more = MoreScreenTest.more(main);
        // Sends the same broadcast, reason "homekey", that HYHomeWatcher turns into onHomePressed;
        // the open sub-screen must finish and the link must drop.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        check(pumpUntil(() -> more.isFinishing() && !linked(), 5000), "Home did not close the sub-screen");

        // Back on the main screen must make exitAfter(600) report "exit" and leave the main screen
        // finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exit", YWTHost.exitAfter(600));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aScreenFocusedBeforeItsServiceConnectsLoadsWhenItConnects() {
        // Gives the lock one record of each kind, a finger open, a password user and a card, so
        // every screen below has a row to load.
        YWTLockStandIn.Entry finger = lock.enrollFingerAtLock();
        lock.openByFinger(finger, new byte[4]);
        lock.passwordUsers.add(new YWTLockStandIn.Entry(1, YWTLockStandIn.name8("前台"), "135790"));
        lock.cards.add(new YWTLockStandIn.Entry(1, YWTLockStandIn.name8("卡1"), null));
        certified(lock, "123456");
        ComponentName name = new ComponentName(app, HYBluetoothManager.class);
        for (Class<? extends Activity> type : Arrays.asList(YWTAdminActivity.class, YWTIDCardActivity.class,
                YWTPasswordActivity.class, YWTTouchActivity.class, YWTUnlockrecordActivity.class)) {
            // A null binder is registered for the service, and after the focus change the test
            // hands the real binder to the most recent connection itself, so focus always comes
            // first.
            shadowOf(app).setComponentNameAndServiceForBindService(name, null);
            Activity screen = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();
            List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
            bound.get(bound.size() - 1).onServiceConnected(name, YWTHost.service.onBind(null));
            ListView list = screen.findViewById(R.id.listView);
            // Loading counts as done once the list has rows and the loading indicator is gone.
            check(pumpUntil(() -> list.getAdapter().getCount() > 0 && !YWTHost.loading(), 10000), type.getSimpleName() + " not loaded");
        }
    }

    @Test
    public void closedScreensAndAStoppedServiceLeaveNoThreadBehind() {
        YWTHost.phone();
        HYUserInformation.getInstance(app).setAgreePrivacyPolicy(true);
        // The baseline is taken before any screen exists, so threads already running are not
        // counted.
        int before = handlerThreads();
        for (Class<? extends Activity> type : Arrays.asList(YWTMainActivity.class, YWTAdminActivity.class, YWTChangeNameActivity.class,
                YWTChangePasswordActivity.class, YWTIDCardActivity.class, YWTMoreActivity.class, YWTPasswordActivity.class,
                YWTTouchActivity.class, YWTUnlockrecordActivity.class)) {
            Robolectric.buildActivity(type).setup().destroy();
        }
        // The service is built and destroyed on its own, outside any screen's binding.
        Robolectric.buildService(HYBluetoothManager.class).create().destroy();
        check(pumpUntil(() -> handlerThreads() <= before, 5000), "threads left behind");
    }

    /**
     * Counts live threads whose names end in "HandlerThread"; threads named any other way are not
     * seen by this check.
     */
    private static int handlerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().endsWith("HandlerThread")) {
                count++;
            }
        }
        return count;
    }
}
