/*
 * Manages the users stored on a Bluetooth lock. It loads the user list from the lock in pages,
 * then lets the user add a user, remove one by long press, or switch a user's limited-opening
 * flag. Every request goes out through the bound service's binder tagged "admin". Replies come
 * back as local broadcasts, are filtered on that tag and handed to a background handler thread,
 * which decodes them and posts list changes to the main thread. Fields shared between senders and
 * reply handlers record which model or switch the pending command concerns, and the first query
 * waits until both the service is bound and the window has focus.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.interfacepacket.TouchItemClickInterface;
import com.pelvivel.ywtsmartlock.model.YWTAdminItemModel;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager.CommandType;
import com.pelvivel.ywtsmartlock.until.HYHomeWatcher;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 设置管理员
 */

public class YWTAdminActivity extends HYBaseActivity {

    /**
     * The code the data receiver puts on each forwarded reply; messageCallback acts only on
     * messages carrying this code.
     */
    private static final int MESSAGE_RECEIVE_DATA = 1;
    private LocalBroadcastManager localBroadcastManager;
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private Handler messageHandler, uiHandler;
    /**
     * True from onCreate until the user-count query is sent, so that query goes out once no matter
     * how many times focus or the service connection arrive.
     */
    private boolean isOneLoading;
    private AdminListViewAdapter listViewAdapter;
    /**
     * The switch the user just flipped and the state it was flipped to. The limited-opening reply
     * handler reads both to keep the new state or set the switch back, and then clears tempButton.
     */
    private SwitchCompat tempButton;
    private boolean tempChecked;
    private HYUserInformation userInformation;
    private HYHomeWatcher homeWatcher;
    /**
     * dataNum is the total user count the lock reported, dataCount is how many records have been
     * requested so far, and dataCurrentCount is the size of the page last requested, which the
     * user-reply parser loops over. They are bytes because they go into the request payload as
     * single bytes.
     */
    private byte dataNum = 0, dataCount = 0, dataCurrentCount = 0;
    /**
     * Each pending add, remove or limited-opening command stores its model here before sending,
     * and the matching reply handler reads it when the lock answers.
     */
    private YWTAdminItemModel addModel, limitedModel, removeModel, changeModel;

