/*
 * Shows a list of options for the lock and runs the actions behind its rows: opening sub-screens,
 * switching anti-loss alerts on and off, and a factory reset sent over Bluetooth. onCreate binds
 * to the HYBluetoothManager service, registers local broadcast receivers and builds the list.
 * Before most screens open, item clicks go through checkCertificationAndConnected. A reset starts
 * in clearData, and message_reset_lock sends the command. The reply comes back as a local
 * broadcast to mDataReceiver, is queued to a background handler and is then posted to the main
 * thread for message_receive_reset_lock, which may open the reset_lock dialog. Dismiss broadcasts
 * and the Home key close the screen.
 */
package com.pelvivel.ywtsmartlock.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.interfacepacket.TouchItemClickInterface;
import com.pelvivel.ywtsmartlock.model.YWTMoreItemModel;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager.CommandType;
import com.pelvivel.ywtsmartlock.until.HYHomeWatcher;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;
import com.pelvivel.ywtsmartlock.until.UserType;

import java.util.ArrayList;

public class YWTMoreActivity extends HYBaseActivity {
    /**
     * The what value for messages that mDataReceiver queues to messageHandler; messageCallback
     * ignores any other value.
     */
    private final static int MESSAGE_RECEIVE_DATA = 1;
    private ListView listView;
    private AppCompatTextView versionText;
    private ArrayList<YWTMoreItemModel> listArray;
    private HYUserInformation mUserInformation;
    private HYHomeWatcher homeWatcher;
    /**
     * Set asynchronously by connection once bindService completes and cleared on disconnect, so it
     * is null until the service is bound; checkCertificationAndConnected tests it before use.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Runs on a HandlerThread created in onCreate whose looper is quit in onDestroy.
     */
    private Handler messageHandler;

