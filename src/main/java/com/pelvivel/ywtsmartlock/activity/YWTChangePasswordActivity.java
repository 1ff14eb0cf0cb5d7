/*
 * Changes the lock's administrator password over Bluetooth and stores the new one locally on
 * success. saveAction checks the two entries and checks the length against the password type kept
 * in HYUserInformation. It then asks for confirmation and sends COMMAND_CHANGE_PASSWORD with the
 * number packed low byte first, tagged "change_password". The reply comes back as a local
 * RECEIVE_DATA broadcast, and mDataReceiver forwards it to a background HandlerThread. There
 * message_receive_changepassword closes the loading dialog and either saves the returned key bytes
 * and password or reports timeout, low battery or failure. onCreate sets up the service binding,
 * the receivers and the home watcher, and onDestroy releases them.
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
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

public class YWTChangePasswordActivity extends HYBaseActivity {

    private final static int MESSAGE_RECEIVE_DATA = 1;
    private final static int MESSAGE_RECEIVE_CHANGEPASSWORD = 2;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the service binds and cleared when it disconnects; the confirm button sends through
     * it directly, so it assumes the service has bound by then.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private HYHomeWatcher homeWatcher;
    private Handler uiHandler;
    private Handler messageHandler;
    /**
     * Shared user record: getPasswordType chooses both the allowed length and the byte packing,
     * and the record receives the new key and password after a successful reply.
     */
    private HYUserInformation userInformation;
    private AppCompatEditText passwordText;
    private AppCompatEditText confirmPasswordText;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) iBinder;
        }
    };
    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    };
    /**
     * Runs on ChangePasswordHandlerThread. Only a reply tagged "change_password" for
     * COMMAND_CHANGE_PASSWORD reaches the handler; a missing byte key reads as 0 from
     * Bundle.getByte.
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
                if (flag.equals("change_password")) {
                    if (command == CommandType.COMMAND_CHANGE_PASSWORD) {
                        message_receive_changepassword(outData, data);
                    }
                }
            }
            return false;
        }
    };
    /**
     * Delivered on the main thread for every RECEIVE_DATA broadcast. The "arg1" tag drops replies
     * meant for other screens, and the extras are copied whole into the Message for the handler
     * thread.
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

            if (flag.equals("change_password")) {
                Message msg = Message.obtain();
                msg.what = MESSAGE_RECEIVE_DATA;
                msg.setData(intent.getExtras());
                messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Both presses announce ENTERBACKGROUND, tell other screens to close with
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
        setContentView(R.layout.activity_changepassword);

        HandlerThread handlerThread = new HandlerThread("ChangePasswordHandlerThread");
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper(), messageCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        passwordText = findViewById(R.id.newPassword_text);
        confirmPasswordText = findViewById(R.id.confirmPassword_text);

        userInformation = HYUserInformation.getInstance(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent bindIntent = new Intent(this, HYBluetoothManager.class);
        // bluetoothBinder stays null until onServiceConnected runs on the main thread, after
        // onCreate returns.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        homeWatcher = new HYHomeWatcher(this);

        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();

        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(mDataReceiver, dataFilter);

        IntentFilter mDismissAllFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, mDismissAllFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the handler thread created in onCreate once messages already due have run.
        messageHandler.getLooper().quitSafely();

        homeWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);
        unbindService(connection);
    }

    public void backAction(View view) {
        finish();
    }

    /**
     * Spaces are removed only for the emptiness check; the equality and length checks use the raw
     * text, so "12 345" counts as non-empty and 6 long. Type 0x06 needs exactly 6 characters, and
     * any other type takes 6 to 8. For example "1234567" passes for the other types but fails for
     * 0x06, and the error text matches whichever rule failed.
     */
    public void saveAction(View view) {
        String password = passwordText.getEditableText().toString();
        String confirmPassword = confirmPasswordText.getEditableText().toString();
        String trim = password.replace(" ", "");
        String trim1 = confirmPassword.replace(" ", "");
        if (trim.length() == 0 || trim1.length() == 0) {
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.changePassword_save_failed1));   //提示新密码为空
        } else {
            if (!password.equals(confirmPassword)) {
                HYBlueToothPacket.showAlertDialog(this, getString(R.string.changePassword_save_failed2));
            } else {
                String format;
                boolean flag;
                if (userInformation.getPasswordType() == 0x06) {
                    flag = confirmPassword.length() != 6;
                    format = getString(R.string.changePassword_save_failed3);
                } else {
                    flag = confirmPassword.length() > 8 || confirmPassword.length() < 6;
                    format = getString(R.string.changePassword_save_failed4);
                }
                if (flag) {
                    HYBlueToothPacket.showAlertDialog(this, format);
                } else {
                    // confirmPassword equals password at this point, so either could fill the
                    // placeholder.
                    String s = String.format(getString(R.string.changePassword_saveAlert_message), confirmPassword);
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.app_tips).setMessage(s).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            HYBlueToothPacket.showLoadingDialog(YWTChangePasswordActivity.this, getString(R.string.app_wiating));
                            byte[] data = new byte[0];
                            // The entry is read as a decimal number, so num loses leading zeros:
                            // "012345" becomes 12345.
                            int num = Integer.parseInt(password);
                            byte[] bytebyte;
                            if (userInformation.getPasswordType() == 0x06) {
                                // Type 0x06 sends three bytes, low byte first. 123456 is 0x01E240
                                // and gives 0x40, 0xE2, 0x01; six digits reach at most 999999
                                // (0x0F423F), which fits in 24 bits.
                                bytebyte = new byte[]{(byte) (num), (byte) (num >> 8), (byte) (num >> 16)};
                            } else {
                                // Other types put the digit count in the top four bits and the
                                // value in the lower 28, which any 8-digit number fits (99999999
                                // is 0x05F5E0FF). "12345678" with length 8 gives 0x80BC614E, sent
                                // as 0x4E, 0x61, 0xBC, 0x80, so the lock receives the length as
                                // well as the value.
                                num |= (((byte) password.length()) << 28);
                                bytebyte = new byte[]{(byte) (num), (byte) (num >> 8), (byte) (num >> 16), (byte) (num >> 24)};
                            }

                            // Appending to an empty array leaves just the packed bytes as the
                            // payload.
                            data = HYBlueToothPacket.appendByteArray(data, bytebyte);
                            // The "change_password" tag is what mDataReceiver matches in the
                            // reply.
                            bluetoothBinder.sendDataBinder(CommandType.COMMAND_CHANGE_PASSWORD, data, "change_password");
                            dialogInterface.dismiss();
                        }
                    }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
                    // Touching outside does not close the dialog, so the user must choose confirm
                    // or cancel.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Runs on the handler thread. A timeout closes the dialog with a timeout toast. A null payload
     * returns at once and leaves the loading dialog open.
     */
    private void message_receive_changepassword(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) { //超时
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.changePassword_receive_changepassword_timeout));
        } else {
            if (data == null) {
                return;
            }
            HYBlueToothPacket.println("修改管理员密码回复:" + HYBlueToothPacket.bytesToString(data));
            // The reply must hold at least one byte, the status code. 0x00 leads to saving and
            // closing the screen, 0x0f to a low-battery toast, and any other value to the generic
            // failure toast.
            byte commandType = data[0];
            if (commandType == (byte) 0x00) { //修改成功
                // The bytes that subByteWithRange takes from data with arguments 1 and 2 become
                // the stored ID key.
                byte[] id_key = HYBlueToothPacket.subByteWithRange(data, 1, 2);     //数据域

                userInformation.setID_Key(id_key, null);
                // The password is read from the confirm field when the reply arrives, not from the
                // value that was sent.
                userInformation.setUserPassword(confirmPasswordText.getEditableText().toString(), null);
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.changePassword_receive_changepassword_success));
                finish();
            } else if ((byte) 0x0f == commandType) { //电池电量不足
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.changePassword_receive_changepassword_lowBattery));
            } else {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.changePassword_receive_changepassword_failed)); //其他异常情况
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
