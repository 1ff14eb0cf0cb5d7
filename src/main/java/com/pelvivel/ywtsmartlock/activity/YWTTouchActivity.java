/*
 * Manages the fingerprint users stored on a Bluetooth lock. It lists them, enrols a new one in
 * several steps, renames or removes one, and switches each user's limited-opening permission.
 * Every request goes out through the binder of the bound HYBluetoothManager service, tagged
 * "touch". Replies come back as local broadcasts, are queued to a background handler thread, and
 * are dispatched by command type to one message_receive_* method, which posts list and dialog
 * changes to the main thread. The model of the request in flight is parked in addModel,
 * changeModel, removeModel or limitedModel (with tempButton for the switch) until its reply
 * arrives. The list is loaded once, on the first window focus after the binder connects, in pages
 * of up to ten entries, each page requested from the previous reply.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.interfacepacket.TouchItemClickInterface;
import com.pelvivel.ywtsmartlock.model.YWTTouchItemModel;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager.CommandType;
import com.pelvivel.ywtsmartlock.until.HYHomeWatcher;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

public class YWTTouchActivity extends HYBaseActivity {
    /**
     * The what-code given to messages forwarded from mDataReceiver to messageHandler;
     * messageCallback ignores any other value.
     */
    private static final int MESSAGE_RECEIVE_DATA   = 1;                // 私有判断，接收到数据


    /**
     * Bound to the main looper in onCreate and used only through post and postDelayed, because
     * uiCallback itself handles nothing.
     */
    private Handler                     uiHandler;                      // 第一处理，ui使用
    /**
     * Runs on the TouchHandlerThread started in onCreate, so the reply parsing in the
     * message_receive_* methods happens off the main thread, except for the limited-opening reply,
     * which is posted back; its looper is quit in onDestroy.
     */
    private Handler                     messageHandler;                 // 消息处理，通讯使用
    private HYUserInformation                    mUserInformation;
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;            // 蓝牙工具绑定

    private HYHomeWatcher homeWatcher;

    /**
     * Eighteen drawables, touch0 to touch17, indexed by the value checkCount returns: index 0 is
     * the start image that showTouchDialog sets, and 17 is the one reached at the last enrolment
     * step.
     */
    private int[]       images;

    public TouchListViewAdapter listViewAdapter;       // 列表适配器
    /**
     * Set just before message_add_data; message_receive_add gives it the id from the success reply
     * and sets it back to null on success, failure or timeout.
     */
    private YWTTouchItemModel addModel;           // 添加做转缓存
    /**
     * Built in showInfoActionWithType from the edited name plus the old id and permission;
     * message_receive_change_name applies it to the list on success and clears it on any reply.
     */
    private YWTTouchItemModel changeModel;        // 改名缓存
    /**
     * The item picked in removeAction; message_remove_data reads its id, and the reply handler
     * clears it, handing it to the adapter's removeModel on success.
     */
    private YWTTouchItemModel removeModel;        // 移除做转缓存
    /**
     * The item whose permission is being changed; a success reply writes tempChecked into it. The
     * reply handler does not clear it.
     */
    private YWTTouchItemModel limitedModel;       // 限制操作缓存
    /**
     * The switch the user flipped and the state it was flipped to, kept so that a cancel, a
     * failure or a timeout can set it back to !tempChecked; tempButton is nulled once the request
     * ends.
     */
    private SwitchCompat tempButton;
    private boolean tempChecked;

    /**
     * Paging state for the list load. dataNum is the total from the query-sum reply, dataCount is
     * the number of entries requested so far (the start of the next page), and dataCurrentCount is
     * the size of the latest page. message_receive_touch uses dataCurrentCount as its record
     * count, so a reply is read against the page that was sent last.
     */
    private byte        dataNum = 0;
    private byte        dataCount = 0;
    private byte        dataCurrentCount = 0;



    /**
     * True from onCreate until the first load is sent, so later focus gains do not reload the
     * list.
     */
    private boolean                 isOneLoading;           // 是否是一次加载
    /**
     * Enrolment progress dialog, built lazily by showTouchDialog and nulled by closeTouchDialog so
     * the next enrolment rebuilds it; addTouchCount counts the progress steps shown since the
     * dialog opened.
     */
    private AlertDialog             addTouchAlertDialog;
    private View                    addTouchAlertDialogView;
    private AppCompatImageView addTouchImageView;
    private int                     addTouchCount;


    /**
     * Service监听
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bluetoothBinder is null until the service connects and again after it disconnects.
            // Every send goes through it. When focus came first, the first load starts here.
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) service;
            if (isOneLoading && hasWindowFocus()) {
                onWindowFocusChanged(true);
            }
        }

        // With the binder gone, onWindowFocusChanged will not start a load until a new connection
        // arrives.
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }
    };

    /**
     * UI回调
     */
    private Handler.Callback    uiCallback = new Handler.Callback() {
        // Returning false leaves messages to the handler's default handling; runnables posted to
        // uiHandler bypass this callback and simply run.
        @Override
        public boolean handleMessage(Message message) {

            return false;
        }
    };

    /**
     * 消息回调
     */
    private Handler.Callback    messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The bundle is the broadcast's extras copied by mDataReceiver: outData marks a
            // timeout, data is the reply payload, type is the command byte and arg1 the requester
            // tag.
            if (message.what == MESSAGE_RECEIVE_DATA) {
                Bundle data = message.getData();
                byte        outData = data.getByte("outData");          // 是否超时
                byte []     byteData = data.getByteArray("data");       // 数据
                byte        head = data.getByte("type");                // 数据头
                String      arg1 = data.getString("arg1");

                // A reply whose type matches none of the commands below is dropped without any
                // effect.
                if (arg1 != null && arg1.equals("touch")) {
                    if (head == CommandType.COMMAND_QUERY_SUM) {
                        message_receive_query_sum(outData, byteData);
                    }
                    else if (head == CommandType.COMMAND_QUERY_TOUCH) {
                        message_receive_touch(outData, byteData);
                    }
                    else if (head == CommandType.COMMAND_ADD_TOUCH) {
                        message_receive_add(outData, byteData);
                    }
                    else if (head == CommandType.COMMAND_REMOVE_TOUCH) {
                        message_receive_remove(outData, byteData);
                    }
                    else if (head == CommandType.COMMAND_TOUCH_LIMITED_OPENING) {
                        // This reply may flip a switch back, so it is handled on the main thread.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                message_receive_limited_opening(outData, byteData);
                            }
                        });
                    }
                    else if (head == CommandType.COMMAND_CHANGE_TOUCH_NAME) {
                        message_receive_change_name(outData, byteData);
                    }
                }
            }
            return false;
        }
    };


    /**
     * 状态的点击回调
     */
    private TouchItemClickInterface mTouchItemClickCallback = new TouchItemClickInterface() {
        @Override
        public void changeStateClick(CompoundButton button, final boolean checked) {
            // getView stores the row position as the switch's tag, so it maps back to the adapter
            // item.
            final int position = (int) button.getTag();
            final YWTTouchItemModel itemModel = (YWTTouchItemModel) listViewAdapter.getItem(position);
            boolean originState = itemModel.isLimitedOpening();

            // A dialog opens only when the new state differs from the model. Setting the switch
            // back after a cancel, failure or timeout fires this listener again with the model's
            // own state, which stops here without a second dialog.
            if (originState != checked) {
                tempButton = (SwitchCompat) button;
                tempChecked = checked;

                String openCloseString = getString(checked ? R.string.app_open : R.string.app_close);
                String nameString = itemModel.isNameEmpty() ? getString(R.string.touch_emptyName):itemModel.getName();
                String title = String.format(getString(R.string.touch_itemClick_message),openCloseString, nameString);

                // The confirm label is on the negative button and cancel on the positive one, so
                // the handlers follow the labels, not the button roles.
                AlertDialog dialog = new AlertDialog.Builder(YWTTouchActivity.this)
                        .setMessage(title)
                        .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item is read again by position when confirmed;
                                // message_limited_opening takes its id from limitedModel, and the
                                // success reply later writes tempChecked into it.
                                limitedModel = (YWTTouchItemModel)listViewAdapter.getItem(position);
                                String openCloseString = getString(checked ? R.string.app_open : R.string.app_close);
                                message_limited_opening(checked, openCloseString, limitedModel.getName());
                            }
                        })
                        .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restores the switch; the change re-enters changeStateClick with
                                // the model's state, which the comparison above turns into a
                                // no-op.
                                tempButton.setChecked(!checked);
                                tempButton = null;
                            }
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    };

    /**
     * 关闭广播
     */
    private BroadcastReceiver                   mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for the all-dismiss action; any such broadcast closes this
            // activity.
            finish();
        }
    };

    /**
     * 数据广播
     */
    private BroadcastReceiver                   mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle  bundle = intent.getExtras();
            if (bundle != null) {
                String  arg = bundle.getString("arg1");

                // LocalBroadcastManager delivers on the main thread. Only replies tagged "touch"
                // are passed on, as a message carrying the whole extras bundle, so the parsing
                // runs on the handler thread.
                if (arg != null && arg.equals("touch")) {

                    Message message = Message.obtain();
                    message.what = MESSAGE_RECEIVE_DATA;
                    message.setData(intent.getExtras());
                    messageHandler.sendMessage(message);
                }
            }
        }
    };


    private LocalBroadcastManager localBroadcastManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch);

        // A dedicated thread for reply parsing; it lives until onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("TouchHandlerThread");
        handlerThread.start();

        messageHandler = new Handler(handlerThread.getLooper(), messageCallback);
        // Lets the parsing code on the handler thread hand view and adapter changes back to the
        // main thread.
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        // The order matters: checkCount returns an index into this array, so position i must hold
        // touch i.
        images = new int[]{R.drawable.touch0,R.drawable.touch1,R.drawable.touch2,R.drawable.touch3,R.drawable.touch4,
                R.drawable.touch5,R.drawable.touch6,R.drawable.touch7,R.drawable.touch8,
                R.drawable.touch9,R.drawable.touch10,R.drawable.touch11,R.drawable.touch12,R.drawable.touch13,R.drawable.touch14,R.drawable.touch15,R.drawable.touch16,R.drawable.touch17};

        ListView listView = findViewById(R.id.listView);
        mUserInformation = HYUserInformation.getInstance(YWTTouchActivity.this);
        // The adapter reports switch changes to mTouchItemClickCallback; long presses go to
        // onItemLongClickListener, which leads to rename or remove.
        listViewAdapter = new TouchListViewAdapter(YWTTouchActivity.this, mTouchItemClickCallback);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemLongClickListener(onItemLongClickListener);


        // 本地广播管理
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // 数据接收
        IntentFilter filter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        // Reply broadcasts arrive on this action and are filtered further by mDataReceiver.
        localBroadcastManager.registerReceiver(mDataReceiver, filter);

        // 返回主页面消息
        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, dismissFilter);

        // 获取 Home 键点击的广播通知
        homeWatcher = new HYHomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);
        // A Home press while this screen is open sends the background and dismiss broadcasts and
        // finishes it, through homePressedListener.
        homeWatcher.startWatch();

        Intent service = new Intent(YWTTouchActivity.this, HYBluetoothManager.class);
        // Binding is asynchronous: the binder arrives later in onServiceConnected, which starts
        // the first load itself if focus came first.
        bindService(service, connection, Context.BIND_AUTO_CREATE);

        // Set after bindService; the connection callback runs later on the main thread, so it
        // still sees this value.
        isOneLoading = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish before the reply thread stops.
        messageHandler.getLooper().quitSafely();

        // Undoes everything started in onCreate: the handler thread, the home watcher, both
        // receivers and the service binding.
        homeWatcher.stopWatch();

        // 取消广播
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);

        // 解绑service
        unbindService(connection);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // This runs on every focus gain, before the first-load check.
            mUserInformation.setMainActivityLoading(false);
            // isOneLoading limits loading to the first focus after onCreate, once the binder is
            // there. Later focus gains only reset the main-activity loading flag.
            if (isOneLoading && bluetoothBinder != null) {
                isOneLoading = false;

                // The loading dialog stays up through the whole paged load, and whichever reply
                // ends the load closes it.
                HYBlueToothPacket.showLoadingDialog(this, getString(R.string.app_wiating), false);

                // Query-sum request; its reply goes to message_receive_query_sum, which starts the
                // paging.
                byte[] dataPro = {5};
                boolean isSuccess = bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_SUM, dataPro, "touch");
                // On a false return the code reports a disconnect and closes the dialog itself,
                // since the paging will not start.
                if (!isSuccess) {
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
                    HYBlueToothPacket.closeLoadingDialog();
                }
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only finishes the activity.
     */
    public void backAction(View v) {
        finish();
    }


    /**
     * 接收到查询指纹用户数目
     * @param outData 是否超时
     * @param data 数据
     */
    private void message_receive_query_sum(byte outData, byte []data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 超时
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_query_sum_timeout), Toast.LENGTH_LONG);
        }
        else if (data != null) {
            HYBlueToothPacket.println("\u67e5\u8be2\u6307\u7eb9\u7528\u6237\u6570\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));
            // Reply layout: data[0] is the status, 0x00 meaning success, and data[1] is the number
            // of stored users. For example, 00 17 gives dataNum 23 and starts paging, while 00 00
            // shows the no-data alert and closes the loading dialog.
            if (data[0] == 0x00) {
                // 成功
                dataNum = data[1];
                if (dataNum != 0) {
                    // 继续
                    message_query_touch();
                }
                else {
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.touch_receive_query_sum_noData));
                }
            }
            else {
                // 失败
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showAlertDialog(this, getString(R.string.touch_receive_query_sum_failed));
            }
        }
    }

    /**
     * 接收到查询指纹用户回复
     * @param outData 是否超时
     * @param data 数据
     */
    private void message_receive_touch(byte outData, byte []data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 超时
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_touch_timeout), Toast.LENGTH_LONG);
        }
        else if (data != null){
            HYBlueToothPacket.println("\u67e5\u8be2\u6307\u7eb9\u7528\u6237\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));
            // A nonzero status byte ends the load with the failure alert, and no further page is
            // requested.
            if (data[0] == 0x00) {
                // 成功

                // 这里注意下，把标识位剪切掉
                data = HYBlueToothPacket.subByteWithRange(data, 1, data.length-1);

                // 开始解析
                final ArrayList<YWTTouchItemModel> arrayList = new ArrayList<>();
                // After the status byte is dropped, the payload is read as dataCurrentCount
                // records of 10 bytes each: 8 name bytes, the user id, then a flag byte. Record i
                // starts at offset i*10. The loop count comes from the last request, not from the
                // payload length.
                for (int index = 0; index < dataCurrentCount; index ++) {

                    // 截取
                    byte[] tempBytes = HYBlueToothPacket.subByteWithRange(data, index*10, 10);

                    byte[] nameBytes = HYBlueToothPacket.subByteWithRange(tempBytes, 0, 8);
                    // An all-0xFF name marks a user without a name; it is replaced by zeros so it
                    // decodes to an empty string once the NULs are stripped below.
                    byte[] unnamedBytes = {(byte)0XFF, (byte)0XFF, (byte)0XFF, (byte)0XFF, (byte)0XFF, (byte)0XFF, (byte)0XFF, (byte)0XFF};

                    boolean isEmpty = HYBlueToothPacket.dataEqualToData(nameBytes, unnamedBytes);
                    if (isEmpty) {
                        nameBytes = new byte[]{(byte)0X00, (byte)0X00, (byte)0X00, (byte)0X00, (byte)0X00, (byte)0X00, (byte)0X00, (byte)0X00};
                    }

                    // Zeroes every byte after the first 0x00, so leftovers past a shorter name are
                    // dropped. For example, 41 42 00 43 FF FF FF FF becomes 41 42 00 00 00 00 00
                    // 00, and only the first two bytes remain in the name.
                    boolean end = false;
                    for (int cnt = 0; cnt < nameBytes.length; cnt++) {
                        if (end) {
                            nameBytes[cnt] = (byte)0X00;
                        }
                        else {
                            if (nameBytes[cnt] == (byte)0X00) {
                                end = true;
                            }
                        }
                    }

                    byte touchID = tempBytes[8];
                    byte lockByte = tempBytes[9];

                    // Bit 7 of the flag byte is the limited-opening state: 0x81 & 0x80 gives 0x80,
                    // so true; 0x7F gives 0, so false. Other bits are ignored.
                    int lock = lockByte & 0X80;

                    String nameString = null;
                    // GB18030 is the same charset the add and rename requests encode with.
                    // replaceAll then strips every NUL left from the zero padding. On
                    // UnsupportedEncodingException the name stays null.
                    try {
                        nameString = new String(nameBytes, "GB18030");
                        String s =  new String(new byte[]{(byte)0X00}, "GB18030");
                        nameString = nameString.replaceAll(s, "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    YWTTouchItemModel itemModel = new YWTTouchItemModel();
                    itemModel.setId(touchID);
                    itemModel.setName(nameString);
                    itemModel.setLimitedOpening(lock == 0X80);
                    arrayList.add(itemModel);
                }

                // The items are built on the handler thread but added to the adapter on the main
                // thread, together with the refresh.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listViewAdapter.addModelFromArrayList(arrayList);
                        listViewAdapter.notifyDataSetChanged();
                    }
                });

                // Requests the next page while entries remain. For example, with dataNum 23 the
                // requests are {0,10}, {10,20} and {20,23}; after that dataCount equals dataNum
                // and the loading dialog closes.
                if (dataCount < dataNum) {
                    message_query_touch();
                }
                else {
                    HYBlueToothPacket.closeLoadingDialog();
                }
            }
            else {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showAlertDialog(this, getString(R.string.touch_receive_touch_failed));
            }
        }
    }

    /**
     * 添加指纹回复
     * @param outData 是否超时
     * @param data 数据
     */
    private void message_receive_add(byte outData, byte []data) {
        // A timeout drops the pending add; if the lock was already enrolling, the progress dialog
        // is closed as well and a different toast is shown.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            addModel = null;
            // 超时
            if (!entryStatus) {
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_timeout));
            }
            else {
                closeTouchDialog();
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_timeout));
            }
        }
        else if (data != null) {
            HYBlueToothPacket.println("\u6dfb\u52a0\u6307\u7eb9\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));
            // entryStatus splits the exchange in two: before it is set, a reply answers the add
            // request itself; afterwards each reply reports one enrolment event from the lock.
            byte mainHead = data[0];
            // In the enrolment branch, 0x06 ends with success and carries the new id in data[1];
            // 0x05 advances the progress image; 0x07 and 0x0A only show a toast and stay in
            // enrolment. Every other code ends enrolment, clearing addModel and entryStatus and
            // closing both dialogs.
            if (!entryStatus) {
                // 第一步添加
                if (mainHead == 0x00) {
                    byte subHead = data[1];
                    // Success with sub-head 0x09 starts enrolment: the progress dialog opens on
                    // the main thread, and entryStatus sends later replies to the second branch. A
                    // success with any other sub-head changes nothing.
                    if (subHead == 0x09) {
                        // 进入指纹录入状态
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                HYBlueToothPacket.closeLoadingDialog();
                                showTouchDialog();
                            }
                        });
                        entryStatus = true;
                    }
                }
                else {
                    // Each failure sub-head has its own toast; every branch drops addModel and
                    // closes the loading dialog, and unknown codes get the generic failure toast.
                    byte subHead = data[1];
                    if (2 == subHead) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_dataError));
                    }
                    else if (3 == subHead) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_nameExisted));
                    }
                    else if (4 == subHead) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_memoryFull));
                    }
                    else if (11 == subHead) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_lockBusy));
                    }
                    else if (13 == subHead) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_nonAdmin));
                    }
                    else if (15 == subHead) {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_lowBattery));
                    }
                    else {
                        addModel = null;
                        HYBlueToothPacket.closeLoadingDialog();
                        HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_failed));
                    }
                }
            }
            else {
                // 第二步录入
                if (0X06 == mainHead) {
                    // 录入成功
                    byte index = data[1];
                    addModel.setId(index);
                    // Copied to a local before addModel is cleared below, because the posted
                    // runnable runs later.
                    final YWTTouchItemModel model = addModel;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.addModel(model);
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });
                    addModel = null;
                    // Shows the last progress step, then closes the progress dialog one second
                    // later.
                    addTouchSuccessDialog();
                    entryStatus = false;
                    HYBlueToothPacket.closeLoadingDialog();
                }
                else if (0X05 == mainHead) {
                    // 继续录入
                    HYBlueToothPacket.closeToast();
                    addTouchOnceDialog();
                }
                else if (0X07 == mainHead) {
                    // 生产特征值失败
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_failFeatures));
                }
                else if (0X0A == mainHead) {
                    // 指纹已存在
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_touchExisted));
                }
                else if (0X08 == mainHead) {
                    // 录入超时
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_addTimeout));
                    entryStatus = false;
                }
                else if (0X03 == mainHead) {
                    // 名称重复
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_nameExisted));
                    entryStatus = false;
                }
                else if (0X04 == mainHead) {
                    // 存储空间满
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_memory));
                    entryStatus = false;
                }
                else if (0X10 == mainHead) {
                    // 无效指纹
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_touchInvalid));
                    entryStatus = false;
                }
                else if (0X0E == mainHead) {
                    // 查询录入状态时，非指纹模式退出
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_exitEnter));
                    entryStatus = false;
                }
                else if (0X0F == mainHead) {
                    // 低电量
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_lowBattery));
                    entryStatus = false;
                }
                else {
                    addModel = null;
                    closeTouchDialog();
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_add_enter_failed));
                    entryStatus = false;
                }
            }
        }
    }

    /**
     * 删除指纹回复
     * @param outData 是否超时
     * @param data 数据
     */
    private void message_receive_remove(byte outData, byte []data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            removeModel = null;
            // 超时
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_remove_timeout));
        }
        else if (data != null) {
            HYBlueToothPacket.println("\u5220\u9664\u6307\u7eb9\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));

            if (data[0] == 0x00) {
                // The entry is removed on the main thread, together with the refresh and the toast.
                final YWTTouchItemModel model = removeModel;
                removeModel = null;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listViewAdapter.removeModel(model);
                        listViewAdapter.notifyDataSetChanged();
                        HYBlueToothPacket.showToast(YWTTouchActivity.this, getString(R.string.touch_receive_remove_success));
                        HYBlueToothPacket.closeLoadingDialog();
                    }
                });
            }
            else {
                // On failure, data[1] gives the reason: 13 and 15 have their own toasts, and any
                // other value gets the generic one. The list is not touched.
                byte subHead = data[1];
                if (13 == subHead) {
                    removeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_remove_nonAdmin));
                }
                else if (15 == subHead) {
                    removeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_remove_lowBattery));
                }
                else {
                    removeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_remove_failed));
                }
            }
        }
    }

    /**
     * 修改指纹名称回复
     * @param outData 是否超时
     * @param data 数据
     */
    private void message_receive_change_name(byte outData, byte []data) {
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            changeModel = null;
            // 超时
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_change_name_timeout));
        }
        else if (data != null){
            HYBlueToothPacket.println("\u4fee\u6539\u6307\u7eb9\u7528\u6237\u540d\u79f0\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));

            // changeModel carries the old id, so the adapter's addModel updates the row with that
            // id when contains reports a match, and appends the model otherwise.
            if (data[0] == 0x00) {
                final YWTTouchItemModel model = changeModel;
                changeModel = null;

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listViewAdapter.addModel(model);
                        listViewAdapter.notifyDataSetChanged();
                        HYBlueToothPacket.showToast(YWTTouchActivity.this, getString(R.string.touch_receive_change_name_success));
                        HYBlueToothPacket.closeLoadingDialog();
                    }
                });
            }
            else {
                // The same reason codes as the remove reply apply; changeModel is cleared in every
                // branch, so the list keeps the old name.
                byte subHead = data[1];
                if (13 == subHead) {
                    changeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_change_name_nonAdmin));
                }
                else if (15 == subHead) {
                    changeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_change_name_lowBattery));
                }
                else {
                    changeModel = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_change_name_failed));
                }
            }
        }
    }

    /**
     * 限制开启状态回复
     * @param outData 是否超时
     * @param data 数据
     */
    private void message_receive_limited_opening(byte outData, byte []data) {
        // Runs on the main thread because messageCallback posts it, and it changes tempButton.
        // Every timeout and failure sets the switch back to !tempChecked, which matches the model
        // again, since the model changes only on success.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT) {
            // 超时
            tempButton.setChecked(!tempChecked);
            tempButton = null;
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_limited_opening_timeout));
        }
        else if (data != null){
            HYBlueToothPacket.println("\u8bbe\u7f6e\u6307\u7eb9\u7528\u6237\u5f00\u9501\u6743\u9650\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));

            if (data[0] == 0x00) {
                // 成功
                limitedModel.setLimitedOpening(tempChecked);
                tempButton = null;
                HYBlueToothPacket.closeLoadingDialog();
                HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_limited_opening_success), Toast.LENGTH_LONG);
            }
            else {
                // Reason codes 13 and 15 get their own toasts, like the other replies; any other
                // code gets the generic failure toast.
                byte subHead = data[1];
                if (13 == subHead) {
                    // 非管理员
                    tempButton.setChecked(!tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_limited_opening_nonAdmin));
                }
                else if (15 == subHead) {
                    // 低电量
                    tempButton.setChecked(!tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_limited_opening_lowBattery));
                }
                else {
                    tempButton.setChecked(!tempChecked);
                    tempButton = null;
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showToast(this, getString(R.string.touch_receive_limited_opening_failed), Toast.LENGTH_LONG);
                }
            }
        }
    }



    /**
     * 发送查询指纹消息
     */
    private void message_query_touch() {
        // Requests the next page of at most ten entries as a {start, end} pair. For example, with
        // dataNum 23 and dataCount 20, dataCurrentCount becomes 3, the request is {20, 23} and
        // dataCount moves to 23.
        dataCurrentCount = (byte) Math.min(dataNum - dataCount, 10);
        byte[] data = {dataCount, (byte)(dataCount+dataCurrentCount)};

        // dataCount advances before the reply arrives, so message_receive_touch can compare it
        // with dataNum to decide whether another page is needed.
        dataCount += dataCurrentCount;

        boolean isSuccess = bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_TOUCH, data, "touch");
        if (!isSuccess) {
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
            HYBlueToothPacket.closeLoadingDialog();
        }
    }

    /**
     * 发送添加指纹消息
     */
    private void message_add_data() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.touch_add_data_start));

        byte[] data = {};


        byte[] nameBytes = {};
        try {
            nameBytes = addModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The payload is only the GB18030-encoded name, passed to appendNode with 8 as the field
        // size, the same 8-byte limit that name entry enforces.
        data = HYBlueToothPacket.appendNode(data, nameBytes, 8);

        bluetoothBinder.sendDataBinder(CommandType.COMMAND_ADD_TOUCH, data, "touch");
    }

    /**
     * 发送删除消息
     */
    private void message_remove_data() {
        // removeModel must be set first; the payload is its id as a single byte.
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.touch_remove_data_start));

        // 按ID删除指纹
        byte []data = new byte[]{(byte) removeModel.getId()};
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_REMOVE_TOUCH, data, "touch");
    }

    /**
     * 发送修改指纹名称消息
     */
    private void message_change_data() {
        HYBlueToothPacket.showLoadingDialog(this, getString(R.string.touch_change_data_start));

        // Payload: the id byte, then the GB18030 name appended by appendNode with field size 8,
        // the encoding used when names are decoded from the lock.
        byte []data = {(byte) changeModel.getId()};
        byte[] nameBytes = {};
        try {
            nameBytes = changeModel.getName().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] addBytes = HYBlueToothPacket.appendNode(data, nameBytes, 8);

        bluetoothBinder.sendDataBinder(CommandType.COMMAND_CHANGE_TOUCH_NAME, addBytes, "touch");
    }

    /**
     * 设置指纹开锁权限
     */
    private void message_limited_opening(boolean isLimited, String openCloseString, String title) {
        HYBlueToothPacket.showLoadingDialog(this,
                String.format(getString(R.string.touch_limited_opening_start), openCloseString, title));

        byte[] dataPro = {};
        // Two-byte payload: limitedModel's id, then 0x01 to turn limited opening on or 0x00 to
        // turn it off. limitedModel must be set before the call.
        dataPro = HYBlueToothPacket.appendByte(dataPro, (byte) limitedModel.getId());
        dataPro = HYBlueToothPacket.appendByte(dataPro, (byte) (isLimited ? 0x01:0x00));

        bluetoothBinder.sendDataBinder(CommandType.COMMAND_TOUCH_LIMITED_OPENING, dataPro, "touch");
    }


    /**
     * Set when the add reply opens enrolment and cleared when enrolment ends; it is read and
     * written only inside message_receive_add, on the message thread.
     */
    private boolean                 entryStatus;            // 是否处于录入状态


    /**
     * 展示指纹提示
     */
    private void showTouchDialog() {
        // The view, image and dialog are reused while they are still held, and rebuilt after
        // closeTouchDialog has nulled them.
        if (addTouchAlertDialogView == null) {
            addTouchAlertDialogView = LayoutInflater.from(this).inflate(R.layout.add_touch_layout, null);
        }
        if (addTouchImageView == null) {
            addTouchImageView = addTouchAlertDialogView.findViewById(R.id.imageView);
        }
        addTouchImageView.setImageResource(R.drawable.touch0);

        if (addTouchAlertDialog == null) {
            addTouchAlertDialog = new AlertDialog.Builder(this)
                    .setView(addTouchAlertDialogView)
                    .create();
        }
        addTouchAlertDialog.setCanceledOnTouchOutside(false);
        // Neither outside taps nor back can close it, so only closeTouchDialog ends it.
        addTouchAlertDialog.setCancelable(false);
        addTouchImageView.setImageResource(R.drawable.touch0);
        // Resets the step count, so the first addOnceTouch call shows a step-1 image.
        addTouchCount = 0;
        if (!addTouchAlertDialog.isShowing()) {
            addTouchAlertDialog.show();
        }
        HYBlueToothPacket.closeLoadingDialog();
    }

    /**
     * head 12 is a regular step and 13 the final one. For example, with getTouchCount 3, steps 1
     * and 2 show images from 1–8 and 9–16. A third regular step raises the count to 3, hits the
     * limit and returns with no change, and the success call sets the count to 3 and shows image
     * 17.
     */
    private void addOnceTouch(byte head) {
        if (addTouchAlertDialog != null) {
            if (!addTouchAlertDialog.isShowing()) {
                addTouchAlertDialog.show();
            }

            addTouchCount++;
            int maxCount = mUserInformation.getTouchCount();
            if (head == 13) {
                // 录入完成
                addTouchCount = maxCount;
            }
            else {
                if (addTouchCount >= maxCount) {
                    return;
                }
            }

            int index = checkCount();
            addTouchImageView.setImageResource(images[index]);
        }
    }
    private void addTouchOnceDialog() {
        // Posted because it is called from the message thread and changes views.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                addOnceTouch((byte) 12);
            }
        });
    }
    private void addTouchSuccessDialog() {
        // 最后一次
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listViewAdapter.notifyDataSetChanged();
                addOnceTouch((byte) 13);
            }
        });
        // Queued on the same handler after the final step, so the finished image stays visible for
        // one second before the dialog closes.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeTouchDialog();
            }
        }, 1000);
    }

    /**
     * 关闭录入状态
     */
    private void closeTouchDialog() {
        // Does nothing when no dialog is showing. After a cancel, all three fields are nulled so
        // the next enrolment inflates a fresh view; if cancel throws, they keep their values.
        if (addTouchAlertDialog != null && addTouchAlertDialog.isShowing()) {
            try {
                addTouchAlertDialog.cancel();
                addTouchAlertDialog = null;
                addTouchAlertDialogView = null;
                addTouchImageView = null;
            }
            catch (Exception ignored) {

            }
        }
    }

    /**
     * 添加指纹点击事件
     * @param view
     */
    public void addAction(View view) {
        // addType 1 means adding a new user; the long-press menu uses 2 to rename an existing
        // model.
        enterNameActionForLastName(null, 1, null);
    }

    /**
     * 输入指纹名称
     */
    private void enterNameActionForLastName(String lastName, final int addType, final YWTTouchItemModel model) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.touch_enter_name, null);
        final AppCompatEditText editText = dialogView.findViewById(R.id.enterName_text);
        setEditTextInhibitInputSpace(editText);

        // lastName refills the field when the dialog reopens after an error, or holds the current
        // name for a rename.
        if (lastName != null) {
            editText.setText(lastName);
        }

        String title = null;
        if (addType == 1) {
            title = getString(R.string.touch_enterName_title1);
            editText.setHint(R.string.touch_enterName_editText_hint1);
        }
        else if (addType == 2) {
            title = getString(R.string.touch_enterName_title2);
            editText.setHint(R.string.touch_enterName_editText_hint2);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checks run in this order, and each failure reopens name entry
                        // through showErrorActionWithTypeWithMessageType with the typed text:
                        // empty after removing spaces (3), longer than 8 bytes in GB18030 (2),
                        // unchanged on rename (4), already in the list (1). Only a name that
                        // passes all four reaches the confirm dialog.
                        String nickname = editText.getEditableText().toString();
                        String te = nickname.replace(" ", "");
                        if (te == null || te.length() == 0) {
                            // 名称为空
                            showErrorActionWithTypeWithMessageType(nickname, 3, addType, model);
                        }
                        else {
                            // 内容不为空
                            byte[] nameBytes = {};
                            try {
                                nameBytes = nickname.getBytes("GB18030");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The limit counts encoded bytes, not characters: eight ASCII letters
                            // fit, while characters that take two bytes each fit only four.
                            if (nameBytes.length > 8) {
                                // 名称超长
                                showErrorActionWithTypeWithMessageType(nickname, 2, addType, model);
                            }
                            else {
                                if (addType == 2 && nickname.equals(model.getName())) {
                                    // 跟原来一样
                                    showErrorActionWithTypeWithMessageType(nickname, 4, addType, model);
                                }
                                else {
                                    YWTTouchItemModel itemModel = new YWTTouchItemModel();
                                    itemModel.setName(nickname);
                                    // containsName compares the exact string with every loaded
                                    // name; an unchanged rename has already been caught by check
                                    // 4.
                                    boolean contain = listViewAdapter.containsName(itemModel);
                                    if (contain) {
                                        // 名称重复
                                        showErrorActionWithTypeWithMessageType(nickname, 1, addType, model);
                                    }
                                    else {
                                        // 确认添加或改名
                                        showInfoActionWithType(nickname, addType, model);
                                    }
                                }
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 创建指纹
     */
    private void showInfoActionWithType(final String name, final int addType, final YWTTouchItemModel model) {
        String title = null;
        if (addType == 1) {
            title = String.format(getString(R.string.touch_showInfo_message1),name);
        }

        if (addType == 2) {
            title = String.format(getString(R.string.touch_showInfo_message2), name);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh model is built for the request. For an add, the id comes later
                        // from the lock and limited opening starts on. For a rename, the id and
                        // permission are copied from the existing item.
                        YWTTouchItemModel itemModel = new YWTTouchItemModel();
                        itemModel.setName(name);

                        if (addType == 1) {
                            itemModel.setLimitedOpening(true);

                            addModel = itemModel;

                            message_add_data();                         // 发送消息到蓝牙
                        }
                        else if (addType == 2) {
                            itemModel.setId(model.getId());
                            itemModel.setLimitedOpening(model.isLimitedOpening());

                            changeModel = itemModel;

                            message_change_data();                      // 发送消息到蓝牙
                        }
                    }
                })
                .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * 名称错误
     */
    // 1-已存在，2-超出字符，3-空，4-两次相同
    private void showErrorActionWithTypeWithMessageType(final String name, int messageType, final int addType, final YWTTouchItemModel model) {

        String title = "";
        String message = "";
        if (messageType == 1) {
            // 名称重复
            title = getString(R.string.touch_showError_title1);
            message = getString(R.string.touch_showError_message1);
        }
        else if (messageType == 2) {
            // 名称超长
            title = getString(R.string.touch_showError_title2);
            message = getString(R.string.touch_showError_message2);
        }
        else if (messageType == 3) {
            // For an empty name the wording depends on whether the user was adding or renaming.
            if (addType == 1) {
                // 名称为空
                title = getString(R.string.touch_showError_title3);
                message = getString(R.string.touch_showError_message3);
            }
            else if (addType == 2) {
                // 名称为空
                title = getString(R.string.touch_showError_title4);
                message = getString(R.string.touch_showError_message4);
            }
        }
        else if (messageType == 4) {
            // 跟原来一样
            title = getString(R.string.touch_showError_title5);
            message = getString(R.string.touch_showError_message5);
        }

        // There is only a confirm button, which reopens name entry with the rejected text so it
        // can be edited.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 再次弹出填写名称
                        enterNameActionForLastName(name, addType, model);
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 移除
     */
    private void removeAction(final YWTTouchItemModel model) {
        // Unnamed users appear in the prompt under the placeholder string.
        String name = model.isNameEmpty() ? getString(R.string.touch_emptyName):model.getName();
        String title = String.format(getString(R.string.touch_remove_message), name);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_tips)
                .setMessage(title)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removeModel must be set before message_remove_data, which reads its id.
                        removeModel = model;
                        message_remove_data();
                    }
                })
                .setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 录入指纹的时候判断返回值
     */
    private int checkCount() {
        // Maps addTouchCount to an image index for enrolment lengths of 3, 5 and 10. Any other
        // getTouchCount, or a step outside the listed cases, yields 0, the start image.
        int countAll = mUserInformation.getTouchCount();        // 最大录入次数

        // Seeded with the current time on each call. nextInt(0xFFFF) yields 0 to 0xFFFE, so the
        // final <= 0xFFFF test in each chain always holds.
        Random random = new Random(System.currentTimeMillis());
        int result = random.nextInt(0xFFFF);

        int resultIndex = 0;
        switch (countAll) {
            case 3:
                // With three steps, step 1 picks one of images 1–8 and step 2 one of 9–16,
                // splitting the range into eighths of about 0x1FFF; step 3 is always 17. For
                // example, a result of 0x4000 is at least 0x3FFE but below 0x5FFD, giving index 3
                // at step 1.
                switch (addTouchCount) {
                    case 1:
                        if (result < 0x1FFF) {
                            resultIndex = 1;
                        }
                        else if (result < 0x3FFE) {
                            resultIndex = 2;
                        }
                        else if (result < 0x5FFD) {
                            resultIndex = 3;
                        }
                        else if (result < 0x7FFC) {
                            resultIndex = 4;
                        }
                        else if (result < 0x9FFB) {
                            resultIndex = 5;
                        }
                        else if (result < 0xBFFA) {
                            resultIndex = 6;
                        }
                        else if (result < 0XDFF9) {
                            resultIndex = 7;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 8;
                        }
                        break;
                    case 2:
                        if (result < 0x1FFF) {
                            resultIndex = 9;
                        }
                        else if (result < 0x3FFE) {
                            resultIndex = 10;
                        }
                        else if (result < 0x5FFD) {
                            resultIndex = 11;
                        }
                        else if (result < 0x7FFC) {
                            resultIndex = 12;
                        }
                        else if (result < 0x9FFB) {
                            resultIndex = 13;
                        }
                        else if (result < 0xBFFA) {
                            resultIndex = 14;
                        }
                        else if (result < 0XDFF9) {
                            resultIndex = 15;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 16;
                        }
                        break;
                    case 3:
                        resultIndex = 17;
                        break;
                }
                break;
            case 5:
                // With five steps, steps 1–4 each choose among four images, in quarters of about
                // 0x3FFF, moving through 1–4, 5–8, 9–12 and 13–16; step 5 gives 17. For example, a
                // result of 0x9000 at step 2 lies between 0x7FFE and 0xBFFD, giving 7.
                switch (addTouchCount) {
                    case 1:
                        if (result < 0x3FFF) {
                            resultIndex = 1;
                        }
                        else if (result < 0x7FFE) {
                            resultIndex = 2;
                        }
                        else if (result < 0xBFFD) {
                            resultIndex = 3;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 4;
                        }
                        break;
                    case 2:
                        if (result < 0x3FFF) {
                            resultIndex = 5;
                        }
                        else if (result < 0x7FFE) {
                            resultIndex = 6;
                        }
                        else if (result < 0xBFFD) {
                            resultIndex = 7;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 8;
                        }
                        break;
                    case 3:
                        if (result < 0x3FFF) {
                            resultIndex = 9;
                        }
                        else if (result < 0x7FFE) {
                            resultIndex = 10;
                        }
                        else if (result < 0xBFFD) {
                            resultIndex = 11;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 12;
                        }
                        break;
                    case 4:
                        if (result < 0x3FFF) {
                            resultIndex = 13;
                        }
                        else if (result < 0x7FFE) {
                            resultIndex = 14;
                        }
                        else if (result < 0xBFFD) {
                            resultIndex = 15;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 16;
                        }
                        break;
                    case 5:
                        resultIndex = 17;
                        break;
                }
                break;
            case 10:
                // With ten steps, most steps choose between two images split at 0x7FFF; steps 4
                // and 8 are fixed at 7 and 14, and step 10 gives 17.
                switch (addTouchCount) {
                    case 1:
                        if (result < 0x7FFF) {
                            resultIndex = 1;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 2;
                        }
                        break;
                    case 2:
                        if (result < 0x7FFF) {
                            resultIndex = 3;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 4;
                        }
                        break;
                    case 3:
                        if (result < 0x7FFF) {
                            resultIndex = 5;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 6;
                        }
                        break;
                    case 4:
                        resultIndex = 7;
                        break;
                    case 5:
                        if (result < 0x7FFF) {
                            resultIndex = 8;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 9;
                        }
                        break;
                    case 6:
                        if (result < 0x7FFF) {
                            resultIndex = 10;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 11;
                        }
                        break;
                    case 7:
                        if (result < 0x7FFF) {
                            resultIndex = 12;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 13;
                        }
                        break;
                    case 8:
                        resultIndex = 14;
                        break;
                    case 9:
                        if (result < 0x7FFF) {
                            resultIndex = 15;
                        }
                        else if (result <= 0XFFFF) {
                            resultIndex = 16;
                        }
                        break;
                    case 10:
                        resultIndex = 17;
                        break;
                }
                break;
        }

        return resultIndex;
    }


    /**
     * 申请退出
     */
    private void onExit() {
        // After half a second on HYMainHandler, it finishes this activity and then ends the whole
        // process with System.exit(0).
        HYMainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }

    /**
     * 列表长按事件
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            final YWTTouchItemModel model = (YWTTouchItemModel)listViewAdapter.getItem(position);
            // Only unnamed users get the menu of rename, remove and cancel; a long press on a
            // named user goes straight to the remove confirmation.
            if (model.isNameEmpty()) {
                // 称号是空的
                String emptyName = getString(R.string.touch_emptyName);
                String title = String.format(getString(R.string.touch_longClick_title), emptyName);
                AlertDialog.Builder builder = new AlertDialog.Builder(YWTTouchActivity.this)
                        .setTitle(title);

                final String modifyName = getString(R.string.touch_longClick_modifyName);
                final String remove = getString(R.string.touch_longClick_remove);
                final String cancel = getString(R.string.app_cancel);

                final String[] strings = {modifyName, remove, cancel};

                AlertDialog alertDialog = builder
                        .setItems(strings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The last entry is cancel and does nothing; the others are
                                // matched by their text.
                                if (which != strings.length - 1) {

                                    String string = strings[which];
                                    if (string.equals(modifyName)) {
                                        // Rename starts from the model's current name, with
                                        // addType 2.
                                        enterNameActionForLastName(model.getName(), 2, model);
                                    }
                                    else if (string.equals(remove)) {
                                        removeAction(model);
                                    }
                                }
                            }
                        })
                        .create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

            }
            else {
                removeAction(model);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };



    /**
     * 退出
     */
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {

        @Override
        public void onHomePressed() {
            // Home and a long Home press act alike: the background broadcast, then the
            // dismiss-to-home broadcast, then finish.
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);

            Intent intent1 = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent1);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);

            Intent intent1 = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent1);

            finish();
        }
    };


    /**
     * Holds the rows in load order. Its list changes only from main-thread runnables and dialog
     * callbacks, and getItem positions are the same positions the switch tags carry.
     */
    public class TouchListViewAdapter extends BaseAdapter {

        private Context                 mContext;
        private ArrayList<YWTTouchItemModel>  mArrayList = new ArrayList<>();
        private TouchItemClickInterface mCallback;

        public TouchListViewAdapter(Context context, TouchItemClickInterface callback) {
            super();

            mContext = context;
            mCallback = callback;
        }

        /**
         * Empties the list without notifying the view; notifyDataSetChanged has to follow for the
         * ListView to update.
         */
        public void clear() {
            if (null != mArrayList)
            {
                mArrayList.clear();
            }
        }

        /**
         * After this, switch changes still reach checkedChangeListener, but the call into the
         * callback fails and is caught there.
         */
        public void clearListener() {
            mCallback = null;
        }

        /**
         * Appends a page as it is, with no duplicate check by id.
         */
        public void addModelFromArrayList(ArrayList<YWTTouchItemModel> arrayList) {
            mArrayList.addAll(arrayList);
        }

        /**
         * 是否已有同名
         * @param model
         * @return
         */
        public boolean containsName(YWTTouchItemModel model) {
            // Scans the whole list without stopping at the first match; the result is the same
            // either way.
            boolean result = false;
            for (YWTTouchItemModel item : mArrayList) {
                if (model.getName().equals(item.getName())) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * 直接添加
         * @param model
         */
        public void addModel(YWTTouchItemModel model) {
            // contains relies on YWTTouchItemModel.equals. When it reports a match, the item with
            // the same id takes the new name and permission; otherwise the model is appended.
            if (mArrayList.contains(model)) {
                for (YWTTouchItemModel item : mArrayList) {
                    if (model.getId() == item.getId()) {
                        item.setName(model.getName());
                        item.setLimitedOpening(model.isLimitedOpening());
                        break;
                    }
                }
            }
            else {
                mArrayList.add(model);
            }
        }


        /**
         * 移除
         * @param model
         */
        public void removeModel(YWTTouchItemModel model) {
            // Goes through YWTTouchItemModel.equals. The remove reply passes the very object taken
            // from this list in the long-press handler, so that object matches itself.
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
            // The position serves as the row id; the lock's user id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a reused view still carries the previous row's switch listener
            // and tag until they are reset below.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.touch_list_item, null);
            }

            YWTTouchItemModel itemModel = (YWTTouchItemModel)getItem(position);

            String string = itemModel.getName();
            String title = itemModel.isNameEmpty() ? getString(R.string.touch_emptyName):string;

            TextView nameText = convertView.findViewById(R.id.nameText);
            nameText.setText(title);

            SwitchCompat stateButton = convertView.findViewById(R.id.stateButton);


            // The listener is detached while the switch is set from the model, so binding a row
            // never fires changeStateClick; only then are the listener and the real position
            // attached.
            stateButton.setOnCheckedChangeListener(null);
            stateButton.setTag(0);
            stateButton.setChecked(itemModel.isLimitedOpening());
            stateButton.setOnCheckedChangeListener(checkedChangeListener);
            stateButton.setTag(position);


            return convertView;
        }


        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the stateButton id is forwarded. Any exception from the callback, including
                // the one after clearListener, is printed with println instead of propagating.
                int id = compoundButton.getId();
                if (id == R.id.stateButton) {
                    try {
                        mCallback.changeStateClick(compoundButton, isChecked);
                    }
                    catch (Exception e) {
                        HYBlueToothPacket.println(e.toString());
                    }
                }
            }
        };

    }
}
