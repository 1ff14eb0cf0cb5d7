/*
 * Runs a bound Android service that scans for Bluetooth LE devices whose names begin with YWT,
 * connects to one over GATT and exchanges framed commands with it. Clients use BluetoothBinder to
 * scan, connect, queue commands and register a callback plus the Activity used for dialogs. Scan
 * results, scan timer ticks and GATT events are funnelled onto one HandlerThread, which chooses a
 * device, sends queued packets in 20-byte chunks and cuts reply frames out of a byte cache, while
 * UI work goes to the main looper. Replies and command timeouts leave as local RECEIVE_DATA
 * broadcasts tagged with command type and arg1.
 */
package com.pelvivel.ywtsmartlock.until;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.interfacepacket.HYBluetoothManagerCallback;
import com.pelvivel.ywtsmartlock.model.HYBluetoothDevice;
import com.pelvivel.ywtsmartlock.model.HYBluetoothReceiveDataModel;
import com.pelvivel.ywtsmartlock.model.HYBluetoothSendDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Screen, background and foreground broadcasts drop or restart the connection unless anti-lost
 * mode is on; in anti-lost mode a lost link instead vibrates and posts a notification. GATT
 * callbacks arrive on a Bluetooth binder thread and hand their follow-up work to messageHandler or
 * uiHandler.
 */
public class HYBluetoothManager extends Service {

    /** 扫描超时 */
    private static final int SCAN_TIMEOUT = 10;
    /**
     * Number of one-second ticks of sendCommandTimer a command may wait: the watchdog acts when
     * sendCommandCount first exceeds 5, that is on the sixth tick after the count was last reset
     * by a final chunk or a reply.
     */
    private static final int COMMAND_TIMEOUT = 5;
    private static final int COMMAND_RESENDCOUNT = 5;

    /** 日志标签 */
    public static final String TAG = "BluetoothService";
    /**
     * Set through BluetoothBinder.subscribeBluetoothManagerCallback; every use is null-checked, so
     * events are simply dropped while no client has subscribed.
     */
    private HYBluetoothManagerCallback bluetoothManagerCallback;
    /**
     * Created in onCreate; carries RECEIVE_DATA results out and the ENTERBACKGROUND and
     * ENTERFOREGROUND signals in.
     */
    private LocalBroadcastManager localBroadcastManager;

    // 消息类型
    private static final int MESSAGE_SCAN_DEVICE = 0;
    /**
     * Of these codes, messageCallback acts on MESSAGE_DEVICE_SCANED, MESSAGE_SEND_DATA,
     * MESSAGE_READ_RSSI and MESSAGE_CACHE_DATA; any other what value falls through and is ignored.
     */
    private static final int MESSAGE_DEVICE_SCANED = 1;
    private static final int MESSAGE_STOP_SCAN_DEVICE = 2;
    private static final int MESSAGE_CONNECT_BLUETOOTH = 3;
    private static final int MESSAGE_BLUETOOTH_CONNECTED = 4;
    private static final int MESSAGE_DISCONNECTED_BLUETOOTH = 5;
    private static final int MESSAGE_BLUETOOTH_DISCONNECTED = 6;
    private static final int MESSAGE_SCAN_CHARACTERISTIC = 7;
    private static final int MESSAGE_DESCRIPTOR_WRITE = 8;
    private static final int MESSAGE_SEND_DATA = 9;
    private static final int MESSAGE_RECEIVE_DATA = 10;
    private static final int MESSAGE_READ_RSSI = 11;
    private static final int MESSAGE_RSSI_READED = 12;
    private static final int MESSAGE_SEND_CERTIFICATION = 13;
    private static final int MESSAGE_ENTER_PASSWORD = 14;
    private static final int MESSAGE_SEND_COMMAND_RESULT = 15;
    private static final int MESSAGE_CACHE_DATA = 16;

    /** 指令类型 */
    public static class CommandType{
        /**
         * Each code is the command type given to HYBlueToothPacket.packetWithPayLoad and read back
         * as the reply type. This code and the next make both packing and unpacking use mode 2
         * instead of 1, and their replies are accepted before the link is certified.
         */
        public static final byte COMMAND_SEND_ONE_CERTIFICATION = (byte)0x00;   // 单向认证
        public static final byte COMMAND_SEND_CERTIFICATION = (byte)0x01;   // 双向认证
        public static final byte COMMAND_QUERY_USER = (byte)0x02;   // 查询用户状态
        public static final byte COMMAND_ADD_USER = (byte)0x03;    // 添加用户
        public static final byte COMMAND_REMOVE_USER = (byte)0x04;  // 删除用户
        public static final byte COMMAND_QUERY_TOUCH = (byte)0x05;  // 查询指纹进度
        public static final byte COMMAND_ADD_TOUCH = (byte)0x06;    // 添加指纹
        public static final byte COMMAND_REMOVE_TOUCH = (byte)0x07; // 删除指纹
        public static final byte COMMAND_SEND_UNLOCK = (byte)0x08;  // 解锁
        public static final byte COMMAND_QUERY_RECORD = (byte)0x09; // 查询记录
        public static final byte COMMAND_CHANGE_BLUETOOTH_NAME = (byte)0x0A; // 修改蓝牙名称
        public static final byte COMMAND_TOUCH_LIMITED_OPENING = (byte)0x0B; // 指纹限量开锁
        public static final byte COMMAND_OBTAIN_PASSWORD = (byte)0x0C; // 获取密码
        public static final byte COMMAND_CHANGE_TOUCH_NAME = (byte)0x0D; // 修改指纹名称
        public static final byte COMMAND_PASSWORD_CERTIFICATION = (byte)0x0E; // 密码认证
        public static final byte COMMAND_CHANGE_PASSWORD = (byte)0x0F; // 修改密码
        public static final byte COMMAND_RESET_LOCK = (byte)0x10; // 重置锁
        public static final byte COMMAND_QUERY_PARAMETER = (byte)0x11; // 查询参数
        public static final byte COMMAND_USER_LIMITED_OPENING = (byte)0x12; // 用户限量开锁
        public static final byte COMMAND_SEND_LOCK = (byte)0x13; // 上锁
        public static final byte COMMAND_QUERY_LOCK_STATE = (byte)0x14; // 查询锁状态
        public static final byte COMMAND_QUERY_PASSWORD_USER = (byte)0x15; // 查询密码用户
        public static final byte COMMAND_ADD_PASSWORD_USER = (byte)0x16; // 添加密码用户
        public static final byte COMMAND_REMOVE_PASSWORD_USER = (byte)0x17; // 删除密码用户
        public static final byte COMMAND_CHANGE_PASSWORD_NAME = (byte)0x18; // 修改密码名称
        public static final byte COMMAND_QUERY_IDCARD_USER = (byte)0x19; // 查询身份证用户
        public static final byte COMMAND_ADD_IDCARD_USER = (byte)0x1A; // 添加身份证用户
        public static final byte COMMAND_REMOVE_IDCARD_USER = (byte)0x1B; // 删除身份证用户
        public static final byte COMMAND_CHANGE_IDCARD_NAME = (byte)0x1C; // 修改身份证名称
        public static final byte COMMAND_PASSWORD_LIMITED_OPENING = (byte)0x1D; // 密码限量开锁
        public static final byte COMMAND_IDCARD_LIMITED_OPENING = (byte)0x1E; // 身份证限量开锁
        public static final byte COMMAND_CHANGE_PASSWORD_PASSWORD = (byte)0x1F; // 修改密码用户的密码
        public static final byte COMMAND_QUERY_SUM = (byte)0x20; // 查询Sum
    }

    /** 错误代码 */
    public static class ErrorCode{
        public static final byte LowBattery = (byte)0x0F; // 电量低
    }

