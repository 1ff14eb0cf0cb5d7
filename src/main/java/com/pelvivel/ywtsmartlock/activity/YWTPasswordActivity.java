/*
 * Lists and edits the password users stored in a lock over Bluetooth, on one screen. When the
 * window has focus and the Bluetooth service is bound, it asks for the user count and then
 * requests the users in pages of at most ten, parsing 14-byte records into list models. Add,
 * rename, password-change, removal and open-permission requests start from dialogs. Each keeps the
 * model being edited in a field and sends one command, tagged "password", through the bound
 * binder. Replies arrive as local broadcasts and are handed to a background HandlerThread for
 * parsing. List changes are posted back to the main looper, and the matching reply handler reads
 * the status byte to decide whether the pending model is applied.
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
import com.pelvivel.ywtsmartlock.model.YWTPasswordItemModel;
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
 * Its state is the adapter's list, the paging counters and the pending-model fields. Dialog
 * callbacks on the main thread and reply parsing on PasswordHandlerThread both read and write that
 * state.
 */
public class YWTPasswordActivity extends HYBaseActivity {

    /**
     * 密码用户列表开关状态回调
     */
    private TouchItemClickInterface mTouchItemClickCallback = new TouchItemClickInterface() {
        // Called by the adapter's shared switch listener with the switch that changed. A
        // confirmation dialog opens only when the new state differs from the model. Confirming
        // sends the permission command; cancelling flips the switch back.
        @Override
        public void changeStateClick(CompoundButton compoundButton, final boolean isChecked) {
            // getView stores the row position as the tag only after it reattaches the listener, so
            // every call that reaches here carries a real position.
            final int position = (int) compoundButton.getTag();
            // 获取改变状态
            YWTPasswordItemModel model = (YWTPasswordItemModel) listViewAdapter.getItem(position);
            // 当保存的状态值不等于拥有的状态值时才执行弹框提示
            if (model.isLimitedOpening() != isChecked) {
                // Kept so that message_receive_limited_opening can undo the toggle when the lock
                // refuses or times out. A second toggle before that reply replaces both values.
                tempButton = (SwitchCompat) compoundButton;
                tempChecked = isChecked;
                // The first format argument is the on/off word and the second is the user's name,
                // or the empty-name placeholder when the name is blank.
                String tempStr = String.format(getString(R.string.password_itemClick_message), getString(isChecked ? R.string.app_open : R.string.app_close), model.isNameEmpty() ? getString(R.string.password_emptyName) : model.getName());
                // Confirm is attached as the negative button and cancel as the positive one, here
                // and in the other dialogs, so the attached handler, not the button role, decides
                // what happens.
                AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setMessage(tempStr).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is looked up again by position and kept in limitedModel. That is
                        // the same object the adapter holds, so a successful reply can update it
                        // in place.
                        limitedModel = (YWTPasswordItemModel) listViewAdapter.getItem(position);
                        String stateStr = getString(isChecked ? R.string.app_open : R.string.app_close);
                        message_limited_opening(isChecked, stateStr, limitedModel.getName());
                    }
                }).setPositiveButton(R.string.app_cancel, new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverting fires the switch listener again, this time with the model's
                        // own state, so changeStateClick finds no difference and opens no second
                        // dialog.
                        tempButton.setChecked(!isChecked);
                        tempButton = null;
                    }
                }).create();
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.show();
            }
        }
    };
    /**
     * Switch whose change is waiting for the lock's answer. The cancel button and the reply
     * handler set it back to null after using it.
     */
    private SwitchCompat tempButton;
    /**
     * State the user asked for on tempButton. On success it is copied into limitedModel; on every
     * timeout and failure status the switch is set to its opposite.
     */
    private boolean tempChecked;

    /**
     * 密码用户列表适配器封装
     */
    private class PasswordListViewAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater for new rows.
         */
        private Context mContext;
        /**
         * Receives every switch change that comes from a row with the stateButton id.
         */
        private TouchItemClickInterface mCallback;
        /**
         * Rows in display order. A ListView position is an index into this list, and getItemId
         * returns that same index.
         */
        private ArrayList<YWTPasswordItemModel> mArrayList;

        /**
         * Starts empty. Rows are added by addModelFromArrayList while paging and by
         * addModel/removeModel after edits, and the callers follow each change with
         * notifyDataSetChanged on the main looper.
         */
        private PasswordListViewAdapter(Context context, TouchItemClickInterface callback) {
            this.mArrayList = new ArrayList<YWTPasswordItemModel>();
            this.mContext = context;
            this.mCallback = callback;
        }

        /**
         * Appends a whole page as it is, with no check against rows already present.
         */
        public void addModelFromArrayList(ArrayList<YWTPasswordItemModel> modelList) {
            mArrayList.addAll(modelList);
        }

        /**
         * The result depends entirely on YWTPasswordItemModel.equals.
         */
        boolean containsModel(YWTPasswordItemModel model) {
            return mArrayList.contains(model);
        }

        /**
         * Walks every row without stopping at the first match and reports whether any row's name
         * equals the given model's name exactly. The input dialog uses it to reject duplicate
         * names when adding or renaming.
         */
        boolean containsName(YWTPasswordItemModel model) {
            boolean isContain = false;
            Iterator<YWTPasswordItemModel> iterator = mArrayList.iterator();
            while (iterator.hasNext()) {
                YWTPasswordItemModel nextModel = iterator.next();
                if (model.getName().equals(nextModel.getName())) {
                    isContain = true;
                }
            }
            return isContain;
        }

        /**
         * Same scan as containsName but on the displayed password strings, so "0123" and "123"
         * count as different.
         */
        boolean containsPassword(YWTPasswordItemModel model) {
            boolean isContain = false;
            Iterator<YWTPasswordItemModel> iterator = mArrayList.iterator();
            while (iterator.hasNext()) {
                YWTPasswordItemModel nextModel = iterator.next();
                if (model.getPassword().equals(nextModel.getPassword())) {
                    isContain = true;
                }
            }
            return isContain;
        }

        /**
         * When equals finds the model, the row with the same id gets the new name, permission,
         * password and length copied into it, and the method returns at the first id match.
         * Otherwise the model is appended. Rename and password-change replies pass fresh models
         * carrying an existing id, so which branch runs depends on how equals compares models.
         */
        void addModel(YWTPasswordItemModel model) {
            if (mArrayList.contains(model)) {
                Iterator<YWTPasswordItemModel> iterator = mArrayList.iterator();
                while (iterator.hasNext()) {
                    YWTPasswordItemModel nextModel = iterator.next();
                    if (model.getId() == nextModel.getId()) {
                        nextModel.setName(model.getName());
                        nextModel.setLimitedOpening(model.isLimitedOpening());
                        nextModel.setPassword(model.getPassword());
                        nextModel.setPasswordLength(model.getPasswordLength());
                        return;
                    }
                }
            } else {
                mArrayList.add(model);
            }
        }

        /**
         * Removes the first row that equals the given model; nothing changes when none matches.
         */
        void removeModel(YWTPasswordItemModel model) {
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
            // The position doubles as the id, so ids shift when rows are removed.
            return i;
        }

        /**
         * Rows are recycled: a convertView passed in may still show another row. That is why the
         * name, password, switch state, listener and tag are all set on every call.
         */
        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // Inflated with a null parent because the ListView attaches the row itself.
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.admin_list_item, null);
            }

            YWTPasswordItemModel model = mArrayList.get(i);

            SwitchCompat stateButton = convertView.findViewById(R.id.stateButton);
            TextView nameText = convertView.findViewById(R.id.nameText);
            TextView passwordText = convertView.findViewById(R.id.passwordText);

            String tempString = model.getName();
            nameText.setText(model.isNameEmpty() ? getString(R.string.password_emptyName) : tempString);
            // The listener is detached before setChecked, so showing a recycled switch's new state
            // is not reported as a user toggle. Once the state is set, the listener is reattached.
            stateButton.setOnCheckedChangeListener(null);
            stateButton.setTag(0);
            stateButton.setChecked(model.isLimitedOpening());
            passwordText.setText(model.getPassword());
            stateButton.setOnCheckedChangeListener(checkedChangeListener);
            // changeStateClick reads this tag back as the row index. It is written after the
            // listener is in place, and the temporary 0 above is never seen by the callback.
            stateButton.setTag(i);
            return convertView;
        }

        /**
         * One listener is shared by all rows. It passes on only changes from the stateButton view.
         * An exception thrown by the callback is printed through HYBlueToothPacket.println and is
         * not rethrown.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.getId() == R.id.stateButton) {
                    try {
                        mCallback.changeStateClick(compoundButton, isChecked);
                    } catch (Exception e) {
                        HYBlueToothPacket.println(e.toString());
                    }
                }
            }
        };
    }

    // params
    private static final int MESSAGE_RECEIVE_DATA = 1;
    /**
     * Paging counters, all bytes: dataNum is the total the lock reported, dataCount is how many
     * records have been requested so far, and dataCurrentCount is the size of the page most
     * recently requested.
     */
    private byte dataNum = 0, dataCount = 0, dataCurrentCount = 0;
    private PasswordListViewAdapter listViewAdapter;
    private HYHomeWatcher homeWatcher;
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private LocalBroadcastManager localBroadcastManager;
    private HYUserInformation userInformation;
    /**
     * True until the first count query has been sent. It lets onWindowFocusChanged and
     * onServiceConnected together send that query exactly once.
     */
    private boolean isOneLoading;
    /**
     * messageHandler runs on PasswordHandlerThread and parses replies. uiHandler runs on the main
     * looper and only has Runnables posted to it.
     */
    private Handler messageHandler, uiHandler;
    /**
     * Each model is held between sending a command and handling its reply. Each reply handler
     * reads only its own field, so at most one request of each kind can be tracked at a time.
     */
    private YWTPasswordItemModel addModel, removeModel, changeNameModel, changePasswordModel, limitedModel;

    /**
     * The handlers are built before the receivers are registered, so mDataReceiver can forward a
     * reply at once. The service is bound last, and the count query waits for both the binder and
     * window focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // A dedicated thread keeps reply parsing off the main thread. Its looper is stopped in
        // onDestroy.
        HandlerThread handlerThread = new HandlerThread("PasswordHandlerThread"); // 线程名称
        handlerThread.start(); // 开启一个线程
        messageHandler = new Handler(handlerThread.getLooper(), messageCallback); // 在这个线程中创建一个handler对象
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        // 绑定界面内容
        ListView listView = findViewById(R.id.listView);
        // The adapter is given the toggle callback, which owns the confirmation dialog and the
        // permission command.
        listViewAdapter = new PasswordListViewAdapter(this, mTouchItemClickCallback);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        // 用户信息
        userInformation = HYUserInformation.getInstance(this);

        // 绑定接收广播
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // 注册数据接收广播
        IntentFilter intentFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        // Reply broadcasts are matched by the RECEIVE_DATA action here and by the "password" tag
        // in mDataReceiver.
        localBroadcastManager.registerReceiver(mDataReceiver, intentFilter);
        // 如果此时是应该退出页面，则销毁它
        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        // Another screen can close this one by sending ALL_DISMISS_TO_HOME_NOTIFICATION.
        localBroadcastManager.registerReceiver(mDismissReceiver, dismissFilter);

        // 监听home键
        homeWatcher = new HYHomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);
        // The listener sends the background and return-home broadcasts and then finishes.
        homeWatcher.startWatch();
        
        // 绑定service
        Intent intent = new Intent(this,HYBluetoothManager.class);
        // BIND_AUTO_CREATE starts the service if needed. bluetoothBinder stays null until
        // onServiceConnected runs, and every send helper below uses it directly.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        
        // params
        isOneLoading = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish, then ends PasswordHandlerThread.
        messageHandler.getLooper().quitSafely();

        // 注销home键监听
        homeWatcher.stopWatch();

        // 注销广播
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        // Both receivers are unregistered here because both were registered in onCreate.
        localBroadcastManager.unregisterReceiver(mDismissReceiver);

        // 解绑service
        unbindService(connection);
    }

    /**
     * Every focus gain clears the main-activity loading flag in HYUserInformation. Only the first
     * gain that happens while a binder is present starts the load.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            userInformation.setMainActivityLoading(false);

            // Window focus returns after every dialog and every resume. The flag makes sure the
            // initial count query is sent only once, here or, when focus comes before the binder,
            // from onServiceConnected.
            if (isOneLoading && bluetoothBinder != null) {
                isOneLoading = false;

                // 发送请求
                HYBlueToothPacket.showLoadingDialog(this, getString(R.string.app_wiating), false);
                // One-byte payload for COMMAND_QUERY_SUM. The answer returns as a broadcast and is
                // handled by message_receive_query_sum.
                byte[] data = new byte[]{(byte)0x15};
                // The "password" tag comes back with the reply as the arg1 extra. Both
                // mDataReceiver and messageCallback drop replies that lack it.
                boolean isSuccess = bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_SUM, data, "password");
                // A false return means nothing was sent, so no reply will close the loading
                // dialog; it is closed here instead.
                if (!isSuccess) {
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
                    HYBlueToothPacket.closeLoadingDialog();
                }
            }
        }
    }
    
    // 返回
    public void backAction(View view) {
        // Closes only this screen. Receivers and the service binding are released in onDestroy.
        finish();
    }

    // 蓝牙服务绑定
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // With the binder cleared, a later focus gain does not send the count query until the
            // service reconnects.
            YWTPasswordActivity.this.bluetoothBinder = null;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            YWTPasswordActivity.this.bluetoothBinder = (HYBluetoothManager.BluetoothBinder)service;
            // Covers the case where focus arrives before the binder: that focus event skipped the
            // query, so it is replayed here once.
            if (isOneLoading && hasWindowFocus()) {
                onWindowFocusChanged(true);
            }
        }
    };

    /**
     * uiHandler回调处理方法
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Returns false for every message. uiHandler receives only posted Runnables, which the
            // Handler runs itself without calling this callback.
            return false;
        }
    };

    /**
     * messageHandler回调处理方法
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        // Runs on PasswordHandlerThread. The message carries the broadcast's extras: outData marks
        // a timeout, data is the reply payload, type is the command being answered, and arg1 is
        // the tag given when sending.
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MESSAGE_RECEIVE_DATA) {
                Bundle bundle = message.getData();
                byte outData = bundle.getByte("outData");
                byte[] receiveData = bundle.getByteArray("data");
                byte receiveType = bundle.getByte("type");
                String errorFlag = bundle.getString("arg1");

                // The tag is checked again because messages could reach this handler without going
                // through mDataReceiver. Reply types not listed below are ignored.
                if (errorFlag != null && errorFlag.equals("password")) {
                    if (receiveType == CommandType.COMMAND_QUERY_SUM) {
                        // 查询密码用户数
                        message_receive_query_sum(outData, receiveData);
                    } else if (receiveType == CommandType.COMMAND_QUERY_PASSWORD_USER) {
                        // 获取密码用户
                        message_receive_user(outData, receiveData);
                    } else if (receiveType == CommandType.COMMAND_ADD_PASSWORD_USER) {
                        // 添加密码用户
                        message_receive_add(outData, receiveData);
                    } else if (receiveType == CommandType.COMMAND_REMOVE_PASSWORD_USER) {
                        // 删除密码用户
                        message_receive_remove(outData, receiveData);
                    } else if (receiveType == CommandType.COMMAND_PASSWORD_LIMITED_OPENING) {
                        // 设置密码用户开锁权限: it may flip a switch back, so on the main thread
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                message_receive_limited_opening(outData, receiveData);
                            }
                        });
                    } else if (receiveType == CommandType.COMMAND_CHANGE_PASSWORD_NAME) {
                        // 修改密码用户名称
                        message_receive_change_name(outData, receiveData);
                    } else if (receiveType == CommandType.COMMAND_CHANGE_PASSWORD_PASSWORD) {
                        // 修改密码用户密码
                        message_receive_change_password(outData, receiveData);
                    }
                }
            }
            // Returns false whether or not the message was handled.
            return false;
        }
    };

    // 查询密码用户数回复
    private void message_receive_query_sum(byte outData, byte[] data) {
        // On a timeout, the loading dialog is closed and a toast shown. Otherwise data[0] is a
        // status byte, and when it is zero, data[1] is the number of password users. A null
        // payload changes nothing.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_query_sum_timeout), 1);
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("查询密码用户数回复:" + HYBlueToothPacket.bytesToString(data));
                if (data[0] == (byte)0x00) {
                    dataNum = data[1];
                    // 执行获取密码用户
                    if (dataNum != (byte)0x00) {
                        // dataCount is still 0 here because the count is queried once per
                        // activity, so paging starts at record 0.
                        message_query_password();
                    } else {
                        // 用户数为0，没有数据可以查询
                        HYBlueToothPacket.closeLoadingDialog();
                        // With no users there is nothing to page, so loading ends here with an
                        // alert.
                        HYBlueToothPacket.showAlertDialog(this, getString(R.string.password_receive_query_sum_nonData));
                    }
                } else {
                    // 其它错误
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.password_receive_query_sum_failed));
                }
            }
        }
    }

    // 获取密码用户回复
    private void message_receive_user(byte outData, byte[] data) {
        // Parses one page of users. A timeout or a non-zero status ends loading; a success builds
        // models on this thread and hands them to the main thread as one list.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_user_timeout));
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("获取密码用户回复:" + HYBlueToothPacket.bytesToString(data));
                // Only a success status is parsed. Other status values end the load.
                if (data[0] == (byte)0x00) {
                    // Drops the status byte. subByteWithRange is called as start and length, so
                    // data now holds the records back to back.
                    data = HYBlueToothPacket.subByteWithRange(data, 1, data.length-1);
                    // Built here on the background thread and passed to the main thread whole, so
                    // the adapter's list is only changed from the main looper.
                    final ArrayList<YWTPasswordItemModel> muArr = new ArrayList<>();
                    // The loop count is the size of the page that was requested, not a count read
                    // from the reply. A page of 10 reads records at offsets 0, 14, 28 and so on up
                    // to 126.
                    for (int i=0; i<dataCurrentCount; i++) {
                        byte[] tempData = HYBlueToothPacket.subByteWithRange(data, i * 14, 14);
                        // Record layout: bytes 0-7 name, 8-11 password, 12 id, 13 flags.
                        byte[] nameBytes = HYBlueToothPacket.subByteWithRange(tempData, 0, 8);
                        boolean isGet = false;
                        // Every byte after the first zero is zeroed, so leftover bytes behind the
                        // terminator are dropped. A name of two bytes, a zero and five stale bytes
                        // keeps only its first two bytes.
                        for (int j=0; j<nameBytes.length; j++) {
                            if (isGet) {
                                nameBytes[j] = (byte)0x00;
                            } else if (nameBytes[j] == (byte)0x00) {
                                isGet = true;
                            }
                        }
                        byte[] passwordBytes = HYBlueToothPacket.subByteWithRange(tempData, 8, 4);
                        // The id and flag bytes are kept signed; the id goes into the model as is.
                        byte id = tempData[12];
                        byte limited = tempData[13];
                        // 执行处理
                        boolean isLimited = ((limited & 0x80) == 0x80);
                        // Bit 0x80 of the flag byte is the open permission. The top nibble of the
                        // last password byte is the digit count, and its low nibble holds the top
                        // bits of the value.
                        int length = (passwordBytes[3] & 0xF0) >> 4;

                        // 执行封装
                        YWTPasswordItemModel model = new YWTPasswordItemModel();
                        String name = null;
                        try {
                            // All 8 name bytes are decoded with GB18030, the same charset the send
                            // helpers encode with.
                            name = new String(nameBytes, "GB18030");
                            // Every NUL character is then removed, so a short name keeps only its
                            // real characters. If the charset is missing, name stays null.
                            name = name.replaceAll(new String(new byte[]{(byte)0x00}, "GB18030"), "");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Little-endian 28-bit value: bytes 0-2 in full plus the low nibble of
                        // byte 3. Bytes 7B 00 00 40 give 123, and the top nibble 4 above gives
                        // length 4.
                        int value = ((passwordBytes[0] & 0xff) | ((passwordBytes[1] & 0xff) << 8) | ((passwordBytes[2] & 0xff) << 16) | ((passwordBytes[3] & 0x0f & 0xff) << 24));
                        String tempPassword = value + "";
                        StringBuilder passwordStrings = new StringBuilder();
                        // Leading zeros are restored up to length digits: 123 with length 4
                        // becomes "0123". When the number already has length digits or more,
                        // nothing is added.
                        if (tempPassword.length() < length)
                            for (int j=0; j<length-tempPassword.length(); j++)
                                passwordStrings.append("0");
                        passwordStrings.append(tempPassword);
                        model.setId(id);
                        model.setName(name);
                        model.setPassword(passwordStrings.toString());
                        model.setPasswordLength(length);
                        model.setLimitedOpening(isLimited);
                        muArr.add(model);
                    }

                    // 执行更新UI
                    uiHandler.post(new Runnable() {
                        // Posted to the main looper because the ListView reads the adapter's list
                        // there.
                        @Override
                        public void run() {
                            // 刷新列表
                            listViewAdapter.addModelFromArrayList(muArr);
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });

                    // Requests the next page until dataCount reaches dataNum. With 23 users the
                    // pages are 0-10, 10-20 and 20-23, and the third reply closes the loading
                    // dialog.
                    if (dataCount < dataNum) {
                        // 继续查询密码用户
                        message_query_password();
                    } else {
                        // 关闭弹框
                        HYBlueToothPacket.closeLoadingDialog();
                    }
                } else {
                    // Any non-zero status ends paging, keeping whatever pages were already added.
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.password_receive_user_failed));
                }
            }
        }
    }

    // 添加密码用户回复
    private void message_receive_add(byte outData, byte[] data) {
        // A success carries the lock-assigned id in data[1]; it is written into addModel before
        // the model goes into the list. On a timeout or any other status, addModel is set to null
        // and a toast chosen from the status value is shown.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            addModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_timeout));
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("添加密码用户回复:" + HYBlueToothPacket.bytesToString(data));

                byte result = data[0];
                if (result == (byte)0x00) {
                    // 成功
                    byte id = data[1];
                    // addModel had no id until now, and the list row is this same object, so the
                    // id must be set before the row is added.
                    addModel.setId(id);
                    // Captured in a final local, so the posted Runnable adds this model even if
                    // addModel is replaced before it runs.
                    final YWTPasswordItemModel model = addModel;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.addModel(model);
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });
                    // The dialog is closed from this thread while the list update may still be
                    // waiting on the main looper.
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_success));
                } else if ((byte)0x02 == result) {
                    // 数据格式错误
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_dataError));
                } else if ((byte)0x03 == result) {
                    // 用户名称已存在
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_nameExisted));
                } else if ((byte)0x04 == result) {
                    // 用户内存满
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_memoryFull));
                } else if ((byte)0x0C == result) {
                    // 密码已被使用
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_passwordExisted));
                } else if ((byte)0x0B == result) {
                    // 锁体忙
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_lockBusy));
                } else if ((byte)0x0F == result) {
                    // 电量过低
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_lowBattery));
                } else {
                    // 其它错误
                    addModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_add_failed));
                }
            }
        }
    }

    // 删除密码用户回复
    private void message_receive_remove(byte outData, byte[] data) {
        // On success, removeModel is removed from the list on the main thread. Otherwise data[1]
        // is compared with 0x0D to choose the non-admin toast, and any other value gives the
        // generic failure toast.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            removeModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_remove_timeout));
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("删除密码用户回复:" + HYBlueToothPacket.bytesToString(data));
                byte result = data[0];
                if (result == (byte)0x00) {
                    // 成功
                    final YWTPasswordItemModel model = removeModel;
                    // The field is cleared before posting; the Runnable uses the captured local.
                    removeModel = null;
                    // The toast and the dialog close run in the same Runnable as the list change,
                    // so they appear only after the row is gone.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.removeModel(model);
                            listViewAdapter.notifyDataSetChanged();
                            HYBlueToothPacket.showToast(YWTPasswordActivity.this, getString(R.string.password_receive_remove_success));
                            HYBlueToothPacket.closeLoadingDialog();
                        }
                    });
                } else if ((byte)0x0D == data[1]) {
                    // 非管理员
                    removeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_remove_nonAdmin));
                } else {
                    // 其它错误
                    removeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_remove_failed));
                }
            }
        }
    }

    // 修改密码用户名称回复
    private void message_receive_change_name(byte outData, byte[] data) {
        // Same shape as the remove reply. On success, changeNameModel, which keeps the old id and
        // carries the new name, goes through adapter.addModel, so the row with that id gets the
        // new name. Failures are told apart by data[1].
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            changeNameModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_name_timeout));
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("修改密码用户名称回复:" + HYBlueToothPacket.bytesToString(data));
                byte result = data[0];
                if (result == (byte)0x00) {
                    // 成功
                    final YWTPasswordItemModel model = changeNameModel;
                    // The field is cleared before the post; the Runnable uses the captured model.
                    changeNameModel = null;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.addModel(model);
                            listViewAdapter.notifyDataSetChanged();
                            HYBlueToothPacket.showToast(YWTPasswordActivity.this, getString(R.string.password_receive_change_name_success));
                            HYBlueToothPacket.closeLoadingDialog();
                        }
                    });
                } else if ((byte)0x0D == data[1]) {
                    // 非管理员
                    changeNameModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_name_nonAdmin));
                } else if ((byte)0x0F == data[1]) {
                    // 电量过低
                    changeNameModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_name_lowBattery));
                } else {
                    // 其它错误
                    changeNameModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_name_failed));
                }
            }
        }
    }

    // 修改密码用户密码回复
    private void message_receive_change_password(byte outData, byte[] data) {
        // Same shape as the rename reply. The model carries the new password and its digit count,
        // so addModel updates both on the row with that id.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            changePasswordModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_password_timeout));
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("修改密码用户密码回复:" + HYBlueToothPacket.bytesToString(data));
                byte result = data[0];
                if (result == (byte)0x00) {
                    // 成功
                    final YWTPasswordItemModel model = changePasswordModel;
                    // The field is cleared before the post; the Runnable uses the captured model.
                    changePasswordModel = null;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.addModel(model);
                            listViewAdapter.notifyDataSetChanged();
                            HYBlueToothPacket.showToast(YWTPasswordActivity.this, getString(R.string.password_receive_change_password_success));
                            HYBlueToothPacket.closeLoadingDialog();
                        }
                    });
                } else if ((byte)0x0D == data[1]) {
                    // 非管理员
                    changePasswordModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_password_nonAdmin));
                } else if ((byte)0x0F == data[1]) {
                    // 电量过低
                    changePasswordModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_password_lowBattery));
                } else {
                    // 其它错误
                    changePasswordModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_change_password_failed));
                }
            }
        }
    }

    // 设置密码用户开锁权限回复
    private void message_receive_limited_opening(byte outData, byte[] data) {
        // Runs on the main thread because it may change the switch. A timeout or any failure
        // status sets tempButton to the opposite of tempChecked; its listener then sees the
        // model's unchanged state and stays quiet.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 请求超时处理
            tempButton.setChecked(!tempChecked);
            tempButton = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.password_receive_limited_opening_timeout));
        } else {
            // 获取数据处理
            if (data != null) {
                HYBlueToothPacket.println("设置密码用户开锁权限回复:" + HYBlueToothPacket.bytesToString(data));
                if (data[0] == (byte)0x00) {
                    // limitedModel is the adapter's own row object, so this update needs no list
                    // refresh; the switch already shows the new state.
                    limitedModel.setLimitedOpening(tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_limited_opening_success), 1);
                } else if ((byte)0x0D == data[1]) {
                    // 非管理员
                    tempButton.setChecked(!tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_limited_opening_nonAdmin));
                } else if ((byte)0x0F == data[1]) {
                    // 电量过低
                    tempButton.setChecked(!tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_limited_opening_lowBattery));
                } else {
                    // 其它错误
                    tempButton.setChecked(!tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.password_receive_limited_opening_failed), 1);
                }
            }
        }
    }

    // 发送获取密码用户数据
    private void message_query_password() {
        // A page holds at most 10 records: with dataNum 23 and dataCount 20 it holds 3. The
        // request carries the start index and the end index, exclusive.
        dataCurrentCount = (byte) Math.min(dataNum - dataCount, 10); // 一包最多10条数据
        byte[] data = new byte[]{dataCount, (byte)(dataCount + dataCurrentCount)};
        // dataCount moves forward before sending, so when the reply comes, message_receive_user
        // can compare it with dataNum to decide whether more pages remain.
        dataCount += dataCurrentCount;
        // 发送请求
        if (!bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_PASSWORD_USER, data, "password")) {
            // When the send fails, no reply will end the load, so the dialog is closed here.
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
            HYBlueToothPacket.closeLoadingDialog();
        }
    }

    // 发送添加密码用户数据
    private void message_add_data() {
        // The payload is the name, passed to appendNode with width 8, followed by 4 password
        // bytes. The input dialog has already limited the name to 8 encoded bytes and the password
        // to 8 characters.
        HYBlueToothPacket.showToast(this, getString(R.string.password_add_data_start));

        byte[] data = new byte[]{};

        // name
        byte[] nameBytes = new byte[]{};
        try {
            // If GB18030 is unavailable, the name stays an empty byte array.
            nameBytes = addModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        data = HYBlueToothPacket.appendNode(data, nameBytes, 8);

        // password
        int num = Integer.parseInt(addModel.getPassword());
        // The digit count goes into bits 28-31 and the number into the low bits: "0123" parses to
        // 123, and length 4 gives 0x4000007B. The largest 8-digit number, 99999999, is below 2^28,
        // so it fits the low bits.
        num = num | ((byte)addModel.getPasswordLength() << 28);
        // Low byte first, matching the parser: 0x4000007B is sent as 7B 00 00 40.
        byte[] bytes = new byte[]{(byte)num, (byte)(num >> 8), (byte)(num >> 16), (byte)(num >> 24)};

        data = HYBlueToothPacket.appendByteArray(data, bytes);

        // 并发送
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_ADD_PASSWORD_USER, data, "password");
    }

    // 发送删除密码用户数据
    private void message_remove_data() {
        // The payload is only the row's id; message_receive_remove removes removeModel once the
        // lock confirms.
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.password_remove_data_start));

        // The id is narrowed back to the byte it was read from.
        byte id = (byte) removeModel.getId();
        byte[] data = new byte[]{id};

        // 并发送
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_REMOVE_PASSWORD_USER, data, "password");
    }

    // 发送修改密码用户名称数据
    private void message_change_name_data() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.password_change_name_data_start));

        // The payload starts with the id, followed by the name field of width 8 built the same way
        // as when adding.
        byte id = (byte) changeNameModel.getId();
        byte[] data = new byte[]{id};

        // name
        byte[] nameBytes = new byte[]{};
        try {
            nameBytes = changeNameModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        data = HYBlueToothPacket.appendNode(data, nameBytes, 8);

        // 并发送
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_CHANGE_PASSWORD_NAME, data, "password");
    }

    // 发送修改密码用户密码数据
    private void message_change_password_data() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.password_change_password_data_start));

        // The payload starts with the id, followed by the 4 password bytes packed exactly as in
        // message_add_data.
        byte id = (byte) changePasswordModel.getId();
        byte[] data = new byte[]{id};

        // password
        int num = Integer.parseInt(changePasswordModel.getPassword());
        // Example: a new password "00042" gives 42 | 5 << 28 = 0x5000002A, sent as 2A 00 00 50.
        num = num | ((byte)changePasswordModel.getPasswordLength() << 28);
        byte[] bytes = new byte[]{(byte)num, (byte)(num >> 8), (byte)(num >> 16), (byte)(num >> 24)};

        data = HYBlueToothPacket.appendByteArray(data, bytes);

        // 并发送
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_CHANGE_PASSWORD_PASSWORD, data, "password");
    }

    // 发送设置密码用户开锁权限
    private void message_limited_opening(boolean isLimited, String stateStr, String nameStr) {
        // The loading text names the action (on or off) and the user.
        // message_receive_limited_opening closes it.
        HYBlueToothPacket.showLoadingDialog(this, String.format(getString(R.string.password_limited_opening_start), stateStr, nameStr));

        byte[] data = new byte[]{};
        // Two bytes: the id of limitedModel, then 1 to grant or 0 to revoke the open permission.
        data = HYBlueToothPacket.appendByte(data, (byte)limitedModel.getId());
        data = HYBlueToothPacket.appendByte(data, (byte)(isLimited ? 0x01 : 0x00));
        // 执行发送
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_PASSWORD_LIMITED_OPENING, data, "password");
    }

    // 添加密码用户
    public void addAction(View view) {
        // Type 1 with no previous input and no existing model means adding a new user.
        enterNameActionForLastName(null, null, 1, null);
    }

    // 输入名称弹框
    private void enterNameActionForLastName(final String lastName, String lastPassword, final int type, final YWTPasswordItemModel model) {
        // One input dialog serves three jobs chosen by type: 1 adds a user with name and password,
        // 2 renames model, 3 changes model's password. lastName and lastPassword refill the fields
        // when the dialog is reopened after a validation error.
        View linearLayout = null;
        final AppCompatEditText nameText, passwordText;
        if (type == 1) {
            linearLayout = LayoutInflater.from(this).inflate(R.layout.admin_enter_name, null);
            nameText = linearLayout.findViewById(R.id.enterName_text);
            passwordText = linearLayout.findViewById(R.id.enterPassword_text);
            nameText.setHint(R.string.password_enterName_nameText_hint1);
            passwordText.setHint(R.string.password_enterName_passwordText_hint1);
        } else if (type == 2) {
            linearLayout = LayoutInflater.from(this).inflate(R.layout.touch_enter_name, null);
            nameText = linearLayout.findViewById(R.id.enterName_text);
            passwordText = null;
            nameText.setHint(R.string.password_enterName_nameText_hint2);
        } else if (type == 3) {
            linearLayout = LayoutInflater.from(this).inflate(R.layout.password_enter_password, null);
            nameText = null;
            passwordText = linearLayout.findViewById(R.id.enterPassword_text);
            passwordText.setHint(R.string.password_enterName_passwordText_hint2);
        } else {
            // Any other type gets no input view and no fields.
            nameText = null;
            passwordText = null;
        }

        // 设置输入框（名称输入框）不能输入空格符
        if (nameText != null) {
            // setEditTextInhibitInputSpace is applied only to the name field; the password field
            // is left as inflated.
            setEditTextInhibitInputSpace(nameText);
        }

        // 设置上一次的信息
        if (lastName != null && type != 3) {
            // Type 3 has no name field and type 2 has no password field, so these guards keep
            // setText away from null views.
            nameText.setText(lastName);
        }
        if (lastPassword != null && type != 2) {
            passwordText.setText(lastPassword);
        }

        // Final copies, so the anonymous confirm handler can read the fields.
        final AppCompatEditText finalTouchNameText = nameText;
        final AppCompatEditText finalTouchPasswordText = passwordText;
        final AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setTitle(R.string.password_enterName_alert_title).setView(linearLayout).setNegativeButton(R.string.app_confirm, new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = null;
                String password = null;
                if (type == 1) {
                    name = finalTouchNameText.getEditableText().toString();
                    password = finalTouchPasswordText.getEditableText().toString();
                } else if (type == 2) {
                    name = finalTouchNameText.getEditableText().toString();
                    password = null;
                } else if (type == 3) {
                    // The name cannot be edited for a password change; lastName is carried through
                    // so the confirmation and error dialogs can still show it.
                    name = lastName;
                    password = finalTouchPasswordText.getEditableText().toString();
                }

                // Checks run in a fixed order and stop at the first failure: empty input (code 3),
                // then a name over 8 encoded bytes (2), then a password over 8 characters (4),
                // then a duplicate name (1) or a duplicate password (5).
                boolean isNameEmpty = false, isPasswordEmpty = false;
                boolean isError = false;
                if (type == 1) {
                    // Spaces are stripped only for this test, so a name made only of spaces counts
                    // as empty; the name that is sent keeps its text as typed.
                    String tempS = name.replace(" ", "");
                    isNameEmpty = (tempS == null || tempS.length() == 0);
                    isPasswordEmpty = (password == null || password.length() == 0);
                    isError = (isNameEmpty || isPasswordEmpty);
                } else if (type == 2) {
                    String tempS = name.replace(" ", "");
                    isNameEmpty = (tempS == null || tempS.length() == 0);
                    isError = isNameEmpty;
                } else if (type == 3) {
                    isPasswordEmpty = (password == null || password.length() == 0);
                    isError = isPasswordEmpty;
                }
                if (isError) {
                    // Every error dialog reopens this one with the same type, values and model, so
                    // the user edits instead of retyping.
                    showErrorActionWithTypeWithMessageType(name, password, type, 3, model);
                } else {
                    byte[] stringBytes = new byte[]{};
                    if (type == 1 || type == 2) {
                        try {
                            stringBytes = name.getBytes("GB18030");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // The limit is on the GB18030 bytes, not the characters. A Chinese character
                    // takes 2 bytes there, so at most 4 such characters fit.
                    if (((type == 1 || type == 2) && stringBytes.length > 8)) {
                        showErrorActionWithTypeWithMessageType(name, password, type, 2, model);
                    } else if (((type == 1  || type == 3) && password.length() > 8)) {
                        showErrorActionWithTypeWithMessageType(name, password, type, 4, model);
                    } else {
                        // Duplicates are checked against every row, including the row being
                        // edited, so renaming a user to its current name is rejected as a
                        // duplicate name.
                        boolean isEqual = false;
                        YWTPasswordItemModel tempModel = new YWTPasswordItemModel();
                        if (type == 1 || type == 2) {
                            tempModel.setName(name);
                            isEqual = listViewAdapter.containsName(tempModel);
                            if (isEqual)
                                showErrorActionWithTypeWithMessageType(name, password, type, 1, model);
                        } else if (type == 3) {
                            tempModel.setPassword(password);
                            // The typed password is compared with the displayed strings, which
                            // include the restored leading zeros.
                            isEqual = listViewAdapter.containsPassword(tempModel);
                            if (isEqual)
                                showErrorActionWithTypeWithMessageType(name, password, type, 5, model);
                        }
                        // 显示提示框
                        if (!isEqual)
                            showInfoActionWithType(name, password, type, model);
                    }
                }
            }
        }).setPositiveButton(R.string.app_cancel, new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    // 客户确认弹框
    private void showInfoActionWithType(final String name, final String password, final int addType, final YWTPasswordItemModel model) {
        // The last confirmation before sending. It builds a fresh model, so the list row stays
        // unchanged until the lock accepts; the model goes into the pending field read by the
        // matching reply handler.
        String tipsStr = String.format(getString(R.string.password_showInfo_message), name);
        AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setTitle(tipsStr).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                YWTPasswordItemModel tempModel = new YWTPasswordItemModel();
                if (addType == 1) {
                    tempModel.setName(name);
                    // New users start with open permission on and no id; the add reply supplies
                    // the id.
                    tempModel.setLimitedOpening(true);
                    tempModel.setPassword(password);
                    // The length is the typed character count, so leading zeros survive: "0123" is
                    // sent as 123 with length 4.
                    tempModel.setPasswordLength(password.length());

                    addModel = tempModel;
                    message_add_data();
                } else if (addType == 2) {
                    // A rename keeps the row's id, permission and password and changes only the
                    // name.
                    tempModel.setId(model.getId());
                    tempModel.setName(name);
                    tempModel.setLimitedOpening(model.isLimitedOpening());
                    tempModel.setPassword(model.getPassword());
                    tempModel.setPasswordLength(model.getPasswordLength());

                    changeNameModel = tempModel;
                    message_change_name_data();
                } else if (addType == 3) {
                    // A password change keeps the id, name and permission, and takes the new
                    // password with its own digit count.
                    tempModel.setId(model.getId());
                    tempModel.setName(model.getName());
                    tempModel.setLimitedOpening(model.isLimitedOpening());
                    tempModel.setPassword(password);
                    tempModel.setPasswordLength(password.length());

                    changePasswordModel = tempModel;
                    message_change_password_data();
                }
            }
        }).setPositiveButton(R.string.app_cancel, new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    // 错误提示弹框
    private void showErrorActionWithTypeWithMessageType(final String name, final String password, final int type, int MessageType, final YWTPasswordItemModel model) {
        // MessageType picks the title and message pair; a value outside 1-5 leaves both empty.
        // There is only a confirm button, and it leads back to the input dialog.
        String titleStr = "";
        String messageStr = "";
        if (MessageType == 1) {
            titleStr = getString(R.string.password_showError_title1);
            messageStr = getString(R.string.password_showError_message1);
        } else if (MessageType == 2) {
            titleStr = getString(R.string.password_showError_title2);
            messageStr = getString(R.string.password_showError_message2);
        } else if (MessageType == 3) {
            titleStr = getString(R.string.password_showError_title3);
            messageStr = getString(R.string.password_showError_message3);
        } else if (MessageType == 4) {
            titleStr = getString(R.string.password_showError_title4);
            messageStr = getString(R.string.password_showError_message4);
        } else if (MessageType == 5) {
            titleStr = getString(R.string.password_showError_title5);
            messageStr = getString(R.string.password_showError_message5);
        }

        AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setTitle(titleStr).setMessage(messageStr).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reopens input with the rejected values and the original type and model, which
                // keeps the edit-validate loop going until the input passes or the user cancels
                // there.
                enterNameActionForLastName(name, password, type, model);
            }
        }).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    // 列表长按事件
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Rows shown with the empty-name placeholder also offer a rename; named rows offer
            // only password change and removal.
            final YWTPasswordItemModel model = (YWTPasswordItemModel) listViewAdapter.getItem(i);
            if (model.isNameEmpty()) {
                String titleStr = String.format(getString(R.string.password_longClick_title), getString(R.string.password_emptyName));
                final String[] strings = new String[]{getString(R.string.password_longClick_modifyName), getString(R.string.password_longClick_modifyPassword), getString(R.string.password_longClick_remove), getString(R.string.app_cancel)};
                AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setTitle(titleStr).setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 3 is cancel in this four-item list. The other choices are matched
                        // by their label text, not by index.
                        if (which != 3) {
                            String actionStr = strings[which];
                            if (actionStr.equals(getString(R.string.password_longClick_modifyName))) {
                                // 修改名称
                                enterNameActionForLastName(model.getName(), model.getPassword(), 2, model);
                            } else if (actionStr.equals(getString(R.string.password_longClick_modifyPassword))) {
                                // 修改密码
                                enterNameActionForLastName(model.getName(), model.getPassword(), 3, model);
                            } else if (actionStr.equals(getString(R.string.password_longClick_remove))) {
                                // 移除
                                removeAction(model);
                            }
                        }
                    }
                }).create();
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.show();
            } else {
                String titleStr = String.format(getString(R.string.password_longClick_title), model.getName());
                final String[] strings = new String[]{getString(R.string.password_longClick_modifyPassword), getString(R.string.password_longClick_remove), getString(R.string.app_cancel)};
                AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setTitle(titleStr).setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 2 is cancel in this three-item list.
                        if (which != 2) {
                            String actionStr = strings[which];
                            if (actionStr.equals(getString(R.string.password_longClick_modifyPassword))) {
                                // 修改密码
                                enterNameActionForLastName(model.getName(), model.getPassword(), 3, model);
                            } else if (actionStr.equals(getString(R.string.password_longClick_remove))) {
                                // 移除
                                removeAction(model);
                            }
                        }
                    }
                }).create();
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.show();
            }
            // Returns false, so the long click is reported as not consumed.
            return false;
        }
    };

    // 移除动作
    private void removeAction(final YWTPasswordItemModel model) {
        // Asks for confirmation first; the name shown falls back to the empty-name placeholder.
        String tipsStr = String.format(getString(R.string.password_remove_message), model.isNameEmpty() ? getString(R.string.password_emptyName) : model.getName());
        AlertDialog myDialog = new AlertDialog.Builder(YWTPasswordActivity.this).setTitle(R.string.app_tips).setMessage(tipsStr).setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before sending, because message_receive_remove removes this model when the
                // lock reports success.
                removeModel = model;
                message_remove_data();
            }
        }).setPositiveButton(R.string.app_cancel, new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    // 接收到返回主页广播时关闭页面
    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes this screen; onDestroy then releases the receivers, the home watcher and the
            // service binding.
            finish();
        }
    };

    // 监听数据接收
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and only forwards: the whole extras Bundle goes into a
            // message for PasswordHandlerThread, so parsing never runs on the UI thread.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Replies tagged for other screens are dropped here.
                String errorFlag = bundle.getString("arg1");
                if (errorFlag != null && errorFlag.equals("password")) {
                    Message message = Message.obtain();
                    message.what = MESSAGE_RECEIVE_DATA;
                    // The extras are read again from the intent, so the message gets its own
                    // Bundle.
                    message.setData(intent.getExtras());
                    messageHandler.sendMessage(message);
                }
            }
        }
    };

    // 监听home键
    HYHomeWatcher.OnHomePressedListener homePressedListener =  new HYHomeWatcher.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            // 执行app进入后台
            Intent backgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            // A home press and a long press do the same three things: announce that the app is
            // going to the background, tell other screens to return home, and finish this one.
            localBroadcastManager.sendBroadcast(backgroundIntent);

            // 发送返回主页通知
            Intent showIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(showIntent);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            // 执行app进入后台
            Intent backgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(backgroundIntent);

            // 发送返回主页通知
            Intent showIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(showIntent);

            finish();
        }
    };

    // 退出操作
    private void onExit() {
        // Waits 500 ms on HYMainHandler, then finishes this activity and ends the process with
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
