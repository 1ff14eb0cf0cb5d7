/*
 * Shows up to five dynamic passwords from the shared HYUserInformation record in five fixed text
 * views, one entry per view in list order. It also clears the record's main-activity loading flag
 * once this window gains focus.
 */
package com.pelvivel.ywtsmartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import java.util.ArrayList;

public class YWTDynamicPasswordActivity extends HYBaseActivity {

    private HYUserInformation userInformation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamicpassword);

        userInformation = HYUserInformation.getInstance();

        ArrayList<String> passwordList = userInformation.getPasswordList();
        // A null or empty list returns early and leaves all five views as laid out.
        // userInformation is already set, so onWindowFocusChanged still works.
        if (passwordList == null || passwordList.size() == 0)
            return;

        TextView textView1 = findViewById(R.id.textview1);
        TextView textView2 = findViewById(R.id.textview2);
        TextView textView3 = findViewById(R.id.textview3);
        TextView textView4 = findViewById(R.id.textview4);
        TextView textView5 = findViewById(R.id.textview5);

        // A shorter list fills the first views; the others keep their layout defaults too.
        textView1.setText(passwordList.get(0));
        // Entries after the fifth are never shown.
        if (passwordList.size() > 1) textView2.setText(passwordList.get(1));
        if (passwordList.size() > 2) textView3.setText(passwordList.get(2));
        if (passwordList.size() > 3) textView4.setText(passwordList.get(3));
        if (passwordList.size() > 4) textView5.setText(passwordList.get(4));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            userInformation.setMainActivityLoading(false);
        }
    }

    public void backAction(View view) {
        finish();
    }
}
