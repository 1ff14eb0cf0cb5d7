/*
 * Callback that forwards a compound button's checked change, with the button and its new state, to
 * whoever implements it.
 */
package com.pelvivel.ywtsmartlock.interfacepacket;

import android.widget.CompoundButton;

public interface TouchItemClickInterface {
    void changeStateClick(CompoundButton buttonView, boolean isChecked);
}
