/*
 * Downloads a lock's unlock history over a bound Bluetooth service and shows it as a list. When
 * the window first has focus and the service binder is present, the activity asks the lock for its
 * record count. It then requests the records in batches of up to ten, one batch after each reply.
 * Replies arrive as local broadcasts and are passed to a background handler thread for parsing.
 * Parsed records are posted to the main thread, where the adapter appends them, until the running
 * index reaches the total. Home-key presses and a dismiss broadcast close the screen.
 */
package com.pelvivel.ywtsmartlock.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.model.YWTRecordItemModel;
import com.pelvivel.ywtsmartlock.model.YWTRecordItemModel.UnlockType;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager.CommandType;
import com.pelvivel.ywtsmartlock.until.HYHomeWatcher;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class YWTUnlockrecordActivity extends HYBaseActivity {

    // Counts are read unsigned: a lock may hold more than 127 records.
    private int dataNum = 0;
    /**
     * Index of the next record to request. It is advanced when each batch request is built, so
     * while a reply is parsed it already points past that batch.
     */
    private int dataCount = 0;
    /**
     * Size of the batch last requested, at most 10. The reply parser reads exactly this many
     * 13-byte records.
     */
    private byte dataCurrentCount = 0;

    //消息类型
    private static final int MESSAGE_RECEIVE_DATA   = 0x01;

    /**
     * Null until the service connects and again after it disconnects. The count query waits for it
     * to be set.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs messageCallback on the thread started in onCreate, so reply parsing stays off the main
     * thread.
     */
    private Handler messageHandler;
    /**
     * Main-thread handler, used to post list updates to the adapter.
     */
    private Handler uiHandler;

    private UnlockrecordListViewAdapter listViewAdapter;
    private HYHomeWatcher homeWatcher;

    private HYUserInformation userInformation;

    /**
     * True from onCreate until the count query has been sent, so the download starts at most once.
     */
    private boolean isOneLoading;

    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName comp, IBinder in)
        {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder)in;
            // When focus came first, the first load starts now that the binder is here.
            if (isOneLoading && hasWindowFocus())
            {
                onWindowFocusChanged(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlockrecord);

        HandlerThread thread = new HandlerThread("RecordHandlerThread");
        thread.start();

        // The thread must be started before its looper is taken. onDestroy quits this looper.
        messageHandler = new Handler(thread.getLooper(), messageCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);

        ListView listView = findViewById(R.id.listView);
        listViewAdapter = new UnlockrecordListViewAdapter(this);
        listView.setAdapter(listViewAdapter);

        userInformation = HYUserInformation.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //设置监听Home键
        homeWatcher = new HYHomeWatcher(this);
        //设置监听
        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();
        //绑定服务
        Intent serviceIntent = new Intent(this, HYBluetoothManager.class);
        // Binding completes asynchronously: the binder arrives in onServiceConnected, which may
        // come before or after the first focus gain.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        //注册广播
        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        // Service replies arrive on this action. It is registered before the count query can be
        // sent in onWindowFocusChanged.
        localBroadcastManager.registerReceiver(mDataReceiver, dataFilter);
        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(mDismissReceiver, dismissFilter);

        // Set last, so whichever of focus gain or service connection completes the pair sends the
        // count query.
        isOneLoading=true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // quitSafely lets messages already due finish and then stops the parsing thread. Replies
        // queued after that are not handled.
        messageHandler.getLooper().quitSafely();
        //停止监听Home键
        homeWatcher.stopWatch();
        // Both receivers and the service binding mirror their setup in onCreate.
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        localBroadcastManager.unregisterReceiver(mDismissReceiver);
        //解绑服务
        unbindService(connection);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            userInformation.setMainActivityLoading(false);

            // The count query is sent only on the first focus gain with the binder there. Later
            // focus changes do not restart the download or add duplicate rows.
            if (isOneLoading && bluetoothBinder != null)
            {
                isOneLoading = false;
                // The dialog stays up until a reply handler closes it on completion, timeout or
                // failure, or until the send below fails.
                HYBlueToothPacket.showLoadingDialog(this, getString(R.string.app_wiating),false);
                //查询开锁日志数
                byte[] data = new byte[] { 9 };
                // A false return means the packet was not sent, so the dialog is closed here
                // instead of by a reply.
                if (!bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_SUM, data, "record")) {
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
                    HYBlueToothPacket.closeLoadingDialog();
                }
            }
        }
    }

    public void backAction(View view)
    {
        finish();
    }

    //消息回调处理
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what)
            {
                case MESSAGE_RECEIVE_DATA: {

                    Bundle bundle = msg.getData();
                    // These keys come from the broadcast extras that mDataReceiver forwards
                    // unchanged. outData is compared against the service's timeout marker.
                    byte outData = bundle.getByte("outData");
                    byte[] data = bundle.getByteArray("data");
                    byte type = bundle.getByte("type");
                    String arg1 = bundle.getString("arg1");

                    // "record" is the tag passed to sendDataBinder by this screen. Replies
                    // carrying other tags are ignored.
                    if (arg1 != null && arg1.equals("record")) {
                        if (type == CommandType.COMMAND_QUERY_SUM) {
                            message_receive_query_sum(outData, data);
                        } else if (type == CommandType.COMMAND_QUERY_RECORD) {
                            message_receive_record(outData, data);
                        }
                    }
                }
                break;
            }

            return false;
        }
    };

    //界面回调处理
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    /**
     * Handles the count reply. Byte 0 is a status where 0 means success, and byte 1 is the total.
     * A timeout closes the dialog with a toast, and a nonzero status or a zero total closes it
     * with an alert. Otherwise the first batch request is sent and the dialog stays open.
     */
    private void message_receive_query_sum(byte outData, byte[] data)
    {
        //超时
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT)
        {
            //隐藏对话框
            HYBlueToothPacket.closeLoadingDialog();

            String message = getString(R.string.unlockrecord_receive_query_sum_timeout);
            HYBlueToothPacket.showToast(this, message, Toast.LENGTH_LONG);
        }
        else
        {
            if (data != null)
            {
                HYBlueToothPacket.println("\u67e5\u8be2\u5f00\u9501\u65e5\u5fd7\u6570\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));

                if (data[0] == 0)
                {
                    // Masking makes a byte 0xC8 read as 200 rather than -56.
                    dataNum = data[1] & 0xFF;
                    if (dataNum != 0)
                    {
                        //查询开锁日志
                        message_query_record();
                    }
                    else
                    {
                        //隐藏对话框
                        HYBlueToothPacket.closeLoadingDialog();

                        String failedMessage = getString(R.string.unlockrecord_receive_query_sum_noData);
                        HYBlueToothPacket.showAlertDialog(this, failedMessage);
                    }
                }
                else
                {
                    //隐藏对话框
                    HYBlueToothPacket.closeLoadingDialog();
                    String failedMessage = getString(R.string.unlockrecord_receive_query_sum_failed);
                    HYBlueToothPacket.showAlertDialog(this, failedMessage);
                }
            }
        }
    }

    /**
     * Handles one batch reply: a status byte, then dataCurrentCount records of 13 bytes each.
     * After the rows are posted, another batch is requested while dataCount is below dataNum.
     * Otherwise the dialog is closed.
     */
    private void message_receive_record(byte outData, byte[] data)
    {
        //超时
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT)
        {
            //隐藏对话框
            HYBlueToothPacket.closeLoadingDialog();
            String message = getString(R.string.unlockrecord_receive_record_timeout);
            HYBlueToothPacket.showToast(this, message);
        }
        else
        {
            if (data != null)
            {
                HYBlueToothPacket.println("\u83b7\u53d6\u5f00\u9501\u65e5\u5fd7\u56de\u590d:" + HYBlueToothPacket.bytesToString(data));

                if (data[0] == 0)
                {
                    // Dropping the status byte makes record i start at offset i * 13, so a batch
                    // of 10 needs 130 bytes after the status.
                    byte[] validData = HYBlueToothPacket.subByteWithRange(data, 1, data.length - 1);
                    ArrayList<YWTRecordItemModel> itemModels = new ArrayList<>();
                    for (int i = 0; i < dataCurrentCount; i++)
                    {
                        //每条记录13字节：8字节名字、4字节时间、1字节开锁类型
                        byte[] subData   = HYBlueToothPacket.subByteWithRange(validData, i * 13, 13);
                        byte[] nameBytes  = HYBlueToothPacket.subByteWithRange(subData, 0, 8);

                        // A name made of eight 0xFF bytes is treated as no name and decodes to an
                        // empty string.
                        if (HYBlueToothPacket.dataEqualToData(nameBytes, new byte[]{ (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff }))
                        {
                            nameBytes = new byte[]{ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
                        }

                        //第一个0之后的字节全部清零
                        boolean isStop = false;
                        // Bytes after the first zero are cleared, so nothing following the
                        // terminator is decoded. For example, {0x41, 0x00, 0x42, ...} yields "A".
                        for (int j=0; j<nameBytes.length; j++)
                        {
                            if (isStop)
                            {
                                nameBytes[j] = (byte) 0x00;
                            }
                            else
                            {
                                if (nameBytes[j] == (byte) 0x00)
                                {
                                    isStop = true;
                                }
                            }
                        }

                        byte[] timeBytes  = HYBlueToothPacket.subByteWithRange(subData, 8, 4);
                        // The unlock type is bits 3 to 5 of byte 12. For example, 0x28 shifted
                        // right by 3 and masked gives 5.
                        byte unlockType = (byte) ((subData[12] >> 3) & 0x07);

                        int time = 0;
                        // The time is little-endian: timeBytes {0x01, 0x02, 0x03, 0x04} becomes
                        // 0x04030201.
                        time += (timeBytes[3] & 0xff) << 24;
                        time += (timeBytes[2] & 0xff) << 16;
                        time += (timeBytes[1] & 0xff) << 8;
                        time += (timeBytes[0] & 0xff);

                        YWTRecordItemModel itemModel = new YWTRecordItemModel();
                        String name = "";
                        try {
                            // The name is decoded as GB18030, and NUL characters are then stripped
                            // twice so zero padding never appears in the text. If the charset is
                            // unavailable, the name stays "".
                            name = new String(nameBytes, "GB18030");
                            name = name.replaceAll(new String(new byte[] {(byte) 0x00}, "GB18030"),"");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        name = name.replace("\0","");
                        // dataCount already points past this batch, so subtracting the batch size
                        // gives its first index. With dataCount 20 and a batch of 10, the ids are
                        // 10 to 19.
                        itemModel.setId(dataCount - dataCurrentCount + i);
                        itemModel.setName(name);
                        itemModel.setUnlockType(unlockType);
                        itemModel.setTime(time);
                        itemModels.add(itemModel);
                    }
                    // The ListView reads the adapter's list on the main thread, so the append and
                    // the change notice are posted there and not run on this parsing thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.addModelFromArrayList(itemModels);
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });

                    //判断是否需要继续发送
                    if (dataCount < dataNum)
                    {
                        //查询开锁日志
                        message_query_record();
                    }
                    else
                    {
                        //隐藏对话框
                        HYBlueToothPacket.closeLoadingDialog();
                    }
                }
                else
                {
                    // A nonzero status ends the download with an alert. Rows already added stay in
                    // the list.
                    HYBlueToothPacket.closeLoadingDialog();
                    HYBlueToothPacket.showAlertDialog(this, getString(R.string.unlockrecord_receive_record_failed));
                }
            }
        }
    }

    //查询开锁日志，每次最多10条
    private void message_query_record()
    {
        // Worked example with dataNum 23: the requests are {0,10}, {10,20} and {20,23}, and
        // dataCount becomes 10, 20 and then 23.
        byte count = (byte) Math.min(dataNum - dataCount, 10);
        dataCurrentCount = count;

        // The request carries the start index and the start plus the count, each cast to a single
        // byte.
        byte[] data = new byte[] {(byte) dataCount, (byte) (dataCount + count)};
        // dataCount is advanced before the reply arrives. The record ids and the continue test in
        // message_receive_record both rely on this.
        dataCount += count;
        // On a failed send the alert is shown and no further batch is requested, because only a
        // reply triggers the next one.
        if (!bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_RECORD, data, "record")) {
            HYBlueToothPacket.showAlertDialog(this, getString(R.string.app_bluetooth_disconnect));
            HYBlueToothPacket.closeLoadingDialog();
        }
    }

    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // LocalBroadcastManager delivers on the main thread. The whole extras bundle is handed
            // to the parsing thread so the receiver does no parsing itself.
            if (intent.getExtras() != null) {
                //回复的数据类型
                String arg1 = intent.getExtras().getString("arg1");
                if (arg1 != null) {
                    //开锁记录
                    if (arg1.equals("record")) {
                        Message message = Message.obtain();
                        message.what = MESSAGE_RECEIVE_DATA;
                        message.setData(intent.getExtras());
                        messageHandler.sendMessage(message);
                    }
                }
            }
        }
    };

    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the all-dismiss action closes this screen.
            finish();
        }
    };

    /**
     * Short and long Home presses act the same way: they broadcast the background and dismiss
     * actions, then finish this screen.
     */
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            //发送切换到后台广播
            Intent toBackgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(toBackgroundIntent);

            //发送离开前台消息
            Intent leaveFrontIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(leaveFrontIntent);

            //退出
            finish();
        }

        @Override
        public void onHomeLongPressed() {
            //发送切换到后台广播
            Intent toBackgroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(toBackgroundIntent);

            //发送离开前台消息
            Intent leaveFrontIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(leaveFrontIntent);

            //退出
            finish();
        }
    };

    private void onExit()
    {
        HYMainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {

                //退出
                finish();
                System.exit(0);
            }
        }, 500);
    }

    //开锁记录列表适配器
    private class UnlockrecordListViewAdapter extends BaseAdapter
    {
        /**
         * Holds the record models in arrival order. getItemId returns the position.
         */
        private Context mContext;
        private ArrayList<YWTRecordItemModel> mArrayList;

        private UnlockrecordListViewAdapter(Context context)
        {
            mArrayList = new ArrayList<>();
            mContext = context;
        }

        public void addModelFromArrayList(ArrayList<YWTRecordItemModel> modelArrayList)
        {
            // Appends a whole batch without a duplicate check. addModel instead skips any model
            // already present, judged by the model's equals.
            mArrayList.addAll(modelArrayList);
        }

        public void addModel(YWTRecordItemModel model)
        {
            if (!mArrayList.contains(model)) {
                mArrayList.add(model);
            }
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row view is reused, and a new one is inflated only when none is given.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.record_list_item, null);
            }

            YWTRecordItemModel recordItemModel = (YWTRecordItemModel) getItem(position);

            //名字
            String name = recordItemModel.getName();
            // Names the model reports as empty show a placeholder string.
            name = recordItemModel.isNameEmpty()?getString(R.string.app_emptyName_user):name;
            TextView nameText = view.findViewById(R.id.nameText);
            nameText.setText(name);

            //开锁类型
            String type = recordItemModel.getUnlockType() == UnlockType.kUnlockTypePassword?getString(R.string.app_password_unlock):
                    recordItemModel.getUnlockType() == UnlockType.kUnlockTypeTouch?getString(R.string.app_touch_unlock):
                            recordItemModel.getUnlockType() == UnlockType.kUnlockTypeIDCard?getString(R.string.app_idcard_unlock):
                                    recordItemModel.getUnlockType() == UnlockType.kUnlockTypeTourist?getString(R.string.app_tourist_unlock):
                                            recordItemModel.getUnlockType() == UnlockType.kUnlockTypeBluetooth?getString(R.string.app_bluetooth_unlock):getString(R.string.app_empty_unlock);
            // Any unlock type that matches none of the five known values shows the
            // app_empty_unlock text.
            TextView typeText = view.findViewById(R.id.typeText);
            typeText.setText(type);

            //时间
            int time = recordItemModel.getTime();

            String timeText = "";

            // Zero shows the empty-time placeholder. So does any value with bit 31 set, because it
            // is negative as an int.
            if(time>0) {

                // The time is packed as a year offset from 2000 in bits 26 to 30, month in bits 22
                // to 25, day in 17 to 21, hour in 12 to 16, minute in 6 to 11 and second in 0 to
                // 5. For example, hour 9, minute 5 and second 0 print as 09:05:00.
                int year = 2000 + (byte) (time >> 0x1a & 0x1f);
                int month = (byte) (time >> 0x16 & 0xf);
                int day = (byte) (time >> 0x11 & 0x1f);
                int hour = (byte) (time >> 0x0c & 0x1f);
                int minute = (byte) (time >> 0x06 & 0x3f);
                int second = (byte) (time & 0x3f);

                // Month, day, hour, minute and second below 10 get a leading zero. The year is
                // printed as is, with the date and time on separate lines.
                timeText = year + "-" +
                        (month > 9 ? "" : "0") + month + "-" +
                        (day > 9 ? "" : "0") + day + "\n" +
                        (hour > 9 ? "" : "0") + hour + ":" +
                        (minute > 9 ? "" : "0") + minute + ":" +
                        (second > 9 ? "" : "0") + second;
            }else{
                timeText = getString(R.string.app_emptytime);
            }

            TextView timeTextView = view.findViewById(R.id.timeText);
            timeTextView.setText(timeText);

            return view;
        }
    }

}
