/*
 * Lets the user rename the connected lock's Bluetooth name. saveAction checks the typed name, asks
 * for confirmation, shows a loading dialog and sends the change command through the bound
 * HYBluetoothManager service with the tag "change_name". The service's reply comes back as a local
 * RECEIVE_DATA broadcast. mDataReceiver passes only replies with that tag to messageHandler, whose
 * background HandlerThread runs messageCallback and then message_receive_changename to close the
 * dialog and report the result. onCreate sets up the service binding, the handler thread, the home
 * watcher and both receivers, and onDestroy releases them; a home press or a dismiss-all broadcast
 * closes the screen.
 */
package com.pelvivel.ywtsmartlock.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager.CommandType;
import com.pelvivel.ywtsmartlock.until.HYHomeWatcher;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;

import java.nio.charset.StandardCharsets;

public class YWTChangeNameActivity extends HYBaseActivity {

    /**
     * Marks a Message that carries a forwarded reply bundle; messageCallback ignores any other
     * what code.
     */
    private final static int MESSAGE_RECEIVE_DATA = 1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the service binds and cleared when it disconnects; saveAction and the confirm
     * button call through it directly, so they assume the service has bound by the time the user
     * saves.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private HYHomeWatcher homeWatcher;
    private Handler uiHandler;
    private Handler messageHandler;
    private AppCompatEditText nameText;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service hands back a BluetoothBinder; any other IBinder type
            // would throw ClassCastException here.
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) iBinder;
        }
    };
    /**
     * Registered for ALL_DISMISS_TO_HOME_NOTIFICATION, so any sender of that local broadcast
     * closes this screen whatever the intent's extras.
     */
    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Main-looper callback that consumes nothing: returning false leaves each message to the
     * Handler's own handleMessage.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    };
    /**
     * Runs on ChangeNameHandlerThread and reads the keys the broadcast extras carry ("outData",
     * "data", "type", "arg1"). Only a reply tagged "change_name" for COMMAND_CHANGE_BLUETOOTH_NAME
     * reaches message_receive_changename. A missing byte key reads as 0 from Bundle.getByte.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message.what == MESSAGE_RECEIVE_DATA) {
                Bundle bundle = message.getData();
                byte outData = bundle.getByte("outData");
                byte[] data = bundle.getByteArray("data");
                byte command = bundle.getByte("type");
                String flag = bundle.getString("arg1");
                if (flag == null)
                    return false;
                if (flag.equals("change_name")) {
                    if (command == CommandType.COMMAND_CHANGE_BLUETOOTH_NAME) {
                        message_receive_changename(outData, data);
                    }
                }
            }

            return false;
        }
    };
    /**
     * LocalBroadcastManager delivers here on the main thread for every RECEIVE_DATA broadcast. The
     * "arg1" tag filters out replies meant for other screens, and the whole extras bundle is
     * copied into the Message so parsing happens on the handler thread.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            String flag = intent.getExtras().getString("arg1");
            if (flag == null)
                return;

            if (flag.equals("change_name")) {
                Message msg = Message.obtain();
                msg.what = MESSAGE_RECEIVE_DATA;
                msg.setData(intent.getExtras());
                messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Both presses act the same: announce ENTERBACKGROUND, tell other screens to close with
     * DISMISS_TO_HOME_NOTIFICATION, then finish this one.
     */
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            Intent homeNotification = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(homeNotification);
            Intent dismiss = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismiss);
            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent homeNotification = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(homeNotification);
            Intent dismiss = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismiss);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changename);

        // Each activity instance starts its own handler thread, and onDestroy quits its looper so
        // the thread ends with the activity.
        HandlerThread handlerThread = new HandlerThread("ChangeNameHandlerThread");
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper(), messageCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        nameText = findViewById(R.id.bluetoothName_text);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent bindIntent = new Intent(this, HYBluetoothManager.class);
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected is posted to the main
        // thread, so bluetoothBinder is still null until after onCreate returns.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        homeWatcher = new HYHomeWatcher(this);

        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();

        IntentFilter dataFilter = new IntentFilter(getResources().getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(mDataReceiver, dataFilter);

        IntentFilter mDismissAllFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, mDismissAllFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely finishes messages already due and then stops the thread, so replies posted
        // after this are not handled.
        messageHandler.getLooper().quitSafely();

        homeWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);
        // Pairs with bindService in onCreate; unbinding a connection that is not bound throws
        // IllegalArgumentException.
        unbindService(connection);
    }

    public void backAction(View view) {
        finish();
    }

    /**
     * Three checks run in order: blank once spaces are removed, more than 12 UTF-8 bytes, then
     * equal to the current name. Only a name that passes all three is offered for confirmation.
     * The limit counts encoded bytes, not characters: "Lock12" is 6 bytes, four Chinese characters
     * are 12 bytes and pass, and five are 15 bytes and are refused.
     */
    public void saveAction(View view) {
        String name = nameText.getEditableText().toString();
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        String replace = name.replace(" ", "");
        // Entering "   " counts as empty. A name equal to the current device name without its
        // 4-character prefix is refused as unchanged.
        if (replace.length() == 0) {
            //提示名称不能为空
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.changeName_save_failed1));
        } else if (bytes.length > 12) {
            //提示名称不能超过12个字节
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.changeName_save_failed2));
        } else if (name.equals(bluetoothBinder.getBluetoothDeviceName().replaceFirst("^.{4}", ""))) {
            //提示名称相同
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.changeName_save_failed3));
        } else {
            // The format placeholder receives the raw name, spaces included.
            String s = String.format(getString(R.string.changeName_saveAlert_message), name);
            // Confirm is wired to the negative button and Cancel to the positive one. Only the
            // confirm path opens the loading dialog, which message_receive_changename closes
            // later.
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.app_tips).setMessage(s).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HYBlueToothPacket.showLoadingDialog(YWTChangeNameActivity.this, getString(R.string.app_wiating));
                    byte[] data = new byte[0];
                    // The name is encoded again as UTF-8 and given to appendNode with 12, the same
                    // byte limit checked above. The "change_name" tag passed to sendDataBinder is
                    // what mDataReceiver matches in the reply.
                    data = HYBlueToothPacket.appendNode(data, name.getBytes(StandardCharsets.UTF_8), 12);
                    bluetoothBinder.sendDataBinder(CommandType.COMMAND_CHANGE_BLUETOOTH_NAME, data, "change_name");
                    dialogInterface.dismiss();
                }
            }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create();
            // Touching outside does not close the dialog, so the user must choose confirm or
            // cancel.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * Runs on the handler thread. A timeout closes the dialog with a timeout toast. Otherwise a
     * null payload returns at once and leaves the loading dialog open, and a non-null payload is
     * handled by its status byte.
     */
    private void message_receive_changename(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) { //超时未完成修改
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.changeName_receive_changename_timeout));
        } else {
            if (data == null)
                return;

            HYBlueToothPacket.println("修改蓝牙名称回复:" + HYBlueToothPacket.bytesToString(data));
            HYBlueToothPacket.closeLoadingDialog();
            // The reply must hold at least one byte, the status code. Any value other than 0x00 or
            // 0x0f leads to the generic failure toast, and only 0x00 closes the screen.
            byte commandType = data[0];
            if (commandType == (byte) 0x00) { //修改成功
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.changeName_receive_changename_success));
                finish();
            } else if ((byte) 0x0f == commandType) { //电池电量不足
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.changeName_receive_changename_lowBattery));
            } else {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.changeName_receive_changename_failed)); //其他异常情况
            }
        }
    }

    /**
     * Posts a task to HYMainHandler that, 500 ms later, finishes this activity and then ends the
     * whole process with System.exit(0).
     */
    private void onExit() {
        HYMainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }
}