    //Service & Broadcast
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service's onBind returns a BluetoothBinder; any other binder
            // type throws ClassCastException here.
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) service;
        }
    };

    /**
     * Registered under two actions in onCreate, and either one closes this screen. The single
     * unregisterReceiver call in onDestroy removes both registrations, because
     * LocalBroadcastManager drops every filter registered for that receiver.
     */
    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        HandlerThread messageThread = new HandlerThread("MoreHandlerThread");
        messageThread.start();
        // The handler runs on its own HandlerThread, so messageCallback runs off the main thread.
        // The reset reply, which shows a dialog, is posted on to the main thread.
        messageHandler = new Handler(messageThread.getLooper(), messageCallback);
        listView = findViewById(R.id.listView);
        versionText = findViewById(R.id.versionText);
        versionText.setText(HYBlueToothPacket.getVerName(this));
        listArray = new ArrayList<YWTMoreItemModel>();
        mUserInformation = HYUserInformation.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        listView.setOnItemClickListener(onItemClickListener);
        homeWatcher = new HYHomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();
        // bindService is asynchronous, so bluetoothBinder stays null until onServiceConnected
        // runs, and a row tapped before then is treated as not connected.
        Intent intent = new Intent(this, HYBluetoothManager.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
        // messageHandler already exists at this point, so a broadcast delivered right after
        // registration can be queued.
        IntentFilter intentFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(mDataReceiver, intentFilter);
        IntentFilter dismissFilter = new IntentFilter(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, dismissFilter);
        IntentFilter allDismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, allDismissFilter);
        refreshListView();
    }

    /**
     * Builds one model per entry of R.array.more_list and gives each an index equal to its array
     * position. The case numbers in onItemClickListener and the index checks in getView therefore
     * refer to positions in that array; for example, the sixth entry gets index 5 and the
     * anti-loss switch. The list is cleared first so repeated calls don't duplicate rows, and each
     * call sets a new adapter.
     */
    private void refreshListView() {
        String[] titles = getResources().getStringArray(R.array.more_list);
        listArray.clear();
        YWTMoreItemModel itemModel;
        for (int i = 0; i < titles.length; i++) {
            String itemTitle = titles[i];
            itemModel = new YWTMoreItemModel(i, itemTitle);
            listArray.add(itemModel);
        }
        listView.setAdapter(new ListViewAdapter(listArray,mTouchItemClickCallback));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resets the shared loading flag each time this window gains focus.
        if (hasFocus) {
            mUserInformation.setMainActivityLoading(false);
        }
    }

    @Override
    protected void onDestroy() {
        // This undoes the handler thread, watcher, binding and receiver registrations made in
        // onCreate.
        super.onDestroy();
        messageHandler.getLooper().quitSafely();
        homeWatcher.stopWatch();
        unbindService(connection);
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);
    }

    //消息回调
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message.what == MESSAGE_RECEIVE_DATA) {
                Bundle myBundle = message.getData();
                // Bundle getters return 0 for a missing byte and null for a missing array or
                // string, so absent extras arrive as type 0 and a null checkData.
                byte outData = myBundle.getByte("outData");
                byte checkData[] = myBundle.getByteArray("data");
                byte type = myBundle.getByte("type");
                String arg1 = myBundle.getString("arg1");

                // Repeats the receiver's "more" filter so only replies to commands this screen
                // tagged are handled.
                if (arg1 == null) {
                    return false;
                }

                if (!arg1.equals("more")) {
                    return false;
                }
                // Only the reset reply has a case; any other command type is ignored.
                switch (type) {
                    // reset lock command
                    case CommandType.COMMAND_RESET_LOCK: {
                        // outData and checkData are captured by the Runnable, which runs on the
                        // main thread because the reply handling shows toasts and dialogs.
                        HYMainHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                message_receive_reset_lock(outData, checkData);
                            }
                        });
                        break;
                    }

                }

            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // on a plain Handler.
            return false;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent = null;
            // getIndex equals the row's position in more_list, as set in refreshListView.
            YWTMoreItemModel moreItemModel = listArray.get(position);
            switch (moreItemModel.getIndex()) {
                // Rows 0, 1, 3 and 4 need a bound connection, certification and a main-admin user
                // before anything happens.
                case 0:
                    if (checkCertificationAndConnected(true)) {
                        intent = new Intent(YWTMoreActivity.this, YWTChangeNameActivity.class);
                    }
                    break;
                case 1:
                    if (checkCertificationAndConnected(true)) {
                        intent = new Intent(YWTMoreActivity.this, YWTChangePasswordActivity.class);
                    }
                    break;
                case 2:
                    // Row 2 skips the connection check. It opens if the user type looked up with
                    // null is kUserTypeMainAdmin or, failing that, if the type looked up with the
                    // last BLE address is.
                    if (mUserInformation.getUserType(null) == UserType.kUserTypeMainAdmin) {
                        intent = new Intent(YWTMoreActivity.this, YWTDynamicPasswordActivity.class);
                    } else {
                        if (mUserInformation.getUserType(mUserInformation.getLastBleAddress()) == UserType.kUserTypeMainAdmin) {
                            intent = new Intent(YWTMoreActivity.this, YWTDynamicPasswordActivity.class);
                        }
                    }
                    break;
                case 3:
                    if (checkCertificationAndConnected(true)) {
                        intent = new Intent(YWTMoreActivity.this, YWTUnlockrecordActivity.class);
                    }
                    break;
                // Opens a confirm dialog instead of a screen, so intent stays null.
                case 4:

                    if (checkCertificationAndConnected(true)) {
                        clearData();
                    }
                    break;

                // Row 5 is driven by its switch and row 7 only displays the device version, so
                // clicks on either do nothing.
                case 5:
                    break;

                case 6:
                    intent = new Intent(YWTMoreActivity.this, YWTPrivacyPolicyActivity.class);
                    break;

                case 7:
                    break;

            }

            // A null intent means a check failed and its alert is already shown, or the row opens
            // no screen.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    //点击防丢器事件回调
    private final TouchItemClickInterface mTouchItemClickCallback = new TouchItemClickInterface() {
        @Override
        public void changeStateClick(final CompoundButton buttonView, boolean isChecked) {
            // getView sets the tag to 5 only on the anti-loss row's switch and to 0 on every other
            // row.
            if ((int) buttonView.getTag() == 5) {
                // Acting only when the new state differs from the stored flag makes the dialogs'
                // setChecked(false) harmless. The stored value is false and isChecked is false, so
                // nothing is written.
                if (isChecked != mUserInformation.isAntiLost()) {

                    // Switching on requires notifications to be enabled; switching off is stored
                    // at once.
                    if (isChecked) {

                        // From API 26, the check is on the importance of the service's
                        // notification channel. That lookup needs bluetoothBinder to be bound, and
                        // any exception thrown here ends in the adapter's catch, which turns the
                        // switch back.
                        if (Build.VERSION.SDK_INT >= 26) {
                            final NotificationChannel channel = notificationManager.getNotificationChannel(bluetoothBinder.getChannelId());
                            // If the channel is blocked, the flag is left unchanged and the dialog
                            // offers that channel's settings page. Both buttons first turn the
                            // switch back off.
                            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                AlertDialog alertDialog = new AlertDialog.Builder(YWTMoreActivity.this).setTitle("您的通知权限未打开")
                                        .setMessage("请在“通知”中打开通知权限,否则一键防丢功能不能正常使用")
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                buttonView.setChecked(false);
                                            }
                                        }).setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                buttonView.setChecked(false);
                                                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                                                startActivity(intent);
                                            }
                                        }).create();
                                alertDialog.show();
                            } else {
                                mUserInformation.setAntiLost(isChecked);
                            }
                        } else {

                            // Below API 26, only the app-wide notification setting is checked, and
                            // the settings screen is opened with package and uid extras.
                            boolean isOpened = NotificationManagerCompat.from(YWTMoreActivity.this).areNotificationsEnabled();
                            if (!isOpened) {
                                AlertDialog alertDialog = new AlertDialog.Builder(YWTMoreActivity.this).setTitle("您的通知权限未打开")
                                        .setMessage("请在“通知”中打开通知权限,否则一键防丢功能不能正常使用")
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                buttonView.setChecked(false);
                                            }
                                        }).setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                buttonView.setChecked(false);
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                intent.putExtra("app_package", getPackageName());
                                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                                startActivity(intent);
                                            }
                                        }).create();
                                alertDialog.show();
                            } else {
                                mUserInformation.setAntiLost(isChecked);
                            }

                        }
                    } else {
                        // Switching off needs no permission check.
                        mUserInformation.setAntiLost(isChecked);
                    }
                }
            }
        }
    };

    // 监听布局数据处理
    private class ListViewAdapter extends BaseAdapter {
        /**
         * Holds the activity's own listArray, so the list that refreshListView clears and refills
         * is what the adapter shows.
         */
        private ArrayList<YWTMoreItemModel> items;
        private TouchItemClickInterface mCallback;

        private ListViewAdapter(ArrayList<YWTMoreItemModel> mListInfo,TouchItemClickInterface callback) {
            this.items = mListInfo;
            mCallback = callback;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so each branch below resets the switch state, tag,
            // visibility and label text that a previous row may have left.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) YWTMoreActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.more_list_item, null);
            }
            YWTMoreItemModel itemModel = this.items.get(position);
            AppCompatTextView textView = convertView.findViewById(R.id.textView);

            AppCompatTextView versionLabel = convertView.findViewById(R.id.versionLabel);
            SwitchCompat switchCompat = convertView.findViewById(R.id.stateButton);
            textView.setText(itemModel.getTitle());
            // The listener is removed before setChecked so that filling a recycled row never fires
            // changeStateClick; it is attached again only for row 5.
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setTag(0);
            if (itemModel.getIndex() == 5) {
                switchCompat.setVisibility(View.VISIBLE);
                switchCompat.setChecked(mUserInformation.isAntiLost());
                switchCompat.setOnCheckedChangeListener(checkedChangeListener);
                switchCompat.setTag(itemModel.getIndex());
                versionLabel.setText("");
            } else if (itemModel.getIndex() == 7) {
                // The version is printed in hex followed by four spaces; for example, a device
                // version of 18 shows as "V12    ".
                versionLabel.setText(String.format("V%x    ", mUserInformation.getDeviceVersion()));
                switchCompat.setVisibility(View.INVISIBLE);
                switchCompat.setChecked(false);
            } else {
                versionLabel.setText("");
                switchCompat.setVisibility(View.INVISIBLE);
                switchCompat.setChecked(false);
            }

            return convertView;
        }
        private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the stateButton switch from more_list_item reaches the callback.
                if (buttonView.getId() == R.id.stateButton) {
                    try {
                        // Any exception from the callback is logged and swallowed, so it never
                        // leaves the switch's change listener. Nothing was stored then, so the
                        // switch goes back and the user is told.
                        mCallback.changeStateClick(buttonView, isChecked);
                    } catch (Exception e) {
                        HYBlueToothPacket.println(e.toString());
                        // This setChecked calls the listener again with the reverse value.
                        // changeStateClick then finds it equal to the unchanged stored flag and
                        // does nothing.
                        buttonView.setChecked(!isChecked);
                        HYBlueToothPacket.showAlertDialog(YWTMoreActivity.this, getString(R.string.app_saveFail));
                    }
                }

            }
        };
    }

    //消息接收
    private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that have no extras or whose arg1 is not "more", the tag that
            // message_reset_lock sends with its command.
            if (intent.getExtras() == null) {
                return;
            }
            String arg1 = intent.getExtras().getString("arg1");
            if (arg1 == null) {
                return;
            }
            if (!arg1.equals("more")) {
                return;
            }
            Message message = Message.obtain();
            message.what = MESSAGE_RECEIVE_DATA;
            // All the extras travel in the message's Bundle to messageCallback on the handler
            // thread.
            message.setData(intent.getExtras());
            messageHandler.sendMessage(message);
        }
    };

    //Home键监听器回调
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {

        @Override
        public void onHomePressed() {
            // A press and a long press of Home do the same thing. Each announces the move to the
            // background and broadcasts dismiss-to-home, which this activity also receives through
            // mDismissReceiver, and each calls finish directly as well.
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);
            Intent dismissIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismissIntent);
            finish();
        }

        @Override
        public void onHomeLongPressed() {

            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);
            Intent dismissIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismissIntent);
            finish();

        }
    };

    //恢复出厂设置回复
    private void message_receive_reset_lock(byte outData, byte[] data) {
        // -2 marks a timeout
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            HYBlueToothPacket.showToast(this, getString(R.string.more_receive_reset_lock_timeout), Toast.LENGTH_LONG);
        } else {
            // If the reply is not a timeout and carries no payload, no message is shown.
            if (data != null) {
                HYBlueToothPacket.println("恢复出厂设置回复:" + HYBlueToothPacket.bytesToString(data));

                // A first payload byte of 0 means the lock accepted the reset. Any other value is
                // reported as a failure, and the local data is kept.
                if (data[0] == 0) {
                    HYBlueToothPacket.showToast(this, getString(R.string.more_receive_reset_lock_success), Toast.LENGTH_LONG);
                    // The order is: clear the stored user data, drop the connection through
                    // bluetoothBinder, then ask in reset_lock what to do next.
                    mUserInformation.clearUserInformation();
                    bluetoothBinder.cancelConnectDeviceBinder();
                    reset_lock();
                } else {
                    HYBlueToothPacket.showToast(this, getString(R.string.more_receive_reset_lock_failed), Toast.LENGTH_LONG);
                }
            }
        }
    }

    //返回键
    public void backAction(View view) {
        // Has the public (View) signature that a layout onClick attribute needs.
        finish();
    }

    //检查管理员权限以及连接状态
    private boolean checkCertificationAndConnected(boolean administrator) {

        // The checks run in a fixed order: the binder with its device and GATT, then
        // certification, then the admin role. The first failure shows its alert and returns false,
        // so at most one alert appears.
        if (bluetoothBinder == null || bluetoothBinder.getBluetoothDevice() == null || bluetoothBinder.getBluetoothGatt() == null) {
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_noConnectBluetooth));
            return false;
        } else {
            if (!mUserInformation.isCertification()) {
                HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_noCertification));
                return false;
            } else {

                // Every call in this class passes true, so the main-admin check always runs.
                if (administrator) {
                    if (mUserInformation.getUserType(null) != UserType.kUserTypeMainAdmin) {
                        HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_noAdministrator));
                        return false;
                    }
                }

            }

        }

        return true;
    }

    //清空数据
    private void clearData() {
        // The confirm label is on the negative button and sends the reset. The cancel label is on
        // the positive button and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(R.string.more_clearData_title)
                .setMessage(R.string.more_clearData_message)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        message_reset_lock();
                    }
                }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        // A touch outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //恢复出厂设置
    private void reset_lock() {

        // Shown after a successful reset. The first button flags a new scan and data removal,
        // broadcasts dismiss-to-home so the listening screens close, and finishes. The second
        // shows a loading dialog, returns result code 25 to the caller and finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(R.string.more_reset_lock_title)
                .setMessage(R.string.more_reset_lock_message)
                .setNegativeButton(R.string.more_reset_lock_cancelMain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUserInformation.setShouldScanning(true);
                        mUserInformation.setRemoveData(true);
                        Intent dismissIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
                        LocalBroadcastManager.getInstance(YWTMoreActivity.this).sendBroadcast(dismissIntent);
                        finish();
                    }
                }).setPositiveButton(R.string.more_reset_lock_exitApp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HYBlueToothPacket.showLoadingDialog(YWTMoreActivity.this, getString(R.string.more_reset_lock_exiting));
                        setResult(25);
                        finish();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //消息弹窗
    private void showAlertDialog(String message) {
        // A title-only alert with a single confirm button that dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(message).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //Message恢复出厂设置
    private void message_reset_lock() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.more_reset_lock_start), false);
        byte[] data = new byte[0];
        // Command 16 goes out with an empty payload and the "more" tag, so its reply comes back
        // through mDataReceiver to the COMMAND_RESET_LOCK case.
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_RESET_LOCK, data, "more");
    }

    //Message退出程序
    private void onExit() {
        // Waits 500 ms on the main handler, finishes this screen, and then ends the process with
        // System.exit(0).
        HYMainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }
}
