/*
 * Shows and edits the list of ID card users stored on a lock that is reached through the bound
 * HYBluetoothManager service. onCreate binds the service and registers local broadcast receivers.
 * The first window focus with a binder available sends a count query. Each reply arrives as a
 * broadcast tagged "idcard", which mDataReceiver forwards to a background HandlerThread, where
 * messageCallback dispatches it by command type to a message_receive_* method. Requests are sent
 * by message_* methods after the user confirms a dialog, and each stores its target in a pending
 * field (addModel, removeModel, changeModel, or limitedModel with tempButton) that the matching
 * reply handler reads. Adapter changes are posted to the main thread through uiHandler.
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
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.interfacepacket.TouchItemClickInterface;
import com.pelvivel.ywtsmartlock.model.YWTIDCardItemModel;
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
 * Extends HYBaseActivity, which supplies setEditTextInhibitInputSpace, the call applied to the
 * name field in the enter-name dialog.
 */
public class YWTIDCardActivity extends HYBaseActivity {
    /**
     * The only message.what value used. mDataReceiver tags each forwarded broadcast with it, and
     * messageCallback ignores any other value.
     */
    private static final int MESSAGE_RECEIVE_DATA = 1;

    /**
     * Holds the rows on screen. Reply handlers change it only inside Runnables posted to
     * uiHandler, and the dialogs and listeners read rows from it by list position on the main
     * thread.
     */
    public IDCardListViewAdapter listViewAdapter;
    private HYUserInformation userInformation;
    private HYHomeWatcher homeWatcher;
    private Handler messageHandler;
    private Handler uiHandler;
    /**
     * True from onCreate until the first count query is actually sent. It keeps the initial query
     * to a single run even though focus is gained many times.
     */
    private boolean isOneLoading;

    /**
     * Adding a card takes two replies to COMMAND_ADD_IDCARD_USER. This flag is false while waiting
     * for the first reply. It is set true once the first reply has status 0x00 and 0x09 in
     * data[1], so message_receive_add reads the next reply with the second set of codes. Every
     * reply handled in the second phase sets it back to false.
     */
    private boolean entryStatus;
    /**
     * Pending targets of the last add, remove, rename and permission request. Each kind holds one
     * model, so a reply is matched to whatever was stored last. The first add reply keeps addModel
     * because the second reply must give it an id.
     */
    private YWTIDCardItemModel addModel;
    private YWTIDCardItemModel removeModel;
    private YWTIDCardItemModel changeModel;
    private YWTIDCardItemModel limitedModel;
    /**
     * The switch whose change is waiting on a COMMAND_IDCARD_LIMITED_OPENING reply, plus the state
     * it was moved to. Each failure path calls setChecked(!tempChecked) on it to put the switch
     * back, and each handled reply sets it to null.
     */
    private SwitchCompat tempButton;
    private boolean tempChecked;
    /**
     * dataNum is the user count from the count reply. dataCount is how many records have been
     * requested so far, which is also the start index of the next batch. dataCurrentCount is the
     * size of the batch in flight; it tells message_receive_idcard how many 10-byte records to
     * parse.
     */
    private byte dataNum = 0;
    private byte dataCount = 0;
    private byte dataCurrentCount = 0;

