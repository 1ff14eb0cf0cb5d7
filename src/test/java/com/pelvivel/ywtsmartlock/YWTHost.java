package com.pelvivel.ywtsmartlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import lockstandin.YWTLockStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, done the way the phone does it for the app: Bluetooth on, permissions
 * granted, the service created and bound, the main looper pumped while real threads run.
 */
public final class YWTHost {

    public static HYBluetoothManager service;
    public static ActivityController<YWTMainActivity> mainController;
    /** The first exception a thread of the app did not catch; on a phone it ends the app. */
    private static volatile Throwable crash;

    private YWTHost() {
    }

    public static Application phone() {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Bugly kills the JVM on any uncaught background exception; here the test fails instead.
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.VIBRATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(HYBluetoothManager.class);
        Intent intent = new Intent(app, HYBluetoothManager.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HYBluetoothManager.class), service.onBind(intent));
        return app;
    }

    /**
     * Robolectric keeps a class's static state from one test to the next; a phone starts the app
     * in a new process. The last test's service stops scanning, the app's singletons start empty.
     */
    private static void freshProcess() {
        if (service != null) {
            ((HYBluetoothManager.BluetoothBinder) service.onBind(null)).stopScanBinder();
        }
        try {
            for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, HYBlueToothPacket.class, HYMainHandler.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, field.getType() == int.class ? (Object) 0 : null);
                    }
                }
            }
            for (Field field : HYUserInformation.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(HYUserInformation.getInstance(), field.getType() == boolean.class ? (Object) false
                            : field.getType() == int.class ? (Object) 0 : field.getType() == byte.class ? (Object) (byte) 0
                            : field.getType() == double.class ? (Object) 0.0 : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The main screen, the privacy policy agreed on an earlier run. */
    public static YWTMainActivity mainScreen() {
        HYUserInformation.getInstance(RuntimeEnvironment.getApplication()).setAgreePrivacyPolicy(true);
        mainController = Robolectric.buildActivity(YWTMainActivity.class).setup().windowFocusChanged(true);
        return mainController.get();
    }

    /** Starts the activity that screen started, the way the phone does, and gives it focus. */
    public static <T extends Activity> T started(Activity screen, Class<T> type) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        check(intent != null && type.getName().equals(intent.getComponent().getClassName()), "not started: " + intent);
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        pump(100);
        return activity;
    }

    /** Types into the EditText with this id in the shown dialog titled title. */
    public static void type(String title, int id, String text) {
        ((EditText) dialog(title).findViewById(id)).setText(text);
    }

    /** Types into the EditText with this id in the shown dialog titled title, then confirms. */
    public static void enter(String title, int id, String text) {
        type(title, id, text);
        click(title, DialogInterface.BUTTON_NEGATIVE);
    }

    /** With the lock in range: the main screen certified with this password, admin data fetched. */
    public static YWTMainActivity certified(YWTLockStandIn lock, String password) {
        Application app = phone();
        lock.placeInRange();
        YWTMainActivity main = mainScreen();
        String title = app.getString(R.string.main_enterPassword_title);
        check(pumpUntil(() -> dialogs().contains(title), 20000), "no password dialog");
        enter(title, R.id.checkPassword_text, password);
        HYUserInformation user = HYUserInformation.getInstance();
        check(pumpUntil(() -> user.isCertification() && (user.getUserType(null) != 1 || user.getPasswordList().size() == 5), 20000),
                "not certified");
        pump(200);
        return main;
    }

    /**
     * Runs the main looper for ms while System.exit is refused; "exit" when the app called it.
     * The test JVM keeps running.
     */
    public static String exitAfter(long ms) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            pump(ms);
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message + "; dialogs " + dialogs() + ", toast " + toast());
        }
    }

    /** Runs the main looper on the fake clock for ms milliseconds while background threads work. */
    public static void pump(long ms) {
        for (long t = 0; t < ms; t += 10) {
            step();
        }
    }

    /**
     * Pumps until the condition holds; false when ms pass first on the fake clock, the one the
     * lock stand-in schedules on. Each step also gives background threads 10 ms of real time, so
     * a condition that is slow to check cannot use up the wait.
     */
    public static boolean pumpUntil(BooleanSupplier condition, long ms) {
        for (long t = 0; !condition.getAsBoolean(); t += 10) {
            if (t >= ms) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        if (crash != null) {
            throw new AssertionError("the app crashed", crash);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Titles of the showing alert dialogs, the latest last. */
    public static List<String> dialogs() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                titles.add(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()));
            }
        }
        return titles;
    }

    /** The showing alert dialog with this title or message, the latest one if several. */
    public static AlertDialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = (ShadowAlertDialog) shadowOf(dialog);
                if (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage()))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        throw new AssertionError("no dialog \"" + text + "\" among " + dialogs());
    }

    public static boolean showing(String text) {
        try {
            return dialog(text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Opens the feature screen behind the main screen's button and waits for its list. */
    public static <T extends Activity> T open(YWTMainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        pump(50);
        T activity = started(main, screen);
        check(pumpUntil(() -> !loading(), 20000), "still loading");
        return activity;
    }

    /** True while the app's loading dialog shows. */
    public static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    /** The names shown in a screen's list, in order. */
    public static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameText)).getText().toString());
        }
        return names;
    }

    public static void longPress(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        pump(50);
    }

    /** The switch of a shown row. */
    public static CompoundButton rowSwitch(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.stateButton);
    }

    /** The showing dialog that lists items, or null. */
    public static AlertDialog listDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    public static void click(String title, int whichButton) {
        dialog(title).getButton(whichButton).performClick();
        pump(50);
    }

    /** Texts of the shown views under root, buttons in brackets. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.add(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
