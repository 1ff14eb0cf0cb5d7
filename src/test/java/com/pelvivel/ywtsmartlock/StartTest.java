package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.click;
import static com.pelvivel.ywtsmartlock.YWTHost.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;
import com.pelvivel.ywtsmartlock.activity.YWTPrivacyPolicyActivity;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Checks the first launch: the main screen shows its title and buttons, offers the privacy policy,
 * and records agreement only when the policy screen's agree dialog is accepted with the negative
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOpensMainScreenAndAsksToAgreeToThePrivacyPolicy() {
        // Sets up the application in its first-run state, with the policy not yet agreed.
        Application app = YWTHost.phone();
        YWTMainActivity main = Robolectric.buildActivity(YWTMainActivity.class).setup().get();
        pump(100);

        List<String> screen = YWTHost.texts(main.getWindow().getDecorView());
        // Button labels are expected wrapped in brackets in the text list YWTHost.texts returns,
        // which tells them apart from plain labels.
        assertTrue(screen.toString(), screen.containsAll(java.util.Arrays.asList(app.getString(R.string.main_title),
                "[" + app.getString(R.string.main_button1) + "]", "[" + app.getString(R.string.main_button4) + "]")));
        click(app.getString(R.string.app_seeprivacypolicy), DialogInterface.BUTTON_NEGATIVE);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(YWTPrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        YWTPrivacyPolicyActivity policyScreen = Robolectric.buildActivity(YWTPrivacyPolicyActivity.class, policy).setup().get();

        // Leaving the policy screen asks for agreement. The positive button keeps the screen open
        // and stores nothing, while the negative button finishes it and stores the agreement.
        policyScreen.backAction(null);
        String agree = app.getString(R.string.app_agreeprivacypolicy);
        click(agree, DialogInterface.BUTTON_POSITIVE);
        assertFalse(policyScreen.isFinishing());
        assertFalse(HYUserInformation.getInstance().isAgreePrivacyPolicy());

        policyScreen.backAction(null);
        click(agree, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(policyScreen.isFinishing());
        assertTrue(HYUserInformation.getInstance().isAgreePrivacyPolicy());
    }
}