    /**
     * The binder is the only route to the lock; it is null before binding completes and after a
     * disconnect, which keeps the focus handler from sending.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) iBinder;
            // If the window already had focus before the binder arrived, the focus handler skipped
            // the query, so it is replayed here to send it now.
            if (isOneLoading && hasWindowFocus()) {
                onWindowFocusChanged(true);
            }
        }
    };

    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    /**
     * This runs on the AdminHandlerThread looper, not the main thread. List changes and the
     * limited-opening reply, which flips a switch back, are therefore posted to uiHandler.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The reply fields come from the broadcast extras: "type" is the command the reply
            // answers, "outData" marks a timeout, and "data" is the reply body.
            if (msg.what == MESSAGE_RECEIVE_DATA) {
                Bundle bundle = msg.getData();
                byte outData = bundle.getByte("outData");
                byte[] data = bundle.getByteArray("data");
                byte type = bundle.getByte("type");
                String tag = bundle.getString("arg1");
                // Other screens share the same broadcast action, so only replies tagged "admin"
                // are handled; the receiver filters too, so this check matters only for messages
                // sent some other way.
                if (tag == null) return false;
                if (!tag.equals("admin")) return false;

                // The count, user, add and remove handlers run on this background thread and post
                // their own list changes. The limited-opening handler changes a switch directly,
                // so the whole handler is posted to the main thread.
                if (type == CommandType.COMMAND_QUERY_SUM) {
                    message_receive_query_sum(outData, data);
                } else if (type == CommandType.COMMAND_QUERY_USER) {
                    message_receive_user(outData, data);
                } else if (type == CommandType.COMMAND_ADD_USER) {
                    message_receive_add(outData, data);
                } else if (type == CommandType.COMMAND_REMOVE_USER) {
                    message_receive_remove(outData, data);
                } else if (type == CommandType.COMMAND_USER_LIMITED_OPENING) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            message_receive_limited_opening(outData, data);
                        }
                    });
                }
            }
            // Returning false lets Handler go on to its own handleMessage, which does nothing
            // here.
            return false;
        }
    };

    /**
     * Long press offers to remove the user. Rows whose id is 0 are refused, and the confirmed
     * model is stored in removeModel first so the reply handler knows which row to drop.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            final YWTAdminItemModel model = (YWTAdminItemModel) listViewAdapter.getItem(i);
            if (model.getId() == 0) return false;
            String message = String.format(getString(R.string.admin_longClick_message), getString(R.string.app_generalUser), model.getName());
            // Confirm sits on the negative button and cancel on the positive one; the labels, not
            // the button roles, decide what each does.
            AlertDialog alertDialog = new AlertDialog.Builder(YWTAdminActivity.this).setTitle(R.string.app_tips).setMessage(message).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    removeModel = model;
                    message_remove_data();
                }
            }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // Returning false leaves the long-press event unconsumed.
            return false;
        }
    };

    /**
     * Called by the adapter's switch listener; the row position arrives in the switch's tag, which
     * getView sets only for rows with a nonzero id.
     */
    private TouchItemClickInterface mTouchItemClickCallback = new TouchItemClickInterface() {
        @Override
        public void changeStateClick(CompoundButton compoundButton, final boolean newStatus) {
            final int position = (int) compoundButton.getTag();
            final YWTAdminItemModel model = (YWTAdminItemModel) listViewAdapter.getItem(position);
            // When the switch already matches the model nothing is asked. This also catches the
            // listener call caused by the cancel button or a failed reply setting the switch back,
            // so those do not open a second dialog.
            if (model.isLimitedOpening() != newStatus) {
                tempButton = (SwitchCompat) compoundButton;
                tempChecked = newStatus;

                if (model.getId() == 0) return;

                String message = String.format(getString(R.string.admin_itemClick_message)
                        , getString(newStatus ? R.string.app_open : R.string.app_close)
                        , model.isNameEmpty() ? getString(R.string.admin_emptyName) : model.getName());

                AlertDialog alertDialog = new AlertDialog.Builder(YWTAdminActivity.this)
                        .setMessage(message).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The model is read again by position when the user confirms, and
                                // kept in limitedModel for the reply handler to update.
                                limitedModel = (YWTAdminItemModel) listViewAdapter.getItem(position);
                                String tempText = getString(newStatus ? R.string.app_open : R.string.app_close);
                                message_limited_opening(newStatus, tempText, limitedModel.getName());
                            }
                        }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel sets the switch back to its old state; that fires the
                                // listener again with a state equal to the model, which the
                                // equality check above ignores.
                                tempButton.setChecked(!newStatus);
                                tempButton = null;
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    };

    /**
     * Finishes this screen when the app broadcasts that all screens should return home.
     */
    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Forwards the whole extras bundle of an "admin"-tagged reply to the background handler, so
     * decoding never runs on the main thread.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                String tag = intent.getExtras().getString("arg1");
                if (tag == null) return;
                if (!tag.equals("admin")) return;