    /** 接收数据的界面类型 */
    public static class ActivityType{
        /**
         * These strings are the sendArg clients pass with a command; sendData records them per
         * command type and replies echo them as arg1, so each screen can pick out its own results.
         */
        public static final String ACTIVITY_MAIN = "main";
        public static final String ACTIVITY_ADMIN = "admin";
        public static final String ACTIVITY_RECORD = "record";
        public static final String ACTIVITY_MORE = "more";
        public static final String ACTIVITY_CHANGE_NAME = "change_name";
        public static final String ACTIVITY_TOUCH = "touch";
        public static final String ACTIVITY_BACKUP = "backup";
        public static final String ACTIVITY_CHANGE_PASSWORD = "change_password";
        public static final String ACTIVITY_PASSWORD = "password";
        public static final String ACTIVITY_IDCARD = "idcard";
    }

    /** 业务数据 */
    private BluetoothAdapter mBleAdapter;
    /**
     * Fetched in scanDevice only once the adapter is on and a location permission is granted;
     * scanForBluetoothDevice does nothing while it is null.
     */
    private BluetoothLeScanner mBleScanner;
    /**
     * The device being connected or connected; cleared on disconnect, and its name sets the
     * password type when the link comes up.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Replaced on each connect after the previous one is closed; message_stop_scan_device also
     * closes and nulls it, so code reading it after a stop must expect null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Write target for outgoing chunks; sendData refuses to queue anything while it is null, which
     * holds until service discovery has found it.
     */
    private BluetoothGattCharacteristic mTxCharacteristic;
    /**
     * Notification source whose values are appended to receiveCacheData.
     */
    private BluetoothGattCharacteristic mRxCharacteristic;
    /**
     * FIFO of queued commands, synchronized because sendData adds from the client's thread while
     * the handler thread and the timeout task remove. The head stays queued until its last chunk
     * is written.
     */
    private final List<HYBluetoothSendDataModel> sendDatas = Collections.synchronizedList(new ArrayList<HYBluetoothSendDataModel>());
    /**
     * Two-byte prefix every accepted reply frame must start with; data without it is skipped one
     * byte at a time.
     */
    private static final byte[] responseHeaderData = new byte[]{(byte) 0xAA, 0x55};
    /**
     * message_cache_data waits until at least this many bytes are buffered before it reads a
     * header, so a short frame on its own is only parsed once more bytes follow it.
     */
    private int receiveCommandDataMinLength = 22;
    /**
     * Notification bytes not yet consumed. Every change swaps in a new array under the write lock:
     * appended by the task posted from onCharacteristicChanged, trimmed from the front by
     * message_cache_data.
     */
    private byte[] receiveCacheData = new byte[]{};
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Maps a command type to the last sendArg sent with it, so a reply of that type is tagged with
     * the screen that asked; a later send of the same type overwrites the entry.
     */
    private HashMap<Number, String> sendDataTypeMap = new HashMap<>();


    /** Android 8.0起通知需要通知渠道 */
    private NotificationManager notificationManager;
    /**
     * Used both for the channel created in onCreate and for the anti-lost notification builder;
     * clients read it through getChannelId.
     */
    private String channelId;
    private String channelName;

    /**
     * Set by subscribeBluetoothManagerCallback and used for loading dialogs, the permission
     * dialog, the enable-Bluetooth request and the notification, so those paths need a subscriber
     * first.
     */
    private Activity mActivity; // 当前Activity
    /**
     * Shared settings holder: scan and certification flags, list mode, anti-lost mode and stored
     * device addresses live there rather than in this service.
     */
    private HYUserInformation mUserInformation;
    /**
     * Devices found in the current scan, kept sorted; changed only by tasks on messageHandler and
     * copied before being handed to UI code.
     */
    private ArrayList<HYBluetoothDevice> deviceList = new ArrayList<>();
    /**
     * False while a packet is part-way through its chunks; it keeps messge_send_data from taking
     * the next queued packet until the current one's last chunk is written.
     */
    private boolean sendDataSuccess = true;
    /**
     * Keeps message_cache_data from re-entering its parse step; true whenever no frame is being
     * parsed.
     */
    private boolean receiveDataSuccess = true;
    /**
     * Set when a reply whose recorded arg matches the pending packet arrives; the watchdog only
     * reports a timeout while it is false.
     */
    private boolean receiveCommandSuccess = false; // 发送指令是否收到结果
    /** A chunk is written and its onCharacteristicWrite has not come yet. */
    private volatile boolean writingData = false;

    /**
     * The packet being sent or awaiting its reply; the watchdog, the chunking code and reply
     * matching all read it.
     */
    private HYBluetoothSendDataModel sendDataModel;
    private HYBluetoothReceiveDataModel receiveDataModel;
    private int receiveDataLength;

