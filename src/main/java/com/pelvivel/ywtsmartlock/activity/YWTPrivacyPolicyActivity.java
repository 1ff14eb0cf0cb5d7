/*
 * Shows the privacy policy and makes sure it has been accepted before the user leaves. If the
 * stored agreement flag is already set, backAction closes the screen at once. Otherwise it opens a
 * dialog that can't be dismissed and stores the acceptance before closing.
 */
package com.pelvivel.ywtsmartlock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

public class YWTPrivacyPolicyActivity extends HYBaseActivity {
    private HYUserInformation userInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacypolicy);
        // Uses the no-argument getInstance, unlike YWTMoreActivity, which passes a context.
        userInformation = HYUserInformation.getInstance();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Clears the shared loading flag whenever this window regains focus.
            userInformation.setMainActivityLoading(false);
        }
    }

    public void backAction(View view) {
        if (!userInformation.isAgreePrivacyPolicy()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.app_agreeprivacypolicy)
                    .setNegativeButton(R.string.app_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            userInformation.setAgreePrivacyPolicy(true);
                            finish();
                        }
                    }).setPositiveButton(R.string.app_disagree, new DialogInterface.OnClickListener() {
                        // Disagreeing only closes the dialog, so the user stays on this screen and
                        // the next back action asks again.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            alertDialog.setCanceledOnTouchOutside(false);
            // Back and outside touches are both blocked, so only agree or disagree closes the
            // dialog.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            finish();
        }
    }
}
