/*
 * Backs a list view of scanned Bluetooth devices. Callers feed devices in through addDevice, which
 * skips equal entries and re-sorts the list, and the list view reads rows back through getCount
 * and getView. The list passed to the constructor is held by reference and not copied, so outside
 * changes to it show up in the rows. Neither addDevice nor clear calls notifyDataSetChanged, so
 * the caller must do that after changing the list.
 */
package com.pelvivel.ywtsmartlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.model.HYBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;

public class HYDeviceListAdapter extends BaseAdapter {

    private ArrayList<HYBluetoothDevice> mLeDevices;
    private Context mContext;
    /**
     * A null device list is replaced by an empty one, so the other methods never have to check for
     * null.
     */
    public HYDeviceListAdapter(Context context, ArrayList<HYBluetoothDevice> devices) {
        super();
        // Initializes list view adapter.
        if (devices != null)
            mLeDevices = devices;
        else
            mLeDevices = new ArrayList<HYBluetoothDevice>();
        mContext = context;
    }

    public void addDevice(HYBluetoothDevice device) {
        if(!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            // Sorting after each add relies on HYBluetoothDevice's natural order, so a device's
            // position can shift after any add.
            Collections.sort(mLeDevices);
        }
    }

    public HYBluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so it changes whenever sorting moves a device.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null)
        {
            convertView=((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_list_item,null);
        }

        TextView textView=convertView.findViewById(R.id.textView);
        // The first four characters of the advertised name are a prefix and are not shown
        final String fullName = mLeDevices.get(position).getBluetoothDevice().getName();
        // A name of "ABCDLock1" shows as "Lock1". A null name, or one of four characters or fewer,
        // falls through to the fixed unnamed-lock label below.
        final String deviceName = (fullName != null && fullName.length() > 4) ? fullName.substring(4) : null;
        if (deviceName != null && deviceName.length() > 0) {
            textView.setText(deviceName);
        }
        else {
            textView.setText("未命名锁");
        }
        return convertView;
    }
}