    /**
     * Watchdog ticks since the last chunk of a packet went out or a reply came in.
     */
    private int sendCommandCount;
    /**
     * Scan timer ticks since the scan started; message_device_scan adds one after each pass.
     */
    private int scanCount;
    private int sendCommandResendCount;
    /**
     * Each Timer is cancelled when its work stops and a new one is created on restart, because a
     * cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer scanTimer = new Timer();
    private Timer readRssiTimer = new Timer();
    private Timer sendCommandTimer = new Timer();
    private TimerTask scanTimerTask;
    private TimerTask readRssiTimerTask;
    private TimerTask sendCommandTimerTask;

    /**
     * Counts rescans started after status 133 disconnects; once it has reached 3, the next such
     * disconnect resets it to 0 instead of rescanning.
     */
    private int reConnect = 0;
    /**
     * Set false before connectGatt and true by the connected callback; the delayed check in
     * message_connect_device reads it to decide on a second connect call.
     */
    private boolean isConnect = false;
    private Handler uiHandler;
    private Handler messageHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same BluetoothBinder, so a later subscriber replaces the earlier
        // callback and Activity.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;//false时rebind不起效，true时，rebind就ok
    }

    /** 所有客户端解绑后再次绑定时调用 */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HYBlueToothPacket.println("服务启动成功");

        // 初始化两个Handler、数据绑和广播
        HandlerThread handlerThread = new HandlerThread("BluetoothHandlerThread");
        // Work posted to messageHandler runs in order on this one thread, so tasks touching
        // deviceList, the send queue and the receive cache do not interleave with each other.
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper(), messageCallback);
        // uiCallback handles nothing; this handler is used only through post() to run dialogs,
        // toasts and client callbacks on the main thread.
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);
        mUserInformation = HYUserInformation.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // channelId和channelName
        channelId = "ywtsmartlock_anti";
        channelName = "一键防丢";
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26); on those versions the
        // anti-lost notification is built against channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);    //设置开启指示灯，如果设备有的话。
            notificationManager.createNotificationChannel(channel);
        }

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered in onDestroy, so screen events are handled for the
        // whole life of the service.
        registerReceiver(mScreenReceiver, screenFilter);

        // 主界面接收数据的Activity
        sendDataTypeMap.put(CommandType.COMMAND_QUERY_LOCK_STATE, ActivityType.ACTIVITY_MAIN);

        // Both receivers are registered on the in-process LocalBroadcastManager, so only
        // broadcasts sent through it within this app reach them.
        IntentFilter enterBackgroundFilter = new IntentFilter(getString(R.string.ENTERBACKGROUND));
        localBroadcastManager.registerReceiver(mEnterBackgroundReceiver, enterBackgroundFilter);
        IntentFilter enterForegroundFilter = new IntentFilter(getString(R.string.ENTERFOREGROUND));
        localBroadcastManager.registerReceiver(mEnterForegroundReceiver, enterForegroundFilter);
    }

    /** 当其他组件以startService()的方式启动service时，该方法被调用 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing in the start intent is read; the superclass result is returned as is.
        HYBlueToothPacket.println("onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /** 服务销毁，系统调用 */
    @Override
    public void onDestroy() {
        // The GATT is closed first so the link is released before the receivers and the handler
        // thread go away.
        super.onDestroy();
        HYBlueToothPacket.println("服务onDestroy");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        unregisterReceiver(mScreenReceiver);
        // mBluetoothStateChangeReceiver is registered only by scanDevice when Bluetooth is off and
        // tips is true, so unregistering can throw when it never was; the exception is swallowed.
        try{
            unregisterReceiver(mBluetoothStateChangeReceiver);
        }catch (Exception e){
        }
        localBroadcastManager.unregisterReceiver(mEnterBackgroundReceiver);
        localBroadcastManager.unregisterReceiver(mEnterForegroundReceiver);
        // quitSafely lets messages already due run and drops delayed ones, such as a pending
        // second-connect check.
        messageHandler.getLooper().quitSafely();
        if(scanTimer != null) {
            scanTimer.cancel();
        }
        readRssiTimer.cancel();
        if(sendCommandTimer != null) {
            sendCommandTimer.cancel();
        }
    }

    /** BroadcastReceiver */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Screen-on is ignored; screen-off disconnects and unlocking rescans, each only
            // outside anti-lost mode, so in that mode the link is left as it is.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 模式不为防丢状态
                if (!mUserInformation.isAntiLost()) {
                    cancelConnectDevice();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 模式不为防丢状态
                if (!mUserInformation.isAntiLost()) {
                    // 广播告诉服务应该开始扫描设备了
                    mUserInformation.setShouldScanning(true);
                    // shouldCertification is false for kRegisterTypeNone and true for any other
                    // stored registration type.
                    if(mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone) {
                        mUserInformation.setShouldCertification(false);
                    }else{
                        mUserInformation.setShouldCertification(true);
                    }
                    // With tips false there is no enable-Bluetooth prompt and no permission
                    // dialog; if Bluetooth is off nothing happens.
                    scanDevice(false);
                }
            }
        }
    };

    /** 后台 */
    private BroadcastReceiver mEnterBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Going to the background drops the link unless anti-lost mode is on.
            if (!mUserInformation.isAntiLost()) {
                cancelConnectDevice();
            }
        }
    };

    /** 前台 */
    private BroadcastReceiver mEnterForegroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Same steps as the user-present branch of mScreenReceiver: request a scan, set
            // shouldCertification from the registration type and scan without prompts.
            if (!mUserInformation.isAntiLost()) {
                    mUserInformation.setShouldScanning(true);
                    if(mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone) {
                        mUserInformation.setShouldCertification(false);
                    }else{
                        mUserInformation.setShouldCertification(true);
                    }
                    scanDevice(false);
            }
        }
    };

    BroadcastReceiver mBluetoothStateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Reacts only to STATE_ON while a scan is requested and no GATT is open. It clears
            // shouldScanning before calling scanDevice, and since scanDevice checks that flag
            // again, the scan there only proceeds when list mode is on.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.STATE_ON == state) {
                if (mUserInformation.isShouldScanning()) {
                    if(mBluetoothGatt == null) {
                        mUserInformation.setShouldScanning(false);
                        boolean tips = intent.getBooleanExtra("tips",false);
                        scanDevice(tips);
                    }
                }
            }
        }
    };

    /**
     * Builds the per-command watchdog. It ticks every second and, once sendCommandCount passes
     * COMMAND_TIMEOUT, stops its timer; if no matching reply was seen it drops the current packet,
     * resets the send flags and broadcasts RECEIVE_DATA with outData DATA_COMMAND_TIMEOUT and the
     * packet's type and arg1.
     */
    private TimerTask getSendCommandTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                sendCommandCount += 1;
                if(sendCommandCount > COMMAND_TIMEOUT){
                    if(sendCommandTimer != null) {
                        sendCommandTimer.cancel();
                        sendCommandTimer = null;
                    }
                    if(sendCommandTimerTask != null) {
                        sendCommandTimerTask.cancel();
                        sendCommandTimerTask = null;
                    }
                    // When a reply already set receiveCommandSuccess the timer just stops. Replies
                    // also reset sendCommandCount, so each reply pushes the deadline back by six
                    // ticks.
                    if(!receiveCommandSuccess){
                        HYBlueToothPacket.println("超时");
                        Intent sendIntent = new Intent(getString(R.string.RECEIVE_DATA));
                        sendIntent.putExtra("outData", DATA_COMMAND_TIMEOUT);
                        // sendDataModel can already be null here, for instance after a disconnect
                        // cleared it, and type and arg1 then fall back to an empty string.
                        sendIntent.putExtra("type",sendDataModel != null ? sendDataModel.getSendType() : "");
                        sendIntent.putExtra("arg1",sendDataModel != null ? sendDataModel.getSendArg1() : "");
                        // Removing the packet and clearing writingData and both success flags lets
                        // the next queued command start on the next MESSAGE_SEND_DATA; this task
                        // does not post one itself.
                        sendDatas.remove(sendDataModel);
                        sendDataModel = null;
                        receiveDataSuccess = true;
                        sendDataSuccess = true;
                        writingData = false;
                        localBroadcastManager.sendBroadcast(sendIntent);
                    }
                }
            }
        };
    }

    /**
     * Each tick only posts MESSAGE_DEVICE_SCANED, so the scan evaluation runs on the handler
     * thread in order with the scan callbacks that fill deviceList.
     */
    private TimerTask getScanTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MESSAGE_DEVICE_SCANED;
                messageHandler.sendMessage(message);
            }
        };
    }

    private TimerTask getReadRssiTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MESSAGE_READ_RSSI;
                messageHandler.sendMessage(message);
            }
        };
    }

    /**
     * Any exception from the read, including one from a null mBluetoothGatt, is ignored; a result
     * arrives in onReadRemoteRssi.
     */
    private void message_read_rssi(){
        try {
            mBluetoothGatt.readRemoteRssi();
        }catch (Exception e){
        }
    }

    /**
     * Runs once per scan timer tick and decides what the scan has produced: after more than
     * SCAN_TIMEOUT ticks with no device chosen it stops and tells the user, before that it
     * refreshes the list in list mode or picks a device to connect. scanCount starts at 0 and
     * grows after each pass, so the timeout branch first runs on the twelfth tick, with scanCount
     * 11.
     */
    private void message_device_scan(){
        HYBlueToothPacket.println("解析设备");

        final String lastBleAddress = mUserInformation.getLastBleAddress();
        final ArrayList<String> deviceAddress = mUserInformation.getBlueToothDeviceAddress();
        // UI runnables get this snapshot copy because deviceList keeps changing on the handler
        // thread while the main thread reads the copy.
        final ArrayList<HYBluetoothDevice> scanedDevices = new ArrayList<>(deviceList);
        if(scanCount > SCAN_TIMEOUT){
            HYBlueToothPacket.println("解析设备超时");
            // The timeout acts only while no device has been chosen; once a connection attempt has
            // set mBluetoothDevice, this branch does nothing.
            if(mBluetoothDevice == null) {
                // 两种超时提醒：无链接设备 / 有链接设备，选择底部提醒
                if (deviceAddress == null || deviceAddress.size() == 0) {
                    // 列表为0
                    if(deviceList.size() == 0) {
                        message_stop_scan_device();
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                HYBlueToothPacket.closeLoadingDialog();
                                HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_scaned_timeout), Toast.LENGTH_LONG);
                            }
                        });
                    }
                } else {
                    message_stop_scan_device();
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            HYBlueToothPacket.closeLoadingDialog();
                            HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_connected_timeout), Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }else {
            // List mode never connects on its own; each tick pushes the current snapshot to the
            // client once at least one device is known, closing the loading dialog.
            if(mUserInformation.isList()){
                // 更新列表界面
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(scanedDevices.size() > 0) {
                            HYBlueToothPacket.closeLoadingDialog();
                            if (bluetoothManagerCallback != null) {
                                bluetoothManagerCallback.scanDeviceChange(scanedDevices);
                            }
                        }
                    }
                });
            } else if (deviceList.size() != 0) {

                // 有扫描到设备
                if (deviceList.size() == 1) {
                    // A single found device is connected even if its address was never stored.
                    HYBluetoothDevice tempDevice = deviceList.get(0);
                    mUserInformation.setCurrentBleAddress(tempDevice.getBluetoothDevice().getAddress());
                    message_connect_device(tempDevice.getBluetoothDevice(), true);
                } else {
                    // Order of choice with several devices: the last used address first, then the
                    // first device in sorted order whose address is stored, else the list is shown
                    // for the user to pick.
                    if (deviceAddress != null && deviceAddress.size() != 0){

                        boolean state = false;
                        // 先判断最近记录的
                        for (int i = 0; i < deviceList.size(); i++) {
                            HYBluetoothDevice tempDevice = deviceList.get(i);
                            if (lastBleAddress.equals(tempDevice.getBluetoothDevice().getAddress())) {
                                mUserInformation.setCurrentBleAddress(lastBleAddress);
                                message_connect_device(tempDevice.getBluetoothDevice(), true);
                                state = true;
                                break;
                            }
                        }

                        // 最近记录没有，从有记录的里面选择
                        if(!state) {
                            // The !state in the loop condition ends the outer loop after the inner
                            // break, so only one connection is started.
                            for (int i = 0; i < deviceList.size() && !state; i++) {
                                HYBluetoothDevice tempDevice = deviceList.get(i);
                                for (int j = 0; j < deviceAddress.size(); j++) {
                                    String address = deviceAddress.get(j);
                                    if (address.equals(tempDevice.getBluetoothDevice().getAddress())) {
                                        mUserInformation.setCurrentBleAddress(address);
                                        message_connect_device(tempDevice.getBluetoothDevice(), true);
                                        state = true;
                                        break;
                                    }
                                }
                            }

                            // 从无记录的里面选择
                            if (!state) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 更新列表界面
                                        HYBlueToothPacket.closeLoadingDialog();
                                        if (bluetoothManagerCallback != null) {
                                            bluetoothManagerCallback.scanDeviceChange(scanedDevices);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 更新列表界面
                                HYBlueToothPacket.closeLoadingDialog();
                                if (bluetoothManagerCallback != null) {
                                    bluetoothManagerCallback.scanDeviceChange(scanedDevices);
                                }
                            }
                        });
                    }
                }
            }
        }
        // Incremented after the checks, so each pass sees the count from before it. When a pass
        // connects or times out, message_stop_scan_device has already reset it to 0, leaving it at
        // 1.
        scanCount += 1;
    }

    // 校验位置权限
    public boolean checkLocation(){
        // True only when neither coarse nor fine location is granted, so true means location
        // access is missing and callers treat false as permission present.
        return ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED));
    }

    public void requestLocation(){
        // Needs mActivity set. The button registered as negative carries the confirm label and
        // requests both location permissions with request code 1; the one registered as positive
        // carries the cancel label and only closes the dialog. A toast follows when the system
        // says a rationale should be shown for coarse location.
        AlertDialog dtDialog = new AlertDialog.Builder(mActivity).
                setTitle("需要授权定位权限，因为Android系统限制，必须获取定位权限才能搜索到蓝牙设备").
                setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            HYBlueToothPacket.showToast(getApplicationContext(), getString(R.string.bluetoothManager_must_be_bluetooth_authority), Toast.LENGTH_LONG);
                        }
                    }
                }).
                setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).
                create();
        dtDialog.setCanceledOnTouchOutside(true);
        dtDialog.show();
    }

    // 判断位置权限
    public void checkSelfPermission()
    {
        // Acts only while location access is missing: the dialog appears while getTimeSeconds()
        // returns 0, otherwise only a toast is shown.
        if(checkLocation()){
            double time = mUserInformation.getTimeSeconds();
            if(time == 0) {
                requestLocation();
            }else{
                HYBlueToothPacket.showToast(getApplicationContext(), "如果无法扫描到已有的设备，因Android系统限制，请确认定位权限和定位功能是否开启");
            }
        }
    }

    /**
     * True if either the GPS or the network provider is enabled; false when no LocationManager is
     * available.
     */
    public static boolean isLocationOpen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //gps定位
        boolean isGpsProvider = locationManager !=null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER):false;
        //网络定位
        boolean isNetworkProvider = locationManager !=null? locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER):false;

        return isGpsProvider || isNetworkProvider;
    }

    /** 业务代码 */
    private void scanDevice(boolean tips){

        // The adapter is looked up once and kept; without a BluetoothManager service the method
        // does nothing.
        if(mBleAdapter == null){
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBleAdapter = bluetoothManager.getAdapter();
            }
        }

        if(mBleAdapter != null) {

            // With Bluetooth off only a tips call reacts: it registers
            // mBluetoothStateChangeReceiver and asks the user to turn Bluetooth on, and the scan
            // continues from that receiver on STATE_ON. A call without tips just returns.
            if (!mBleAdapter.isEnabled()) {
                if(tips) {
                    IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    registerReceiver(mBluetoothStateChangeReceiver, stateChangeFilter);
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.putExtra("tips",tips);
                    mActivity.startActivity(enableBtIntent);
                }
            } else {

                // 判断位置权限
                if(tips) {
                    // checkSelfPermission only prompts or warns; the scan below still goes ahead
                    // only if checkLocation() returns false.
                    checkSelfPermission();
                }

                // 判断权限
                if (!checkLocation()) {

                    if (mBleAdapter != null) {
                        mBleScanner = mBleAdapter.getBluetoothLeScanner();
                    }

                    // Outside list mode a scan starts once per shouldScanning request and never
                    // while a GATT object exists; clearing the flag first makes repeated calls
                    // without a new request do nothing. In list mode every call rescans.
                    if (mUserInformation.isShouldScanning() && mBluetoothGatt == null) {
                        mUserInformation.setShouldScanning(false);
                        scanForBluetoothDevice();
                    }else if(mUserInformation.isList()){
                        scanForBluetoothDevice();
                    }
                }
            }
        }
    }

    /** 扫描 */
    private void scanForBluetoothDevice() {
        // 如果蓝牙是打开状态的话
        if (mBleAdapter.isEnabled() && mBleScanner != null) {

            HYBlueToothPacket.println("开始扫描");
            // Old results are cleared so they cannot be auto-selected, on the handler thread that
            // owns deviceList. Stopping first also cancels the previous timer and closes any
            // existing GATT object.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    deviceList.clear();
                }
            });
            message_stop_scan_device();

            // 开始扫描
            mBleScanner.startScan(scanCallback);

            // Dialog text: list mode and users with no stored addresses see the scanning message,
            // users with stored addresses see the connecting message.
            if(mUserInformation.isList()){
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HYBlueToothPacket.showLoadingDialog(mActivity, getString(R.string.bluetoothManager_scaning));
                    }
                });
            }else {
                final ArrayList<String> deviceAddress = mUserInformation.getBlueToothDeviceAddress();
                if (deviceAddress == null || deviceAddress.size() == 0) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            HYBlueToothPacket.showLoadingDialog(mActivity, getString(R.string.bluetoothManager_scaning));
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            HYBlueToothPacket.showLoadingDialog(mActivity, getString(R.string.bluetoothManager_connecting));
                        }
                    });
                }
            }
            // The stop call above cancelled the old Timer, which cannot be reused, so a fresh one
            // is created; it first ticks one second after the scan starts and then every second.
            scanCount = 0;
            scanTimerTask = getScanTimerTask();
            scanTimer = new Timer();
            scanTimer.schedule(scanTimerTask, 1000, 1000);
        }
    }

    /**
     * The callbacks only post to messageHandler, so deviceList changes on the handler thread, in
     * order with the scan timer evaluations.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    final BluetoothDevice device = result.getDevice();
                    HYBlueToothPacket.println("扫描到设备:name:" + device.getName() + ",address:" + device.getAddress());
                    // Single results are kept when the name starts with YWT. deviceList.contains
                    // relies on HYBluetoothDevice's equals to skip repeats and sorting uses its
                    // natural ordering, so which device sits at index 0 depends on that class.
                    if (device.getName() != null && device.getName().startsWith("YWT")) {
                        HYBluetoothDevice tempDevice = new HYBluetoothDevice(device, result.getRssi(),result);
                        if (!deviceList.contains(tempDevice)) {
                            deviceList.add(tempDevice);
                            Collections.sort(deviceList);
                        }
                    }
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        BluetoothDevice device = result.getDevice();
                        // Batch results are kept only when the name equals YWT exactly, and the
                        // list is sorted once after the whole batch.
                        if (device.getName() != null && device.getName().equals("YWT")) {
                            HYBluetoothDevice tempDevice = new HYBluetoothDevice(device, result.getRssi(),result);
                            if (!deviceList.contains(tempDevice)) {
                                deviceList.add(tempDevice);
                            }
                        }
                    }
                    if (deviceList.size() != 0) {
                        Collections.sort(deviceList);
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Failure is only logged; the scan timer started in scanForBluetoothDevice keeps
            // ticking, so the timeout handling in message_device_scan still applies.
            HYBlueToothPacket.println("扫描设备失败");
        }
    };

    /** 连接 */
    private void message_connect_device(final BluetoothDevice tempDevice, boolean auto) {

        // 停止扫描
        message_stop_scan_device();
        // Stopping the scan first also closes any previous GATT. Only a call with auto false shows
        // the connecting dialog here.
        HYBlueToothPacket.println("开始连接:name:" + tempDevice.getName() + ",address:" + tempDevice.getAddress());

        if(!auto){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    HYBlueToothPacket.showLoadingDialog(mActivity, getString(R.string.bluetoothManager_connecting));
                }
            });
        }

        // Choosing a device leaves list mode, marks the link uncertified and sets
        // shouldCertification from the stored registration type.
        if(mUserInformation.isList()){
            mUserInformation.setList(false);
            mUserInformation.setCertification(false);
            if(mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone) {
                mUserInformation.setShouldCertification(false);
            }else{
                mUserInformation.setShouldCertification(true);
            }
        }

        // 释放资源
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (tempDevice != null) {
            mBluetoothDevice = tempDevice;
            isConnect = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // autoConnect is false, so this is a direct connection attempt; from Android 6.0
                // (API 23) the LE transport is requested explicitly.
                mBluetoothGatt = tempDevice.connectGatt(this, false, mGattCallBack, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = tempDevice.connectGatt(this, false, mGattCallBack);
            }
            // One second later, if the connected callback has not set isConnect, connect() is
            // called once more on the current GATT; any exception, such as from a GATT already
            // cleared, is printed and ignored.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isConnect) {
                        try {
                            HYBlueToothPacket.println("重连");
                            mBluetoothGatt.connect();
                        } catch (Exception e) {
                            System.out.println("mBluetoothGatt.connect:" + e.toString());
                        }
                    }
                }
            },1000);
        }
    }

    /** 取消连接 */
    private void cancelConnectDevice() {
        // The link is dropped at once. UI updates go to the main thread, and link state is cleared
        // on the handler thread after work already queued there, the device list with it.
        // mBluetoothGatt is set to null there by message_stop_scan_device.
        HYBlueToothPacket.println("取消连接");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_disconnect), Toast.LENGTH_LONG);
                HYBlueToothPacket.closeLoadingDialog();
                if(bluetoothManagerCallback != null){
                    bluetoothManagerCallback.bluetoothConnectedStateChange(false);
                }
            }
        });

        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceList.clear();
                mTxCharacteristic = null;
                mRxCharacteristic = null;
                mBluetoothDevice = null;
                mUserInformation.setCertification(false);
                message_stop_scan_device();
                if(sendCommandTimer != null) {
                    sendCommandTimer.cancel();
                    sendCommandTimer = null;
                }
                if(sendCommandTimerTask != null) {
                    sendCommandTimerTask.cancel();
                    sendCommandTimerTask = null;
                }
                // Resetting the counter, the queue and every send and receive flag means the next
                // connection starts with an empty queue and no packet mid-send.
                sendCommandCount = 0;
                sendDatas.clear();
                sendDataModel= null;
                receiveDataModel = null;
                receiveDataSuccess = true;
                sendDataSuccess = true;
                writingData = false;
            }
        });
    }

    /** 停止扫描 */
    private void message_stop_scan_device(){
        // Besides stopping the scan and its timer, this method closes and clears mBluetoothGatt
        // and its characteristics, so every caller also drops the current connection.
        if(mBleAdapter != null && mBleScanner != null) {
            HYBlueToothPacket.println("停止扫描");
            if(mBleAdapter.isEnabled() && mBleScanner != null) {
                mBleScanner.stopScan(scanCallback);
            }
        }
        scanCount = 0;

        if(scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if(scanTimerTask != null) {
            scanTimerTask.cancel();
            scanTimerTask = null;
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mTxCharacteristic = null;
            mRxCharacteristic = null;
        }
    }

    /** GATT CallBack */
    private BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Called on a Bluetooth binder thread; branches post their follow-up work to
            // messageHandler or uiHandler instead of touching the queue here.
            super.onConnectionStateChange(gatt, status, newState);
            // 连接成功
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

                isConnect = true;
                HYBlueToothPacket.println("连接成功");
                // 通知UI界面
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The password type defaults to 6 and becomes 8 when the name is longer
                        // than four characters and its fourth character is 8; for a name such as
                        // YWT8A, substring(3,4) is "8".
                        mUserInformation.setPasswordType(6);
                        String name = mBluetoothDevice.getName();
                        if(name.length() > 4){
                            if(name.substring(3,4).endsWith("8")){
                                mUserInformation.setPasswordType(8);
                            }
                        }
                        if(bluetoothManagerCallback != null){
                            bluetoothManagerCallback.bluetoothConnectedStateChange(true);
                        }
                        // 显示连接成功
                        if(mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone) {
                            HYBlueToothPacket.showLoadingDialog(mActivity, getString(R.string.bluetoothManager_connected_success));
                        }
                    }
                });
                // The discovery result arrives in onServicesDiscovered, which continues on the
                // handler thread.
                mBluetoothGatt.discoverServices();
            } else if(status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED){
                HYBlueToothPacket.println("连接133");

                // On status 133 the GATT is closed and, while reConnect is below 3,
                // mBluetoothDevice is cleared and a fresh scan starts one second later; at 3 the
                // counter goes back to 0 and nothing else happens.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }

                if(reConnect < 3 ){
                    mBluetoothDevice = null;
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanForBluetoothDevice();
                        }
                    },1000);
                    reConnect += 1;
                }else{
                    reConnect = 0;
                }
            }
            // 断开连接
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any other disconnect, GATT_FAILURE (257) among them, closes the GATT and tells
                // the UI. The send and receive state is then reset on the handler thread, and in
                // anti-lost mode the user is alerted.
                if(status == BluetoothGatt.GATT_FAILURE){
                    HYBlueToothPacket.println("GATT_FAILURE");
                }
                HYBlueToothPacket.println("断开连接");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_disconnect), Toast.LENGTH_LONG);
                        HYBlueToothPacket.closeLoadingDialog();
                        if(bluetoothManagerCallback != null){
                            bluetoothManagerCallback.bluetoothConnectedStateChange(false);
                        }
                    }
                });

                // 清空连接状态
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTxCharacteristic = null;
                        mRxCharacteristic = null;
                        mBluetoothDevice = null;
                        mUserInformation.setCertification(false);
                        message_stop_scan_device();
                        if(sendCommandTimer != null) {
                            sendCommandTimer.cancel();
                            sendCommandTimer = null;
                        }
                        if(sendCommandTimerTask != null) {
                            sendCommandTimerTask.cancel();
                            sendCommandTimerTask = null;
                        }
                        sendCommandCount = 0;
                        sendDatas.clear();
                        sendDataModel= null;
                        receiveDataModel = null;
                        receiveDataSuccess = true;
                        sendDataSuccess = true;
                        writingData = false;
                        // In anti-lost mode a lost link plays the vibration pattern once (repeat
                        // index -1 means no repeat) and posts notification id 1, so a later alert
                        // replaces an earlier one. Tapping it broadcasts the action YwtSmartLockID
                        // with arg1 set to notify.
                        if(mUserInformation.isAntiLost()){
                            //获取Vibrator对象
                            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
                            //定义震动的pattern
                            long[] pattern = new long[] { 800, 1000, 700, 2000, 600, 3000, 500, 4000, 500, 5000 };
                            vibrator.vibrate(pattern, -1);
                            Intent intent = new Intent("YwtSmartLockID");
                            intent.putExtra("arg1","notify");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 0,intent, 0);
                            // From Android 8.0 the builder needs channelId; older versions use the
                            // builder without a channel, otherwise the two notifications are
                            // identical.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(mActivity, channelId)
                                        .setContentTitle(getString(R.string.app_notification_title))
                                        .setContentText(getString(R.string.app_notification_title))
                                        .setTicker(getString(R.string.app_notification_title))
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setAutoCancel(true)
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(pendingIntent);
                                notificationManager.notify(1, builder.build());
                            }else {
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(mActivity)
                                        .setContentTitle(getString(R.string.app_notification_title))
                                        .setContentText(getString(R.string.app_notification_title))
                                        .setTicker(getString(R.string.app_notification_title))
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setAutoCancel(true)
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(pendingIntent);
                                notificationManager.notify(1, builder.build());
                            }
                        }
                    }
                });

            } else if (newState != BluetoothProfile.STATE_CONNECTING && newState != BluetoothProfile.STATE_DISCONNECTING) {
                HYBlueToothPacket.println("未知错误"+":status:"+status+",newState:"+newState);

                // Reached for a connected state reported with a non-success status. The GATT is
                // closed and the UI told, but only the characteristics, the device and
                // certification are cleared here; the send queue, timers and scan state are left
                // as they are.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_disconnect), Toast.LENGTH_LONG);
                        HYBlueToothPacket.closeLoadingDialog();
                        if(bluetoothManagerCallback != null){
                            bluetoothManagerCallback.bluetoothConnectedStateChange(false);
                        }
                    }
                });
                // 清空连接状态
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTxCharacteristic = null;
                        mRxCharacteristic = null;
                        mBluetoothDevice = null;
                        mUserInformation.setCertification(false);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only a successful discovery is acted on; on any other status nothing follows.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        message_scan_characteristic();
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The client's startCertification runs on the handler thread one second later; a
            // failed write leads to no certification call.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                HYBlueToothPacket.println("注册读通知成功");
                // 等待所有通知准备好了，开始进行认证
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(bluetoothManagerCallback != null) {
                            bluetoothManagerCallback.startCertification();
                        }
                    }
                },1000);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            HYBlueToothPacket.println("读数据成功:" + HYBlueToothPacket.bytesToString(characteristic.getValue()));
            final byte[] tempData = characteristic.getValue();
            // Empty notifications are ignored. The append task is posted before MESSAGE_CACHE_DATA
            // is sent to the same looper, so the parser runs after the new bytes are in the cache.
            if(tempData.length > 0) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        readWriteLock.writeLock().lock();
                        try {
                            receiveCacheData = HYBlueToothPacket.appendByteArray(receiveCacheData, tempData);
                        } finally {
                            readWriteLock.writeLock().unlock();
                        }
                    }
                });

                Message message = Message.obtain();
                message.what = MESSAGE_CACHE_DATA;
                messageHandler.sendMessage(message);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // writingData is cleared for any status, but only a successful write posts
            // MESSAGE_SEND_DATA; after a failed write the next MESSAGE_SEND_DATA has to come from
            // another sendData call.
            writingData = false;
            if(status == BluetoothGatt.GATT_SUCCESS){
                HYBlueToothPacket.println("写数据成功:" + HYBlueToothPacket.bytesToString(characteristic.getValue()));
                Message message = Message.obtain();
                message.what = MESSAGE_SEND_DATA;
                messageHandler.sendMessage(message);
            }
        }
    };

    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the handler thread, one step per message type; the return value makes no
            // difference because this Handler has no handleMessage override.
            if (msg.what == MESSAGE_DEVICE_SCANED) {
                message_device_scan();
            }
            else if(msg.what == MESSAGE_SEND_DATA){
                messge_send_data();
            }
            else if(msg.what == MESSAGE_READ_RSSI){
                message_read_rssi();
            }
            else if(msg.what == MESSAGE_CACHE_DATA){
                message_cache_data();
            }
            return false;
        }
    };

    /** 扫描GATT服务 */
    private void message_scan_characteristic(){

        // Looks up the service and its notify and write characteristics by fixed 128-bit UUIDs.
        // With both found, this address becomes the stored, last and current device and
        // notifications are enabled one second later; a missing service or characteristic shows a
        // toast and drops the connection.
        UUID uuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        BluetoothGattService service = mBluetoothGatt.getService(uuid);
        if (service != null) {
            UUID rxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
            mRxCharacteristic = service.getCharacteristic(rxUuid);
            UUID txUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
            mTxCharacteristic = service.getCharacteristic(txUuid);
            if (mRxCharacteristic != null && mTxCharacteristic != null) {
                HYBlueToothPacket.println("找到特定服务");
                // An address is stored only after both characteristics are found on it.
                final String address = mBluetoothDevice.getAddress();

                // 存储蓝牙地址
                mUserInformation.setBlueToothDeviceAddress(address,true);

                // 存储最近一次地址
                mUserInformation.setLastBleAddress(address);

                // 设置当前在列表中选中的设备
                mUserInformation.setCurrentBleAddress(address);

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setCharacteristicNotification only enables delivery on the phone side;
                        // writing ENABLE_NOTIFICATION_VALUE to the standard 0x2902 client
                        // characteristic configuration descriptor makes the device send
                        // notifications, and the result comes back in onDescriptorWrite.
                        if (mBluetoothGatt.setCharacteristicNotification(mRxCharacteristic, true)) {
                            //获得读特征的通知通道
                            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                            BluetoothGattDescriptor descriptor = mRxCharacteristic.getDescriptor(uuid);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                mBluetoothGatt.writeDescriptor(descriptor);
                            } else {
                                HYBlueToothPacket.showAlertDialog(mActivity, getString(R.string.bluetoothManager_noReaderNotification));
                            }
                        }
                    }
                },1000);
            } else {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_specific_service_notfound), Toast.LENGTH_LONG);
                    }
                });
                cancelConnectDevice();
            }
        }else{
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    HYBlueToothPacket.showToast(HYBluetoothManager.this, getString(R.string.bluetoothManager_specific_service_notfound), Toast.LENGTH_LONG);
                }
            });
            cancelConnectDevice();
        }
    }

    /**
     * Queues a command for the handler thread and returns at once: false when no write
     * characteristic is known, true once queued, which says nothing about delivery. The outcome
     * arrives later as a RECEIVE_DATA broadcast, either a reply or a timeout.
     */
    private synchronized boolean sendData(byte[] data,byte type,String arg){
        if(mTxCharacteristic != null) {
            HYBluetoothSendDataModel sendDataModel = new HYBluetoothSendDataModel();
            sendDataModel.setData(data, type);
            sendDataModel.setSendArg1(arg);
            // Recording arg per type lets message_send_command_result tag the reply; a second
            // queued command of the same type with another arg overwrites the first one's entry.
            sendDataTypeMap.put(type,arg);
            sendDatas.add(sendDataModel);

            Message message = Message.obtain();
            message.what = MESSAGE_SEND_DATA;
            messageHandler.sendMessage(message);

            return true;
        }else{
            return false;
        }
    }

    /** 从队列中读取数据开始发送 */
    private synchronized void messge_send_data() {

        // One write at a time: while a chunk waits for its onCharacteristicWrite, the next chunk
        // or packet waits for the MESSAGE_SEND_DATA that the callback sends.
        if (writingData) {
            return;
        }

        // 继续发送当前包剩余的数据，每次最多20字节
        if (sendDataModel != null && !sendDataModel.isSendSuccess() && sendDataModel.getSendData() != null) {
            if (mTxCharacteristic != null) {
                byte[] tempData = sendDataModel.getSendData();
                int length = tempData.length - sendDataModel.getSendCount();
                // Chunks are at most 20 bytes. For a 45-byte packet: the first pass wrote bytes 0
                // to 19 (sendCount 20), this branch then writes 20 to 39 (sendCount 40), and the
                // next pass sees 5 bytes left and takes the last-chunk branch.
                if (length > 20) {
                    byte[] data = HYBlueToothPacket.subByteWithRange(tempData, sendDataModel.getSendCount(), 20);
                    sendDataModel.setSendSuccess(false);
                    sendDataModel.setSendCount(sendDataModel.getSendCount() + 20);
                    writeBlueToothData(data);
                } else {
                    // Last chunk: the packet leaves the queue and sendDataSuccess is set, so the
                    // next queued packet can start. It stays sendDataModel, its timer running, so
                    // that a reply can match it or the timeout can report it.
                    byte[] data = HYBlueToothPacket.subByteWithRange(tempData, sendDataModel.getSendCount(), tempData.length - sendDataModel.getSendCount());
                    sendDataModel.setSendSuccess(true);
                    writeBlueToothData(data);
                    sendDatas.remove(sendDataModel);
                    receiveCommandSuccess = false;
                    sendCommandCount = 0;
                    sendDataSuccess = true;
                }
            }
        } else if (sendDatas.size() != 0 && sendDataSuccess) {
            // 队列中是否有值
            sendDataSuccess = false;
            // The packet stays at the head of sendDatas while its chunks go out and leaves it only
            // with its last chunk.
            sendDataModel = sendDatas.get(0);
            // The previous packet's timer gives way to this one's, which waits for its own reply.
            if(sendCommandTimer != null) {
                sendCommandTimer.cancel();
            }
            sendCommandCount = 0;
            receiveCommandSuccess = false;
            sendCommandTimerTask = getSendCommandTimerTask();
            sendCommandTimer = new Timer();
            sendCommandTimer.schedule(sendCommandTimerTask, 1000, 1000);

            // Certification commands are packed in mode 2 and all others in mode 1, the same rule
            // message_send_command_result uses to unpack replies.
            boolean certify = true;
            if(sendDataModel.getSendType() == CommandType.COMMAND_SEND_CERTIFICATION || sendDataModel.getSendType() == CommandType.COMMAND_SEND_ONE_CERTIFICATION){
                certify = false;
            }

            // 打包数据==从发送队列中读取出来
            byte[] tempData = HYBlueToothPacket.packetWithPayLoad(sendDataModel.getSendType(), sendDataModel.getData(), certify ? 1 : 2);

            // When packing returns null nothing is written, and sendDataSuccess stays false until
            // the watchdog or a disconnect resets it.
            if (mTxCharacteristic != null && tempData != null) {
                // A packet over 20 bytes keeps the whole packed array in the model and continues
                // from sendCount on later passes; one of 20 bytes or less goes out in a single
                // write and is finished at once.
                if (tempData.length > 20) {
                    byte[] data = HYBlueToothPacket.subByteWithRange(tempData, 0, 20);
                    sendDataModel.setSendSuccess(false);
                    sendDataModel.setSendCount(20);
                    sendDataModel.setSendData(tempData);
                    writeBlueToothData(data);
                } else {
                    writeBlueToothData(tempData);
                    sendDataModel.setSendSuccess(true);
                    sendDatas.remove(sendDataModel);
                    receiveCommandSuccess = false;
                    sendCommandCount = 0;
                    sendDataSuccess = true;
                }
            }
        }
    }

    /** 写到蓝牙终端 */
    private void writeBlueToothData(byte[] data)
    {
        HYBlueToothPacket.println("willSendData:"+bytesToString(data));
        // writingData is set before the write so a callback that arrives quickly still finds the
        // flag to clear. If writeCharacteristic refuses the write the flag is cleared again,
        // otherwise messge_send_data would keep waiting for a callback that never comes.
        if (mTxCharacteristic.setValue(data))
        {
            writingData = true;
            if (!mBluetoothGatt.writeCharacteristic(mTxCharacteristic)) {
                writingData = false;
            }
        }
    }

    private synchronized void message_cache_data(){

        // Parses at most one frame per pass and re-posts itself whenever the cache held bytes, so
        // buffered frames are consumed one after another and a partial frame is looked at again on
        // each pass.
        if(receiveCacheData.length != 0 && receiveDataSuccess){
            receiveDataSuccess = false;

            int length = 0;

            if (receiveCacheData.length >= receiveCommandDataMinLength) {
                // 判断数据包是不是合理的接收数据包
                byte[] header = HYBlueToothPacket.subByteWithRange(receiveCacheData,0,4);
                // Frames are found by scanning: when the first bytes are not the header, the
                // declared length is too large or a complete frame is rejected, one byte is
                // dropped and the next pass tries from the following byte.
                if (HYBlueToothPacket.hasPrefixWithData(header,responseHeaderData)) {
                    // Byte 3 is the payload length; the frame length is that value rounded up to a
                    // multiple of 16, plus 6. Payload 20 gives ((20/16)+1)*16+6 = 38, payload 32
                    // gives 32+6 = 38.
                    int payloadLength = header[3] & 0xFF;

                    if(payloadLength % 16 == 0){
                        length = payloadLength + 6;
                        receiveDataLength = length;
                    }else{
                        length = ((payloadLength / 16) + 1) * 16 + 6;
                        receiveDataLength = length;
                    }

                    // Frame lengths over 166 (146 + 20) count as corrupt: payload 160 gives
                    // exactly 166 and is accepted, payload 161 rounds up to 176 and gives 182,
                    // which is rejected.
                    HYBlueToothPacket.println("receiveDataLength:" + receiveDataLength);

                    // 是否为合理长度
                    if (receiveDataLength > 146 + 20) {
                        // 出错啦
                        readWriteLock.writeLock().lock();
                        try {
                            receiveCacheData = HYBlueToothPacket.subByteWithRange(receiveCacheData, 1, receiveCacheData.length - 1);
                        } finally {
                            readWriteLock.writeLock().unlock();
                        }

                    } else {
                        // 判断receiveData长度小于需要的长度
                        if (receiveCacheData.length >= receiveDataLength) {
                            // 是否为设定接收数据包
                            byte[] tempData = HYBlueToothPacket.subByteWithRange(receiveCacheData, 0, receiveDataLength);
                            // The complete frame reaches message_send_command_result through
                            // receiveDataModel. If it is accepted the whole frame is cut from the
                            // cache, otherwise only its first byte, so a rejected frame is
                            // rescanned from the next byte.
                            HYBluetoothReceiveDataModel tempModel = new HYBluetoothReceiveDataModel();
                            tempModel.setData(tempData);
                            receiveDataModel = tempModel;
                            if (message_send_command_result()) {
                                readWriteLock.writeLock().lock();
                                try {
                                    receiveCacheData = HYBlueToothPacket.subByteWithRange(receiveCacheData, receiveDataLength, receiveCacheData.length - receiveDataLength);
                                } finally {
                                    readWriteLock.writeLock().unlock();
                                }
                            } else {
                                readWriteLock.writeLock().lock();
                                try {
                                    receiveCacheData = HYBlueToothPacket.subByteWithRange(receiveCacheData, 1, receiveCacheData.length - 1);
                                } finally {
                                    readWriteLock.writeLock().unlock();
                                }
                            }
                        }
                    }
                } else {
                    // 出错啦
                    readWriteLock.writeLock().lock();
                    try {
                        receiveCacheData = HYBlueToothPacket.subByteWithRange(receiveCacheData, 1, receiveCacheData.length - 1);
                    } finally {
                        readWriteLock.writeLock().unlock();
                    }
                }
            }

            // receiveDataLength is recomputed from the header on every pass, so no partial state
            // is kept; an incomplete frame simply stays at the front of the cache until enough
            // bytes arrive.
            receiveDataLength = 0;
            receiveDataSuccess = true;

            Message message = Message.obtain();
            message.what = MESSAGE_CACHE_DATA;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Decides whether the buffered frame is a reply to hand out. Before certification only
     * certification replies pass; the frame is unpacked with the same mode rule as sending, and a
     * null result or a first unpacked byte of 0x05 rejects it.
     */
    private boolean message_send_command_result(){

        boolean certify = true;
        if(receiveDataModel.getReceiveType() == CommandType.COMMAND_SEND_CERTIFICATION || receiveDataModel.getReceiveType() == CommandType.COMMAND_SEND_ONE_CERTIFICATION){
            certify = false;
        }

        // 判断认证
        if (!mUserInformation.isCertification() && certify) {
            return false;
        }else {
            // 拆包
            byte[] tempData = HYBlueToothPacket.unPacketForType(receiveDataModel.getData(), receiveDataModel.getReceiveType(), certify ? 1 : 2);
            if (tempData != null) {
                // 错误处理
                if(tempData[0] == (byte)0x05) {
                    return false;
                }
                // 数据传输给UI，统一通知
                byte[] receive_command = HYBlueToothPacket.subByteWithRange(tempData,4,receiveDataModel.getData().length - 10);
                Intent intent = new Intent(getString(R.string.RECEIVE_DATA));
                // outData 0 marks a normal reply; the timeout broadcast puts DATA_COMMAND_TIMEOUT
                // in the same extra.
                intent.putExtra("outData",(byte) 0);
                intent.putExtra("data",receive_command);
                intent.putExtra("type",receiveDataModel.getReceiveType());
                String arg = sendDataTypeMap.get(receiveDataModel.getReceiveType());
                intent.putExtra("arg1",arg);

                HYBlueToothPacket.println("receive_command:"+ bytesToString(receive_command));
                // 判断本条信息和之前发送的信息所在解析的Activity相同
                if(arg != null){
                    if(sendDataModel != null) {
                        if (arg.equals(sendDataModel.getSendArg1())){
                            receiveCommandSuccess = true;
                        }
                    }
                }
                localBroadcastManager.sendBroadcast(intent);
                receiveDataModel = null;
                sendCommandCount = 0;
                receiveDataSuccess = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Upper-case hex, two characters per byte, high nibble first: {0x0A, (byte)0xFF} gives "0AFF".
     * The & 0xFF keeps negative bytes from sign-extending into wrong indexes.
     */
    private String bytesToString(byte[] bytes){

        final char[] mChars = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[bytes.length * 2];
        int v;
        StringBuilder sb = new StringBuilder();
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            chars[j * 2] = mChars[v >>> 4];
            chars[j * 2 + 1] = mChars[v & 0x0F];

            sb.append(chars[j * 2]);
            sb.append(chars[j * 2 + 1]);
        }
        return sb.toString();
    }

    /**
     * Reverse of bytesToString: each pair of hex digits becomes one byte, so "0AFF" gives {0x0A,
     * (byte)0xFF}. An odd trailing character is ignored, and a pair that fails to parse leaves 0
     * in its slot after the stack trace is printed.
     */
    private byte[] stringToBytes(String s){
        byte[] buf = new byte[s.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            try {
                buf[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return buf;
    }

    /**
     * Value of the outData extra in a timeout broadcast; normal replies carry 0, so receivers tell
     * the two apart by this extra.
     */
    public static final byte DATA_COMMAND_TIMEOUT = -2;

    /**
     * Methods run on whichever thread calls them: scanning and connecting start directly from
     * there, while sending and most of the teardown are handed to messageHandler.
     */
    public class BluetoothBinder extends Binder{

        /** 设置回调 */
        public void subscribeBluetoothManagerCallback(HYBluetoothManagerCallback delegate,Activity aty){
            // Replaces any earlier subscriber. The Activity kept here is used for dialogs, the
            // enable-Bluetooth request and notifications, so subscribing has to come before
            // scanning with tips.
            bluetoothManagerCallback = delegate;
            mActivity = aty;
        }

        /** 开始扫描 */
        public void scanDeviceBinder(boolean tips){
            scanDevice(tips);
        }

        /** 停止扫描 */
        public void stopScanBinder(){
            message_stop_scan_device();
        }

        /** 开始认证 */
        public void startCertificationBinder(){
            // Calls the client's own startCertification, the same call onDescriptorWrite makes
            // once notifications are enabled.
            if (bluetoothManagerCallback != null){
                bluetoothManagerCallback.startCertification();
            }
        }

        /** 获取通知渠道ID */
        public String getChannelId(){
            return channelId;
        }

        /** 发送指令 */
        public boolean sendDataBinder(byte sendType,byte[] data,String sendArg){
            // Argument order differs from sendData: the type comes first here.
            return sendData(data, sendType, sendArg);
        }

        /** 取消连接 */
        public void cancelConnectDeviceBinder(){
            cancelConnectDevice();
        }

        /** 蓝牙名称 */
        public String getBluetoothDeviceName(){
            // Returns an empty string rather than null while no device is set.
            if (mBluetoothDevice != null){
                return mBluetoothDevice.getName();
            }else{
                return "";
            }
        }

        /** 蓝牙设备 */
        public BluetoothDevice getBluetoothDevice(){
            return mBluetoothDevice;
        }

        // 获取GATT
        public BluetoothGatt getBluetoothGatt(){
            // Exposes the current GATT field, which the stop and disconnect paths may close and
            // replace at any time.
            return mBluetoothGatt;
        }

        /** 连接 */
        public void connectDeviceBinder(BluetoothDevice tempDevice,boolean isAuto){
            // Connects on the caller's thread; isAuto false also shows the connecting dialog.
            message_connect_device(tempDevice,isAuto);
        }
    }

    private BluetoothBinder mBinder = new BluetoothBinder();
}