    private LocalBroadcastManager localBroadcastManager;
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    /**
     * Tracks the bound HYBluetoothManager service. bluetoothBinder stays null until
     * onServiceConnected runs, and becomes null again after the service disconnects.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) service;
            // hasWindowFocus keeps the focus callback from being replayed while the activity is
            // hidden. If it is false, the later real focus gain sends the query instead.
            if (isOneLoading && hasWindowFocus()) {
                onWindowFocusChanged(true);
            }
        }
    };

    /**
     * The Handler runs posted Runnables directly, so they never reach this callback; uiHandler is
     * therefore used only for post(). Returning false leaves any plain message to the Handler's
     * own handleMessage.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    /**
     * Runs on the IDCardHandlerThread looper one message at a time, so replies are handled in the
     * order mDataReceiver queued them. The bundle is the broadcast's extras: outData is compared
     * with DATA_COMMAND_TIMEOUT, data holds the reply bytes, type holds the command, and arg1
     * holds the screen tag.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_RECEIVE_DATA) {
                Bundle bundle = msg.getData();
                byte outData = bundle.getByte("outData");
                byte[] data = bundle.getByteArray("data");
                byte selectType = bundle.getByte("type");
                // The third argument of every sendDataBinder call here is "idcard", and a reply is
                // acted on only when arg1 carries that same tag.
                String selectName = bundle.getString("arg1");
                if (selectName != null && selectName.equals("idcard")) {
                    // Any type other than the six listed here falls through and is ignored.
                    if (selectType == CommandType.COMMAND_QUERY_SUM) {
                        message_receive_query_sum(outData, data);
                    } else if (selectType == CommandType.COMMAND_QUERY_IDCARD_USER) {
                        message_receive_idcard(outData, data);
                    } else if (selectType == CommandType.COMMAND_ADD_IDCARD_USER) {
                        message_receive_add(outData, data);
                    } else if (selectType == CommandType.COMMAND_REMOVE_IDCARD_USER) {
                        message_receive_remove(outData, data);
                    } else if (selectType == CommandType.COMMAND_IDCARD_LIMITED_OPENING) {
                        // This reply may flip a switch back, so it is handled on the main thread.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                message_receive_limited_opening(outData, data);
                            }
                        });
                    } else if (selectType == CommandType.COMMAND_CHANGE_IDCARD_NAME) {
                        message_receive_change_name(outData, data);
                    }
                }
            }
            return false;
        }
    };

    /**
     * A long press opens the row's actions. Without a certified connection,
     * checkCertificationAndConnected shows its alert and nothing else happens. Rows with an empty
     * name get a menu offering rename, remove or cancel. Named rows go straight to the remove
     * confirmation, so renaming is offered only for unnamed rows.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if (!checkCertificationAndConnected()) {
                return false;
            }

            final YWTIDCardItemModel model = (YWTIDCardItemModel) listViewAdapter.getItem(position);
            if (model.isNameEmpty()) {
                String title = String.format(getString(R.string.idcard_longClick_title), getString(R.string.idcard_emptyName));
                final String[] items = {
                        getString(R.string.idcard_longClick_modifyName),
                        getString(R.string.idcard_longClick_remove),
                        getString(R.string.app_cancel)
                };
                AlertDialog mAlertDialog = new AlertDialog.Builder(YWTIDCardActivity.this)
                        .setTitle(title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 2 is the cancel entry. The other two entries are told
                                // apart by comparing the chosen text with the same string
                                // resources, so only the cancel check depends on position.
                                if (which != 2) {
                                    String operationstr = items[which];
                                    if (operationstr.equals(getString(R.string.idcard_longClick_modifyName))) {
                                        // Action type 2 is the rename path of
                                        // enterNameActionForLastName. The row is passed along so
                                        // the rename keeps its id and flag.
                                        enterNameActionForLastName(model.getName(), 2, model);
                                    } else if (operationstr.equals(getString(R.string.idcard_longClick_remove))) {
                                        removeAction(model);
                                    }
                                }
                            }
                        })
                        .create();
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
            } else {
                removeAction(model);
            }
            return false;
        }
    };

    /**
     * Handles a user flip of a row's permission switch. It asks for confirmation, then sends
     * COMMAND_IDCARD_LIMITED_OPENING with the row's id and the new state. The switch is kept in
     * tempButton so that a cancel or the reply can move it back.
     */
    private TouchItemClickInterface mTouchItemClickCallback = new TouchItemClickInterface() {
        @Override
        public void changeStateClick(CompoundButton buttonView, final boolean isChecked) {
            // getView stores the row position as the switch's tag and resets it each time a
            // recycled row view is bound, so the tag always names the row currently shown.
            final int position = (Integer) buttonView.getTag();
            YWTIDCardItemModel model = (YWTIDCardItemModel) listViewAdapter.getItem(position);
            // This comparison stops loops. Every path that reverts a switch with setChecked fires
            // this callback again, but by then the switch matches the model, so nothing is sent.
            // After a successful reply the model takes the new state, so switch and model agree
            // again.
            if (model.isLimitedOpening() != isChecked) {
                // Without a certified connection nothing is sent and the switch goes back.
                if (!checkCertificationAndConnected()) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                // These are stored in fields rather than only captured, because
                // message_receive_limited_opening, which runs later from the reply, also needs
                // them.
                tempButton = (SwitchCompat) buttonView;
                tempChecked = isChecked;
                String stateStr = getString(isChecked ? R.string.app_open : R.string.app_close);
                String nameStr = model.isNameEmpty() ? getString(R.string.idcard_emptyName) : model.getName();
                String message = String.format(getString(R.string.idcard_itemClick_message), stateStr, nameStr);
                AlertDialog mAlertDialog = new AlertDialog.Builder(YWTIDCardActivity.this)
                        .setMessage(message)
                        .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The model is fetched again by position when the user confirms
                                // and stored in limitedModel. message_limited_opening reads its id
                                // from there, and the success reply updates it.
                                limitedModel = (YWTIDCardItemModel) listViewAdapter.getItem(position);
                                String modestr = getString(isChecked ? R.string.app_open : R.string.app_close);
                                message_limited_opening(isChecked, modestr, limitedModel.getName());
                            }
                        })
                        .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only restores the switch; no request goes out.
                                tempButton.setChecked(!isChecked);
                                tempButton = null;
                            }
                        })
                        .create();
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
            }
        }
    };

    /**
     * The order matters. The handlers and adapter are created before the receivers are registered,
     * because mDataReceiver uses messageHandler and the reply handlers post to uiHandler and touch
     * the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard);

        // Replies are parsed off the main thread on this dedicated looper, which onDestroy quits.
        HandlerThread messageReceiveThread = new HandlerThread("IDCardHandlerThread");
        messageReceiveThread.start();
        messageHandler = new Handler(messageReceiveThread.getLooper(), messageCallback);
        // Main-looper handler used to post adapter updates and the permission reply, which changes
        // a switch.
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        ListView listView = findViewById(R.id.listView);
        userInformation = HYUserInformation.getInstance(this);
        listViewAdapter = new IDCardListViewAdapter(this, mTouchItemClickCallback);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        // RECEIVE_DATA carries replies from the Bluetooth service, and
        // ALL_DISMISS_TO_HOME_NOTIFICATION closes this screen. Both go through
        // LocalBroadcastManager, so only broadcasts sent within this process arrive.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter entryIntentFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(mDataReceiver, entryIntentFilter);
        IntentFilter mainIntentFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, mainIntentFilter);

        homeWatcher = new HYHomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();

        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
        // connection.onServiceConnected, so the list is not queried here.
        Intent bindIntent = new Intent(this, HYBluetoothManager.class);
        bindService(bindIntent, connection, BIND_AUTO_CREATE);

        isOneLoading = true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the handler thread, the home watcher, both receivers and the service binding set
        // up in onCreate.
        super.onDestroy();
        // quitSafely lets messages already due on the reply thread finish, drops later ones and
        // ends the HandlerThread. Replies queued after this are not processed.
        messageHandler.getLooper().quitSafely();
        homeWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);
        unbindService(connection);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            userInformation.setMainActivityLoading(false);
            // isOneLoading makes the count query run only on the first focus gain, not each time a
            // dialog closes and focus returns. bindService in onCreate delivers the binder
            // asynchronously, so the first request is sent from here, or from onServiceConnected
            // when focus comes first.
            if (isOneLoading && bluetoothBinder != null) {
                isOneLoading = false;
                // The loading dialog stays up through the count reply and every batch of records.
                // The reply handlers close it when the list is complete or a step fails.
                HYBlueToothPacket.showLoadingDialog(YWTIDCardActivity.this,getString(R.string.app_wiating),false);
                byte[] data = new byte[]{25};
                boolean success = bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_SUM,data,"idcard");
                // sendDataBinder returns false when the request could not be sent. The dialog is
                // then closed and an alert shown. isOneLoading is already false, so this screen
                // does not retry on its own.
                if(!success){
                    HYBlueToothPacket.showAlertDialog(this,getString(R.string.app_bluetooth_disconnect));
                    HYBlueToothPacket.closeLoadingDialog();
                }
            }
        }
    }

    public void backAction(View view) {
        finish();
    }

    /**
     * 接收消息
     */

    private void message_receive_query_sum(byte outData, byte[] data) {
        // Handles the count reply. A non-zero count starts the paged record queries; zero shows
        // the no-data alert. A timeout shows a long toast and leaves the list empty. A non-timeout
        // reply with null data changes nothing.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_query_sum_timeout), Toast.LENGTH_LONG);
        } else {
            if (data != null) {
                String logstr = "查询ID卡用户数回复:" + HYBlueToothPacket.bytesToString(data);
                HYBlueToothPacket.println(logstr);
                // data[0] is the status byte. With 0x00 the count is read from data[1]; any other
                // value shows the failure alert.
                byte errordata = data[0];
                if (errordata == (byte) 0x00) {
                    dataNum = data[1];
                    if (dataNum != 0) {
                        message_query_idcard();
                    } else {
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showAlertDialog(this,getString(R.string.idcard_receive_query_sum_nodata));
                    }
                } else {
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showAlertDialog(this,getString(R.string.idcard_receive_query_sum_failed));
                }
            }
        }
    }

    /**
     * Parses one batch of user records and asks for the next batch until dataCount reaches
     * dataNum. After the status byte, each record is 10 bytes: an 8-byte GB18030 name, the id
     * byte, and a flag byte whose top bit is the limited-opening state. Only dataCurrentCount
     * records are read, which is the batch size message_query_idcard asked for.
     */
    private void message_receive_idcard(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_idcard_timeout), Toast.LENGTH_LONG);
        } else {
            if (data != null) {
                String logstr = "获取ID卡用户数回复:" + HYBlueToothPacket.bytesToString(data);
                HYBlueToothPacket.println(logstr);
                byte errordata = data[0];
                if (errordata == 0x00) {
                    // Drops the status byte, so record i starts at offset i * 10 of realData.
                    byte[] realData = HYBlueToothPacket.subByteWithRange(data, 1, data.length - 1);
                    final ArrayList<YWTIDCardItemModel> muArr = new ArrayList<>();
                    for (int i = 0; i < dataCurrentCount; i++) {
                        byte[] userData = HYBlueToothPacket.subByteWithRange(realData, i * 10, 10);
                        byte[] nameData = HYBlueToothPacket.subByteWithRange(userData, 0, 8);

                        // everything after the first zero byte of the name is cleared
                        boolean isBefore = false;
                        for (int k = 0; k < nameData.length; k++) {
                            byte d = nameData[k];
                            if (d == (byte) 0) {
                                isBefore = true;
                            } else {
                                if (isBefore) {
                                    nameData[k] = (byte) 0;
                                }
                            }
                        }

                        byte idData = userData[8];
                        // Only bit 7 is kept: 0x80 or 0x81 gives limited opening true, and 0x7F
                        // gives false.
                        byte operatData = (byte) (userData[9] & 0x80);

                        YWTIDCardItemModel model = new YWTIDCardItemModel();
                        String userName = null;
                        try {
                            userName = new String(nameData, "GB18030");
                            // The zero characters left by padding and by the clearing above are
                            // removed from the decoded text. On the unsupported-encoding path,
                            // userName stays null.
                            String zeroStr = new String(new byte[]{(byte) 0}, "GB18030");
                            userName = userName.replaceAll(zeroStr, "");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        model.setId(idData);
                        model.setName(userName);
                        model.setLimitedOpening(operatData == (byte) 0x80);
                        muArr.add(model);
                    }

                    // The whole batch is appended on the main thread in one post, so rows appear
                    // batch by batch in the order they were received.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.addModelFromArrayList(muArr);
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });

                    // Paging example with dataNum 23: batches of 10, 10 and 3 are requested. After
                    // the third reply dataCount equals 23, and the loading dialog is closed.
                    if (dataCount < dataNum) {
                        message_query_idcard();
                    } else {
                        HYBlueToothPacket.closeLoadingDialog();
                    }
                } else {
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.idcard_receive_idcard_failed));
                }
            }
        }
    }

    /**
     * Handles both phases of an add. In the first phase, status 0x00 with 0x09 in data[1] changes
     * the loading text and sets entryStatus, keeping addModel. Status 0x00 with any other data[1]
     * changes nothing, and every other status ends the add with a toast chosen by its code. In the
     * second phase, 0x06 carries the new id in data[1] and the row is appended; every other code
     * ends the add with its own toast.
     */
    private void message_receive_add(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            addModel = null;
            // A timeout in either phase drops addModel, and the toast differs by phase;
            // entryStatus is not changed on this path.
            if (!entryStatus) {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_timeout));
            } else {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this,getString(R.string.idcard_receive_add_enter_timeout));
            }
        } else {
            if (data != null) {
                String logstr = "添加ID卡用户回复:" + HYBlueToothPacket.bytesToString(data);
                HYBlueToothPacket.println(logstr);
                byte errordata = data[0];
                if(!entryStatus){
                    if(errordata == (byte)0x00){
                        if (data[1] == (byte)0x09){
                            HYBlueToothPacket.showLoadingDialog(this,getString(R.string.idcard_receive_add_enterstate));
                            entryStatus = true;
                        }
                    }else if((byte)0x02 == errordata){
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this,getString(R.string.idcard_receive_add_dataError));
                    }else if((byte)0x03 == errordata){
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this,getString(R.string.idcard_receive_add_nameExisted));
                    }else if((byte)0x04 == errordata){
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this,getString(R.string.idcard_receive_add_memoryFull));
                    }else if((byte)0x0b == errordata){
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_lockBusy));
                    }else if((byte)0x0d == errordata){
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_nonAdmin));
                    }else if((byte)0x0f == errordata){
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this,getString(R.string.idcard_receive_add_lowBattery));
                    }else {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this,getString(R.string.idcard_receive_add_failed));
                    }
                }else {
                    if ((byte) 0x06 == errordata) {
                        byte iddata = data[1];
                        // The model is copied to a local variable before the field is cleared,
                        // because the posted Runnable runs later on the main thread.
                        addModel.setId(iddata);
                        final YWTIDCardItemModel model = addModel;
                        addModel = null;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listViewAdapter.addModel(model);
                                listViewAdapter.notifyDataSetChanged();
                            }
                        });
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_success));
                        entryStatus = false;
                    } else if ((byte) 0x0a == errordata) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_touchExisted));
                        entryStatus = false;
                    } else if ((byte) 0x08 == errordata) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_addtimeout));
                        entryStatus = false;
                    } else if ((byte) 0x03 == errordata) {
                        addModel = null;
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_nameExisted));
                        HYBlueToothPacket.closeLoadingDialog();
                        entryStatus = false;
                    } else if ((byte) 0x04 == errordata) {
                        addModel = null;
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_memoryFull));
                        HYBlueToothPacket.closeLoadingDialog();
                        entryStatus = false;
                    } else if ((byte) 0x0e == errordata) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_exitEnter));
                        entryStatus = false;
                    } else if ((byte) 0x0f == errordata) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_lowBattery));
                        entryStatus = false;
                    } else {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_add_enter_failed));
                        entryStatus = false;
                    }
                }

            }
        }
    }

    /**
     * Handles the remove reply for removeModel. Status 0x00 removes that model from the adapter on
     * the main thread, then shows the toast and closes the loading dialog there. Otherwise the
     * error code is read from data[1], not data[0], and it picks the toast. removeModel is cleared
     * on timeout and on every handled reply.
     */
    private void message_receive_remove(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            removeModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_remove_timeout));
        } else {
            if (data != null) {
                String logstr = "删除ID卡用户回复:" + HYBlueToothPacket.bytesToString(data);
                HYBlueToothPacket.println(logstr);
                byte errordata = data[0];
                if (errordata == (byte) 0x00) {
                    final YWTIDCardItemModel model = removeModel;
                    removeModel = null;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The model came from getItem, so it is an entry of the list, and
                            // ArrayList.remove finds it through equals.
                            listViewAdapter.removeModel(model);
                            listViewAdapter.notifyDataSetChanged();
                            HYBlueToothPacket.showToast(YWTIDCardActivity.this, getString(R.string.idcard_receive_remove_success));
                            HYBlueToothPacket.closeLoadingDialog();
                        }
                    });
                } else {
                    byte errorCode = data[1];
                    if ((byte) 0x0d == errorCode) {
                        removeModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_remove_nonAdmin));
                    } else if ((byte) 0x0f == errorCode) {
                        removeModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_remove_lowBattery));
                    } else {
                        removeModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_remove_failed));
                    }
                }
            }
        }
    }

    /**
     * Handles the rename reply for changeModel, which is a new object carrying the row's id, the
     * new name and the old flag. On status 0x00 the adapter is updated on the main thread. On
     * failure, data[1] picks the toast, and changeModel is cleared in every case.
     */
    private void message_receive_change_name(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            changeModel = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_change_name_timeout));
        } else {
            if (data != null) {
                String logstr = "修改ID卡用户名称回复:" + HYBlueToothPacket.bytesToString(data);
                HYBlueToothPacket.println(logstr);
                byte errordata = data[0];
                if (errordata == 0x00) {
                    final YWTIDCardItemModel model = changeModel;
                    changeModel = null;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // addModel works as an update here. If the list reports it contains
                            // the new object under the model's equals, the first row with the same
                            // id takes its name and flag; otherwise the object is appended as a
                            // new row.
                            listViewAdapter.addModel(model);
                            listViewAdapter.notifyDataSetChanged();
                            HYBlueToothPacket.showToast(YWTIDCardActivity.this, getString(R.string.idcard_receive_change_name_success));
                            HYBlueToothPacket.closeLoadingDialog();
                        }
                    });
                } else {
                    byte errorCode = data[1];
                    if ((byte) 0x0d == errorCode) {
                        changeModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_change_name_nonAdmin));
                    } else if ((byte) 0x0f == errorCode) {
                        changeModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_change_name_lowBattery));
                    } else {
                        changeModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_change_name_failed));
                    }
                }
            }
        }
    }

    /**
     * On success, tempChecked is stored in limitedModel, which keeps the model in step with the
     * switch. On timeout and on every error code, the switch goes back to !tempChecked. That
     * setChecked passes through changeStateClick, which sends nothing because the model still
     * holds the old state.
     */
    private void message_receive_limited_opening(byte outData, byte[] data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            tempButton.setChecked(!tempChecked);
            tempButton = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_limited_opening_timeout));
        } else {
            if (data != null) {
                String logstr = "设置指纹用户开锁权限回复:" + HYBlueToothPacket.bytesToString(data);
                HYBlueToothPacket.println(logstr);
                byte errordata = data[0];
                if (errordata == (byte) 0x00) {
                    limitedModel.setLimitedOpening(tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_limited_opening_success), Toast.LENGTH_LONG);
                } else {
                    byte errorCode = data[1];
                    if ((byte) 0x0d == errorCode) {
                        tempButton.setChecked(!tempChecked);
                        tempButton = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_limited_opening_nonAdmin));
                    } else if ((byte) 0x0f == errorCode) {
                        tempButton.setChecked(!tempChecked);
                        tempButton = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_limited_opening_lowBattery));
                    } else {
                        tempButton.setChecked(!tempChecked);
                        tempButton = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.idcard_receive_limited_opening_failed), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * 发送消息
     */

    private void message_query_idcard() {
        // Requests the next batch of at most 10 records. The payload is the start index dataCount
        // and then dataCount plus the batch size; for example, with dataNum 23 and dataCount 20,
        // the batch is min(3, 10) = 3 and the payload is {20, 23}. dataCount is advanced before
        // the reply arrives, so message_receive_idcard compares it with dataNum to decide whether
        // another batch is needed.
        dataCurrentCount = (byte) Math.min(dataNum - dataCount, 10);
        byte[] sendData = new byte[2];
        sendData[0] = dataCount;
        sendData[1] = (byte) (dataCount + dataCurrentCount);
        dataCount = (byte) (dataCount + dataCurrentCount);
        // On a send failure the paging stops, and the list keeps the batches already shown.
        if (!bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_IDCARD_USER,sendData,"idcard")) {
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
            HYBlueToothPacket.closeLoadingDialog();
        }
    }

    /**
     * Sends the add request with the pending name encoded in GB18030 and passed to appendNode with
     * size 8; the name dialog already refused names longer than 8 bytes. Only a toast is shown
     * here, and the loading dialog is first shown by message_receive_add.
     */
    private void message_add_data() {
        HYBlueToothPacket.showToast(this,getString(R.string.idcard_add_data_start));
        byte[] sendData = new byte[0];
        byte[] userName = new byte[0];
        try {
            userName = addModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendData = HYBlueToothPacket.appendNode(sendData, userName,8);
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_ADD_IDCARD_USER,sendData,"idcard");
    }

    /**
     * The payload is the single id byte of removeModel. The loading dialog stays up until
     * message_receive_remove closes it.
     */
    private void message_remove_data() {
        HYBlueToothPacket.showLoadingDialog(this,getString(R.string.idcard_remove_data_start));
        byte[] iddata = new byte[1];
        iddata[0] = (byte) removeModel.getId();
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_REMOVE_IDCARD_USER,iddata,"idcard");
    }

    /**
     * The payload is the id byte of changeModel, followed by its GB18030 name passed through
     * appendNode with size 8.
     */
    private void message_change_data() {
        HYBlueToothPacket.showToast(this,getString(R.string.admin_change_name_start));
        byte[] infoData = new byte[1];
        infoData[0] = (byte) changeModel.getId();
        byte[] userName = new byte[0];
        try {
            userName = changeModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] sendData = HYBlueToothPacket.appendNode(infoData, userName,8);
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_CHANGE_IDCARD_NAME,sendData,"idcard");
    }

    /**
     * The payload is two bytes: limitedModel's id, then 0x01 when on is true or 0x00 otherwise.
     */
    private void message_limited_opening(boolean on, String modestr, String namestr) {
        HYBlueToothPacket.showLoadingDialog(this,String.format(getString(R.string.idcard_limited_opening_start),modestr,namestr));
        byte[] sendData = new byte[0];
        sendData = HYBlueToothPacket.appendByte(sendData, (byte) limitedModel.getId());
        sendData = HYBlueToothPacket.appendByte(sendData, on ? (byte) 0x01 : (byte) 0x00);
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_IDCARD_LIMITED_OPENING,sendData,"idcard");
    }

    /**
     * Entry point for adding. Action type 1 opens the name dialog with an empty field.
     */
    public void addAction(View view) {
        if (!checkCertificationAndConnected()) {
            return;
        }
        enterNameActionForLastName(null, 1,null);
    }

    /**
     * Name entry dialog for adding (actionType 1) or renaming (actionType 2, where model is the
     * row being renamed). On confirm, the name goes through checks in this order: blank after
     * removing spaces (type 3), more than 8 GB18030 bytes (type 2), a rename to the current name
     * (type 4), and a name already in the list (type 1). Each failure opens an error dialog whose
     * confirm brings this dialog back with the rejected text. A name that passes reaches
     * showInfoActionWithType.
     */
    private void enterNameActionForLastName(String lastName, final int actionType, final YWTIDCardItemModel model) {
        LayoutInflater inflater = LayoutInflater.from(this);
        String title = null;
        String hint = null;
        View dialogView = inflater.inflate(R.layout.touch_enter_name, null);
        final AppCompatEditText enterName = dialogView.findViewById(R.id.enterName_text);
        setEditTextInhibitInputSpace(enterName);
        if (lastName != null) {
            enterName.setText(lastName);
        }
        if (actionType == 1) {
            title = getString(R.string.idcard_enterName_title1);
            hint = getString(R.string.idcard_enterName_enitText_hint1);
            enterName.setHint(hint);
        } else if (actionType == 2) {
            title = getString(R.string.idcard_enterName_title2);
            hint = getString(R.string.idcard_enterName_enitText_hint2);
            enterName.setHint(hint);
        }
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(title).setView(dialogView)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 点击确定按钮后进行的操作
                        String name = enterName.getEditableText().toString();
                        // Only the space character is stripped. A name of three spaces counts as
                        // blank, while other whitespace counts as content.
                        if (name.replace(" ", "").length() == 0) {
                            showErrorActionWithTypeWithMessageType(name, 3, actionType,model);
                        } else {
                            byte[] namedata = new byte[0];
                            try {
                                namedata = name.getBytes("GB18030");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The limit is on encoded bytes, not characters. "ABCDEFGH" is 8 bytes
                            // and passes, while common Chinese characters take 2 bytes each in
                            // GB18030, so five of them (10 bytes) are refused.
                            if (namedata.length > 8) {
                                showErrorActionWithTypeWithMessageType(name, 2, actionType,model);
                            } else {
                                if(actionType == 2){
                                    if(name.equals(model.getName())){
                                        showErrorActionWithTypeWithMessageType(name, 4, actionType,model);
                                        return;
                                    }
                                }
                                YWTIDCardItemModel newModel = new YWTIDCardItemModel();
                                newModel.setName(name);
                                // containsName compares names with equals across every row, so
                                // duplicate names are refused for both add and rename.
                                if (listViewAdapter.containsName(newModel)) {
                                    showErrorActionWithTypeWithMessageType(name, 1, actionType,model);
                                } else {
                                    showInfoActionWithType(name, actionType,model);
                                }
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * Last confirmation before sending. For add (type 1), a fresh model with limited opening set
     * to true becomes addModel. For rename (type 2), a fresh model copies the row's id and flag
     * and becomes changeModel. The adapter is not touched here; only the reply handlers change it.
     */
    private void showInfoActionWithType(final String name, final int type, final YWTIDCardItemModel model) {
        String message = null;
        if (type == 1) {
            message = String.format(getString(R.string.idcard_showInfo_message1), name);
        }
        if (type == 2) {
            message = String.format(getString(R.string.idcard_showInfo_message2), name);
        }
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(message)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        YWTIDCardItemModel modelnew = new YWTIDCardItemModel();
                        modelnew.setName(name);
                        if (type == 1) {
                            modelnew.setLimitedOpening(true);
                            addModel = modelnew;
                            message_add_data();
                        }else if(type == 2){
                            modelnew.setId(model.getId());
                            modelnew.setLimitedOpening(model.isLimitedOpening());
                            changeModel = modelnew;
                            message_change_data();
                        }
                    }
                })
                .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * Picks a title and message for the failed check: 1 for a name already listed, 2 for too many
     * bytes, 3 for blank (with different text for add and rename), and 4 for an unchanged rename.
     * Its single button reopens the name dialog with the same name, action type and model, so the
     * user stays in the add or rename flow.
     */
    private void showErrorActionWithTypeWithMessageType(final String name, int type, final int actionType,final YWTIDCardItemModel model) {
        String title = "";
        String message = "";
        if (type == 1) {
            title = getString(R.string.idcard_showError_title1);
            message = getString(R.string.idcard_showError_message1);
        } else if (type == 2) {
            title = getString(R.string.idcard_showError_title2);
            message = getString(R.string.idcard_showError_message2);
        } else if (type == 3) {
            if (actionType == 1) {
                title = getString(R.string.idcard_showError_title3);
                message = getString(R.string.idcard_showError_message3);
            } else if (actionType == 2) {
                title = getString(R.string.idcard_showError_title4);
                message = getString(R.string.idcard_showError_message4);
            }
        }else if(type == 4){
            title = getString(R.string.idcard_showError_title5);
            message = getString(R.string.idcard_showError_message5);
        }
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        enterNameActionForLastName(name, actionType,model);
                    }
                }).create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * Confirmation before removing. removeModel is set only when the user confirms, and then
     * message_remove_data sends the row's id.
     */
    private void removeAction(final YWTIDCardItemModel model) {
        String namestr = model.isNameEmpty() ? getString(R.string.idcard_emptyName) : model.getName();
        String title = String.format(getString(R.string.idcard_remove_message), namestr);
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_tips).setMessage(title)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 点击确定按钮后进行的操作
                        removeModel = model;
                        message_remove_data();
                    }
                })
                .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * Both the device and the GATT handle must be non-null for the lock to count as connected. A
     * connected but uncertified user gets a different alert. Each false result has already shown
     * an alert, so callers need not tell the user again.
     */
    private boolean checkCertificationAndConnected() {
        if (bluetoothBinder.getBluetoothDevice() != null && bluetoothBinder.getBluetoothGatt() != null) {
            if (!userInformation.isCertification()) {
                HYBlueToothPacket.showAlertDialog(this,getString(R.string.app_noCertification));
                return false;
            }
            return true;
        } else {
            HYBlueToothPacket.showAlertDialog(this,getString(R.string.app_noConnectBluetooth));
            return false;
        }
    }

    /******************************** Broadcast Receive **********************************/

    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        // Any screen can close this one by broadcasting ALL_DISMISS_TO_HOME_NOTIFICATION.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Runs on the main thread for each RECEIVE_DATA broadcast and forwards only those tagged with
     * arg1 "idcard". The whole extras bundle is copied into a Message for the reply thread.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null){
                String selectName = intent.getExtras().getString("arg1");
                if(selectName!=null && selectName.equals("idcard")){
                    Message message = Message.obtain();
                    message.what = MESSAGE_RECEIVE_DATA;
                    message.setData(intent.getExtras());
                    messageHandler.sendMessage(message);
                }
            }
        }
    };

    /******************************** InnerClass **********************************/

    private class IDCardListViewAdapter extends BaseAdapter {
        /**
         * Adapter over an in-memory list of models. Each row shows the name, or the empty-name
         * text, and a switch bound to the limited-opening flag. The switch reports user changes
         * through mCallback.
         */
        private Context mContext;
        private ArrayList<YWTIDCardItemModel> mArrayList = new ArrayList<>();
        private TouchItemClickInterface mCallback;

        private IDCardListViewAdapter(Context context, TouchItemClickInterface callback) {
            this.mContext = context;
            this.mCallback = callback;
        }

        /**
         * Appends the batch as given; duplicates are not filtered.
         */
        public void addModelFromArrayList(ArrayList<YWTIDCardItemModel> arrayList){
            mArrayList.addAll(arrayList);
        }

        boolean containsModel(YWTIDCardItemModel model) {
            return mArrayList.contains(model);
        }

        boolean containsName(YWTIDCardItemModel model) {
            boolean isHave = false;
            for(YWTIDCardItemModel md:mArrayList){
                if (model.getName().equals(md.getName())){
                    isHave = true;
                }
            }
            return isHave;
        }

        void addModel(YWTIDCardItemModel model) {
            if (mArrayList.contains(model)) {
                for(YWTIDCardItemModel md:mArrayList){
                    if (model.getId() == md.getId()) {
                        md.setName(model.getName());
                        md.setLimitedOpening(model.isLimitedOpening());
                        break;
                    }
                }
            } else {
                mArrayList.add(model);
            }
        }

        void removeModel(YWTIDCardItemModel model) {
            mArrayList.remove(model);
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so rows have no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.touch_list_item, null);
            }
            final YWTIDCardItemModel model = mArrayList.get(position);
            SwitchCompat stateButton = convertView.findViewById(R.id.stateButton);
            TextView nameText = convertView.findViewById(R.id.nameText);
            String name = model.getName();
            nameText.setText(model.isNameEmpty() ? getString(R.string.idcard_emptyName) : name);
            // The listener is removed before setChecked, so binding a recycled row to its model
            // does not fire changeStateClick with a stale tag. It is reattached afterwards, and
            // the tag is set to this row's position.
            stateButton.setOnCheckedChangeListener(null);
            stateButton.setTag(0);
            stateButton.setChecked(model.isLimitedOpening());
            stateButton.setOnCheckedChangeListener(checkedChangeListener);
            stateButton.setTag(position);
            return convertView;
        }

        /**
         * Shared by every row's switch. Exceptions from changeStateClick are logged and swallowed,
         * so a failure there does not end the list's event handling.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.stateButton: {
                        try {
                            mCallback.changeStateClick(buttonView, isChecked);
                        } catch (Exception e) {
                            HYBlueToothPacket.println(e.toString());
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }

    /********************* Physical Button *******************************/

    private void onExit() {
        // Closes the screen after a 500 ms delay on the shared HYMainHandler, then ends the whole
        // process with System.exit.
        Handler delayHandler = HYMainHandler.getInstance();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }

    /**
     * A home press and a long press do the same thing: they announce ENTERBACKGROUND and
     * DISMISS_TO_HOME_NOTIFICATION through local broadcasts, then close this screen.
     */
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            Intent goHomeBroadCast = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(goHomeBroadCast);

            Intent dissmissBroadCast = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dissmissBroadCast);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent goHomeBroadCast = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(goHomeBroadCast);

            Intent dissmissBroadCast = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dissmissBroadCast);

            finish();
        }
    };

}
