package com.pelvivel.ywtsmartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;

import lockstandin.YWTLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: the application and main screen as the manifest declares them,
 * with the lock stand-in in range, then prints what the screen shows and writes target/ywtsmartlock-main.png. Not a test; run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YWTStart {

    @Test
    public void start() throws Exception {
        YWTHost.phone();
        new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50).placeInRange();
        YWTMainActivity main = Robolectric.buildActivity(YWTMainActivity.class).setup().windowFocusChanged(true).get();
        YWTHost.pump(3000);
        show(main);
    }

    static void show(YWTMainActivity main) throws Exception {
        System.out.println("== main screen: " + YWTHost.texts(main.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = (ShadowAlertDialog) shadowOf(dialog);
                StringBuilder buttons = new StringBuilder();
                for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        buttons.append(" [").append(button.getText()).append("]");
                    }
                }
                System.out.println("== dialog: " + shadow.getTitle() + " | " + shadow.getMessage() + " |" + buttons);
            }
        }
        System.out.println("== last toast: " + YWTHost.toast());
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/ywtsmartlock-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/ywtsmartlock-main.png");
    }
}