                Message message = Message.obtain();
                message.what = MESSAGE_RECEIVE_DATA;
                message.setData(intent.getExtras());
                messageHandler.sendMessage(message);
            }
        }
    };

    /**
     * Both a short and a long Home press announce that the app is going to the background, ask
     * other screens to dismiss, and close this one.
     */
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // The handler thread decodes lock replies off the main thread, while uiHandler on the main
        // looper is used for every list and view change.
        HandlerThread thread = new HandlerThread("AdminHandlerThread");
        thread.start();
        messageHandler = new Handler(thread.getLooper(), messageCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        ListView listView = findViewById(R.id.listView);
        listViewAdapter = new AdminListViewAdapter(YWTAdminActivity.this, mTouchItemClickCallback);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        userInformation = HYUserInformation.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //注册接收信息广播
        IntentFilter intentFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive here.
        localBroadcastManager.registerReceiver(mDataReceiver, intentFilter);

        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, dismissFilter);

        homeWatcher = new HYHomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();

        Intent intent = new Intent(this, HYBluetoothManager.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // onServiceConnected.
        bindService(intent, connection, BIND_AUTO_CREATE);

        // Set last, after binding has been requested, so the first query is still pending
        // whichever of focus or connection comes first.
        isOneLoading = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due finish and drops later ones, so no reply is
        // processed after the screen is gone.
        messageHandler.getLooper().quitSafely();
        // This releases everything started in onCreate: the handler thread, the home watcher,
        // both receivers and the service binding.
        homeWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);
        unbindService(connection);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Each time the window gains focus, the shared user information is told the main
            // screen is no longer loading.
            userInformation.setMainActivityLoading(false);

            // The first query is sent on first focus, not in onCreate. bluetoothBinder is set only
            // in onServiceConnected, which bindService delivers after onCreate returns; when focus
            // comes first, onServiceConnected sends it. isOneLoading keeps later focus changes
            // from sending the query again.
            if (isOneLoading && bluetoothBinder != null) {
                isOneLoading = false;
                //页面等待
                HYBlueToothPacket.showLoadingDialog(YWTAdminActivity.this, getString(R.string.app_wiating), false);
                // The count query always carries this single payload byte, sent as given.
                byte[] data = new byte[]{0x02};
                boolean success = bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_SUM, data, "admin");
                // If the send fails, the loading dialog is closed and an alert shown; isOneLoading
                // is already false, so later focus changes do not retry.
                if (!success) {
                    HYBlueToothPacket.showAlertDialog(YWTAdminActivity.this, getString(R.string.app_bluetooth_disconnect));
                    HYBlueToothPacket.closeLoadingDialog();
                }
            }
        }
    }

    /**
     * 返回操作
     *
     * @param view
     */
    public void backAction(View view) {
        finish();
    }

    /**
     * Handles the count reply: a first byte of 0 means success and the second byte is the number
     * of users. Zero users ends loading with a notice; any other count starts paging through
     * message_query_admin.
     */
    private void message_receive_query_sum(byte outData, byte[] data) {
        // A timeout is checked before the data because a timeout reply need not carry a body.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_query_sum_timeout), 1);
            return;
        }
        if (data == null) return;
        HYBlueToothPacket.println("查询蓝牙用户数回复:" + HYBlueToothPacket.bytesToString(data));

        if (data[0] == 0x00) {
            dataNum = data[1];
            if (dataNum == 0) {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showAlertDialog(this, getString(R.string.admin_receive_query_sum_nodata));
                return;
            }
            message_query_admin();
        } else {
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.admin_receive_query_sum_failed));
        }
    }

    /**
     * Decodes one page of user records. Each record is 13 bytes for the six-digit password type
     * and 14 otherwise: an 8-byte name, then 3 or 4 password bytes, then the user id, then a byte
     * whose top bit is the limited-opening flag.
     */
    private void message_receive_user(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_user_timeout));
            return;
        }
        if (data == null) return;

        HYBlueToothPacket.println("获取蓝牙用户回复:" + HYBlueToothPacket.bytesToString(data));
        if (data[0] == 0x00) {
            //回复正确
            byte[] haveData = HYBlueToothPacket.subByteWithRange(data, 1, data.length - 1);
            // Password type 6 selects the 13-byte record layout; every other type uses 14 bytes.
            int passwordType = userInformation.getPasswordType() == 6 ? 1 : 0;
            ArrayList<YWTAdminItemModel> arrayList = new ArrayList<>();
            for (int i = 0; i < dataCurrentCount; i++) {
                byte[] nodeData;
                if (passwordType != 0) {
                    //6位密码
                    nodeData = HYBlueToothPacket.subByteWithRange(haveData, i * 13, 13);
                } else {
                    nodeData = HYBlueToothPacket.subByteWithRange(haveData, i * 14, 14);
                }
                byte[] titleData = HYBlueToothPacket.subByteWithRange(nodeData, 0, 8);
                boolean titleSuccess = false;
                // Every byte after the first zero in the name field is zeroed, so leftover bytes
                // after the terminator never show up; for example 41 00 42 becomes 41 00 00, and
                // removing the zeros after decoding gives "A".
                for (int x = 0; x < titleData.length; x++) {
                    if (titleSuccess) {
                        titleData[x] = 0;
                    } else {
                        if (titleData[x] == 0x00) {
                            titleSuccess = true;
                        }
                    }
                }
                byte[] passwordData = passwordType != 0 ? HYBlueToothPacket.subByteWithRange(nodeData, 8, 3) : HYBlueToothPacket.subByteWithRange(nodeData, 8, 4);
                byte userId = passwordType != 0 ? nodeData[11] : nodeData[12];
                // Masking with 0x80 keeps only the top bit, so the flag compares equal to 0x80
                // when set and to 0 when clear.
                byte limitOpenByte = passwordType != 0 ? (byte) (nodeData[12] & (byte) 0x80) : (byte) (nodeData[13] & (byte) 0x80);

                int passwordLength;
                if (passwordType != 0) {
                    passwordLength = 6;
                } else {
                    // In the 4-byte layout the high nibble of the fourth password byte holds the
                    // digit count; for example 0x70 gives 7.
                    passwordLength = (passwordData[3] & 0xF0) >> 4;
                }
                YWTAdminItemModel model = new YWTAdminItemModel();
                String name = null;
                try {
                    name = new String(titleData, "GB18030");
                    name = name.replaceAll(new String(new byte[]{0}, "GB18030"), "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                int tempPassword;
                if (passwordType != 0) {
                    // Three little-endian bytes form the number; for example 40 E2 01 gives
                    // 0x01E240, which is 123456.
                    tempPassword = (passwordData[0] & 0xFF) | ((passwordData[1] & 0xFF) << 8) | ((passwordData[2] & 0xFF) << 16);
                } else {
                    // The low nibble of the fourth byte supplies bits 24 to 27, while its high
                    // nibble, the digit count, is masked off.
                    tempPassword = (passwordData[0] & 0xFF) | ((passwordData[1] & 0xFF) << 8) | ((passwordData[2] & 0xFF) << 16) | ((passwordData[3] & (byte) 0x0F & 0xFF) << 24);
                }
                String passwordText = tempPassword + "";
                StringBuilder builder = new StringBuilder();
                // Left-pads the number with zeros up to the digit count, so a stored 1234 with
                // length 6 is shown as "001234".
                if (builder.length() < passwordLength) {
                    for (int x = 0; x < passwordLength - passwordText.length(); x++) {
                        builder.append("0");
                    }
                }
                builder.append(passwordText);

                model.setId(userId);
                model.setName(name);
                model.setPassword(builder.toString());
                model.setPasswordLength(passwordLength);
                model.setLimitedOpening(limitOpenByte == (byte) 0x80);
                arrayList.add(model);
            }
            // The page is built on the background thread and handed to the main thread in one
            // post, so the adapter list only changes on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listViewAdapter.addModelFromArrayList(arrayList);
                    listViewAdapter.notifyDataSetChanged();
                }
            });

            // message_query_admin has already advanced dataCount, so while it is below the total
            // another page is requested; for a total of 23, the pages are 0-10, 10-20 and 20-23,
            // and loading closes after the third reply.
            if (dataCount < dataNum) {
                message_query_admin();
            } else {
                HYBlueToothPacket.closeLoadingDialog();
            }
        } else {
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.admin_receive_user_failed));
        }
    }

    /**
     * Handles the add reply. On success the second byte is the id the lock assigned, which is
     * stored in addModel before the model joins the list on the main thread. On a timeout or any
     * error code addModel is cleared and a message chosen by the code is shown.
     */
    private void message_receive_add(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            addModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_timeout));
            return;
        }
        if (data == null) return;

        HYBlueToothPacket.println("添加蓝牙用户回复:" + HYBlueToothPacket.bytesToString(data));
        if (data[0] == 0x00) {
            //回复正确
            byte equipmentID = data[1];

            addModel.setId(equipmentID);
            // Copied into a final local so the posted runnable keeps this model even if addModel
            // changes before it runs.
            final YWTAdminItemModel model = addModel;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listViewAdapter.addModel(model);
                    listViewAdapter.notifyDataSetChanged();
                }
            });
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_success));
        } else {
            //回复失败
            byte errorType = data[0];
            // The failure code is the first reply byte itself, and each known code maps to its own
            // message; unknown codes fall to the generic failure text.
            if ((byte) 0x02 == errorType) {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_dataError));
            } else if ((byte) 0x03 == errorType) {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_nameExisted));
            } else if ((byte) 0x04 == errorType) {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_memoryFull));
            } else if ((byte) 0x0C == errorType) {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_passwordExisted));
            } else if ((byte) 0x0B == errorType) {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_lockBusy));
            } else if ((byte) 0x0F == errorType) {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_lowBattery));
            } else {
                addModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_add_failed));
            }
        }
    }

    /**
     * Handles the remove reply. On success the stored model is dropped from the list on the main
     * thread; on a timeout or failure removeModel is cleared and a message is shown.
     */
    private void message_receive_remove(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            removeModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_remove_timeout));
            return;
        }
        if (data == null) return;
        HYBlueToothPacket.println("删除蓝牙用户回复:" + HYBlueToothPacket.bytesToString(data));
        if (data[0] == 0x00) {
            //回复正确
            final YWTAdminItemModel model = removeModel;
            removeModel = null;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listViewAdapter.removeModel(model);
                    listViewAdapter.notifyDataSetChanged();
                    HYBlueToothPacket.showToast(YWTAdminActivity.this, getString(R.string.admin_receive_remove_success));
                    HYBlueToothPacket.closeLoadingDialog();
                }
            });
        } else {
            //回复失败
            byte errorType = data[1];
            if ((byte) 0x0D == errorType) {
                removeModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_remove_nonAdmin));
            } else if ((byte) 0x0F == errorType) {
                removeModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_remove_lowBattery));
            } else {
                removeModel = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_remove_failed));
            }
        }
    }

    /**
     * Runs on the main thread through uiHandler because it changes the switch. Success stores the
     * new state in the model and leaves the switch as it is. A timeout or any error sets the
     * switch back to its old state, which matches the model, so the switch listener does not
     * prompt again.
     */
    private void message_receive_limited_opening(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            tempButton.setChecked(!tempChecked);
            tempButton = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_limited_opening_timeout));
            return;
        }
        if (data == null) return;
        HYBlueToothPacket.println("设置蓝牙用户开锁权限回复:" + HYBlueToothPacket.bytesToString(data));
        // Only the model's flag is updated on success; the switch already shows the new state, so
        // the list is not refreshed.
        if (data[0] == 0x00) {
            //回复正确
            limitedModel.setLimitedOpening(tempChecked);
            tempButton = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_limited_opening_success), 1);
        } else {
            //回复失败
            byte errorType = data[1];
            if ((byte) 0x0D == errorType) {
                tempButton.setChecked(!tempChecked);
                tempButton = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_limited_opening_nonAdmin));
            } else if ((byte) 0x0F == errorType) {
                tempButton.setChecked(!tempChecked);
                tempButton = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_limited_opening_lowBattery));
            } else {
                tempButton.setChecked(!tempChecked);
                tempButton = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.admin_receive_limited_opening_failed), 1);
            }
        }
    }

    /**
     * Requests the next page of at most 10 records as a start and end index. For example with 23
     * users and 20 already requested, limitSum is 3, the payload is {20, 23} and dataCount becomes
     * 23.
     */
    private void message_query_admin() {
        byte limitSum = (byte) Math.min(dataNum - dataCount, 10);
        // Saved so the user-reply parser knows how many records the coming reply holds.
        dataCurrentCount = limitSum;
        byte[] data = new byte[]{dataCount, (byte) (dataCount + limitSum)};
        dataCount += limitSum;
        if (!bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_USER, data, "admin")) {
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
            HYBlueToothPacket.closeLoadingDialog();
        }
    }

    /**
     * Builds the add payload from addModel: the name in GB18030 placed into an 8-byte field by
     * appendNode, followed by the password as 3 or 4 little-endian bytes depending on the password
     * type.
     */
    private void message_add_data() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.admin_add_data_start));
        byte[] data = new byte[0];
        byte[] nameData = new byte[0];
        try {
            nameData = addModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        data = HYBlueToothPacket.appendNode(data, nameData, 8);

        byte[] passwordData;
        // The password holds digits only after validation, at most 8 of them, so it fits in an
        // int.
        int hashKey = Integer.parseInt(addModel.getPassword());
        if (userInformation.getPasswordType() == 6) {
            // Six-digit passwords use three bytes; 999999 is below 2^24, so nothing is lost.
            passwordData = new byte[]{(byte) hashKey, (byte) (hashKey >> 8), (byte) (hashKey >> 16)};
        } else {
            // password length is stored in the high nibble
            hashKey = hashKey | ((byte) addModel.getPasswordLength() << 28);
            // For example 1234567 is 0x12D687; adding 7 << 28 gives 0x7012D687, sent as 87 D6 12
            // 70, which the user-reply decoder reads back as length 7 and value 1234567.
            passwordData = new byte[]{(byte) hashKey, (byte) (hashKey >> 8), (byte) (hashKey >> 16), (byte) (hashKey >> 24)};
        }

        data = HYBlueToothPacket.appendByteArray(data, passwordData);

        bluetoothBinder.sendDataBinder(CommandType.COMMAND_ADD_USER, data, "admin");
    }

    /**
     * The remove payload is the single id byte of the model chosen by long press.
     */
    private void message_remove_data() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.admin_remove_data_start));
        byte[] data = new byte[]{(byte) removeModel.getId()};
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_REMOVE_USER, data, "admin");
    }

    /**
     * The payload is the user id followed by 1 to turn limited opening on or 0 to turn it off; the
     * loading text names the action and the user.
     */
    private void message_limited_opening(boolean needSet, String operating, String name) {
        HYBlueToothPacket.showLoadingDialog(this, String.format(getString(R.string.admin_limited_opening_start), operating, name));
        byte[] data = new byte[0];
        data = HYBlueToothPacket.appendByte(data, (byte) limitedModel.getId());
        data = HYBlueToothPacket.appendByte(data, needSet ? (byte) 1 : (byte) 0);
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_USER_LIMITED_OPENING, data, "admin");
    }

    /**
     * 添加操作
     *
     * @param view
     */
    public void addAction(View view) {
        // Type 1 means add, the only type showInfoActionWithType acts on.
        enterNameActionForLastName(null, null, 1, null);
    }

    /**
     * Shows the name and password input dialog; when it is reopened from an error dialog the
     * earlier name is filled back in.
     */
    private void enterNameActionForLastName(String lastName, String lastPassword, final int type, final YWTAdminItemModel model) {
        final View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.admin_enter_name, null);
        final AppCompatEditText name_editText = dialogView.findViewById(R.id.enterName_text);

        //设置输入框的内容不能为空空格
        setEditTextInhibitInputSpace(name_editText);
        final AppCompatEditText enterPassword_text = dialogView.findViewById(R.id.enterPassword_text);
        if (lastName != null) {
            name_editText.setText(lastName);
        }
        name_editText.setHint(R.string.admin_enterName_nameText_hint);
        enterPassword_text.setHint(R.string.admin_enterName_passwordText_hint);
        AlertDialog alertDialog = new AlertDialog.Builder(YWTAdminActivity.this).setTitle(R.string.app_pleaseEnter)
                .setView(dialogView)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = name_editText.getEditableText().toString(); //获取编辑框内容
                        String password = enterPassword_text.getEditableText().toString();

                        // Checks run in order: an empty name or password (error 3), a name over 8
                        // GB18030 bytes (error 2), a wrong password length (error 4), and a name
                        // already in the list (error 1). Each failure opens an error dialog whose
                        // button reopens this one.
                        if (name.replace(" ", "").length() == 0 || password.length() == 0) {
                            showErrorActionWithTypeWithMessageType(name, password, type, 3, model);
                            return;
                        }
                        byte[] testBytes = new byte[0];
                        try {
                            testBytes = name.getBytes("GB18030");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The lock's name field is 8 bytes, so four Chinese characters (2 bytes
                        // each in GB18030) pass and five do not.
                        if (testBytes.length > 8) {
                            showErrorActionWithTypeWithMessageType(name, password, type, 2, model);
                            return;
                        }
                        boolean success;
                        // Password type 6 needs exactly six characters; every other type accepts
                        // six to eight.
                        if (userInformation.getPasswordType() == 6) {
                            success = password.length() == 6;
                        } else {
                            success = password.length() >= 6 && password.length() <= 8;
                        }
                        if (!success) {
                            showErrorActionWithTypeWithMessageType(name, password, type, 4, model);
                            return;
                        }
                        YWTAdminItemModel testModel = new YWTAdminItemModel();
                        testModel.setName(name);
                        // Only the name is compared; the list already holds every loaded user, so
                        // this catches a duplicate before it reaches the lock.
                        if (listViewAdapter.containsName(testModel)) {
                            showErrorActionWithTypeWithMessageType(name, password, type, 1, model);
                            return;
                        }
                        showInfoActionWithType(name, password, type, model);
                    }
                }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    /**
     * Asks for a final confirmation. For an add, the new model starts with limited opening on and
     * a password length equal to the entered length, and is stored in addModel before
     * message_add_data sends it.
     */
    private void showInfoActionWithType(final String name, final String password, final int addType, final YWTAdminItemModel model) {
        String styleTitleString = String.format(getString(R.string.admin_showInfo_message), name);
        AlertDialog alertDialog = new AlertDialog.Builder(YWTAdminActivity.this).setTitle(styleTitleString)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        YWTAdminItemModel itemModel = new YWTAdminItemModel();
                        itemModel.setName(name);
                        if (addType == 1) {
                            //添加操作
                            itemModel.setLimitedOpening(true);
                            itemModel.setPassword(password);
                            itemModel.setPasswordLength(password.length());
                            addModel = itemModel;
                            message_add_data();
                        }
                    }
                }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Picks a title and message for error codes 1 to 4, choosing the length text for code 4 by
     * password type. Its only button reopens the input dialog with the entered values.
     */
    private void showErrorActionWithTypeWithMessageType(final String name, final String password
            , final int editType, int errorType, final YWTAdminItemModel model) {
        String styleTitleString = "";
        String styleMessageString = "";
        if (errorType == 1) {
            styleTitleString = getString(R.string.admin_showError_title1);
            styleMessageString = getString(R.string.admin_showError_message1);
        } else if (errorType == 2) {
            styleTitleString = getString(R.string.admin_showError_title2);
            styleMessageString = getString(R.string.admin_showError_message2);
        } else if (errorType == 3) {
            styleTitleString = getString(R.string.admin_showError_title3);
            styleMessageString = getString(R.string.admin_showError_message3);
        } else if (errorType == 4) {
            if (userInformation.getPasswordType() == 6) {
                styleTitleString = getString(R.string.admin_showError_title4);
                styleMessageString = getString(R.string.admin_showError_message4);
            } else {
                styleTitleString = getString(R.string.admin_showError_title5);
                styleMessageString = getString(R.string.admin_showError_message5);
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(YWTAdminActivity.this).setTitle(styleTitleString)
                .setMessage(styleMessageString)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        enterNameActionForLastName(name, password, editType, model);
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    //退出
    private void onExit() {
        // After 500 ms on the shared main handler, finishes this screen and ends the process with
        // System.exit.
        HYMainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }

    /**
     * Backs the list view with the user models. Its list is changed only from the main thread,
     * through runnables posted by the reply handlers.
     */
    private class AdminListViewAdapter extends BaseAdapter {
        private Context mContext;
        private TouchItemClickInterface mCallback;
        private ArrayList<YWTAdminItemModel> mArrayList = new ArrayList<YWTAdminItemModel>();

        private AdminListViewAdapter(Context context, TouchItemClickInterface callback) {
            mContext = context;
            mCallback = callback;
        }

        /**
         * 添加普通用户列表的数据模型
         *
         * @param arrayList
         */
        public void addModelFromArrayList(ArrayList<YWTAdminItemModel> arrayList) {
            mArrayList.addAll(arrayList);
        }

        /**
         * 当前列表数据是否存在当前模型
         *
         * @param model
         * @return
         */
        boolean containsModel(YWTAdminItemModel model) {
            boolean success = false;
            // Matching uses the model's equals, as ArrayList.contains does.
            if (mArrayList.contains(model)) {
                success = true;
            }
            return success;
        }

        /**
         * 当前列表数据是否存在指定名称的模型
         *
         * @param model
         * @return
         */
        boolean containsName(YWTAdminItemModel model) {
            boolean success = false;
            // Scans the whole list and reports true if any entry has the same name; the argument's
            // name must be non-null.
            for (YWTAdminItemModel model1 : mArrayList) {
                if (model.getName().equals(model1.getName())) {
                    success = true;
                }
            }
            return success;
        }

        /**
         * 添加一个模型
         *
         * @param model
         */
        void addModel(YWTAdminItemModel model) {
            // When contains reports a match, the entry with the same id takes the new model's
            // name, password, length and flag; otherwise the model is appended.
            if (mArrayList.contains(model)) {
                for (YWTAdminItemModel model1 : mArrayList) {
                    if (model.getId() == model1.getId()) {
                        model1.setName(model.getName());
                        model1.setPassword(model.getPassword());
                        model1.setPasswordLength(model.getPasswordLength());
                        model1.setLimitedOpening(model.isLimitedOpening());
                        break;
                    }
                }
            } else {
                mArrayList.add(model);
            }
        }

        /**
         * 移除一个模型
         *
         * @param model
         */
        void removeModel(YWTAdminItemModel model) {
            // Removes the first entry equal to the given model.
            mArrayList.remove(model);
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return mArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id, so ids change when rows are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused when given; otherwise a new item layout is inflated.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.admin_list_item, null);
            }

            YWTAdminItemModel model = mArrayList.get(i);
            SwitchCompat stateButton = view.findViewById(R.id.stateButton);
            TextView name_text = view.findViewById(R.id.nameText);
            TextView pass_text = view.findViewById(R.id.passwordText);

            String name = model.getName();
            name_text.setText(model.isNameEmpty() ? getString(R.string.admin_emptyName) : name);

            // Clearing the listener before setChecked stops a recycled row's old listener from
            // treating the programmatic change as a user toggle.
            stateButton.setOnCheckedChangeListener(null);
            // Rows with id 0 keep tag 0. changeStateClick returns early for id 0, and the
            // long-click handler refuses id 0, so that row can be neither toggled nor removed.
            stateButton.setTag(0);
            if (model.getId() == 0) {
                stateButton.setVisibility(View.INVISIBLE);
                pass_text.setVisibility(View.INVISIBLE);
                stateButton.setChecked(false);
                pass_text.setText(null);
            } else {
                stateButton.setVisibility(View.VISIBLE);
                pass_text.setVisibility(View.VISIBLE);
                stateButton.setChecked(model.isLimitedOpening());
                pass_text.setText(model.getPassword());
                // The listener and the real position are attached only for rows with a nonzero id,
                // so only these switches can reach changeStateClick.
                stateButton.setOnCheckedChangeListener(checkedChangeListener);
                stateButton.setTag(i);
            }
            return view;
        }

        /**
         * Forwards changes of the state switch to the activity's callback; any exception the
         * callback throws is logged so it does not escape the switch event.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.stateButton) {
                    //状态选择按钮操作
                    try {
                        mCallback.changeStateClick(buttonView, isChecked);
                    } catch (Exception e) {
                        HYBlueToothPacket.println(e.toString());
                    }
                }
            }
        };
    }
}
