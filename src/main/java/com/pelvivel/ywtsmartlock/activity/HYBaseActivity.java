package com.pelvivel.ywtsmartlock.activity;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen.
 */
public class HYBaseActivity extends AppCompatActivity {

    /**
     * Keeps spaces out of a name field: typed or pasted spaces are dropped.
     */
    public void setEditTextInhibitInputSpace(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                return text.contains(" ") ? text.replace(" ", "") : null;
            }
        }});
    }
}
