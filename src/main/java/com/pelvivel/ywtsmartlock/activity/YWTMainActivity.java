/*
 * Drives the main lock screen: it starts and binds the Bluetooth service, reacts to its scan,
 * connection and certification callbacks, and turns button taps into lock commands. Outgoing
 * packets go through bluetoothBinder.sendDataBinder tagged "main". Replies come back as local
 * broadcasts, are filtered by that tag, and are parsed on a background HandlerThread. The parsers
 * update the shared HYUserInformation singleton and the fields for connection, lock state and
 * battery, then push any view changes to the main thread through uiHandler. A successful
 * certification chains further requests: lock state, then parameters for a main admin, then the
 * dynamic password list.
 */
package com.pelvivel.ywtsmartlock.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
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
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvivel.ywtsmartlock.R;
import com.pelvivel.ywtsmartlock.adapter.HYDeviceListAdapter;
import com.pelvivel.ywtsmartlock.interfacepacket.HYBluetoothManagerCallback;
import com.pelvivel.ywtsmartlock.model.HYBluetoothDevice;
import com.pelvivel.ywtsmartlock.until.HYBlueToothPacket;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager;
import com.pelvivel.ywtsmartlock.until.HYBluetoothManager.CommandType;
import com.pelvivel.ywtsmartlock.until.HYHomeWatcher;
import com.pelvivel.ywtsmartlock.until.HYMainHandler;
import com.pelvivel.ywtsmartlock.until.HYUserInformation;
import com.pelvivel.ywtsmartlock.until.RegisterType;
import com.pelvivel.ywtsmartlock.until.UserType;

import java.util.ArrayList;

/**
 * Holds the lock's connection, lock state and battery level in fields. The setters write these
 * from the reply thread but never touch views directly; they post any view change to the main
 * looper.
 */
public class YWTMainActivity extends HYBaseActivity {

    /**
     * The only message kind the background handler understands; mDataReceiver sets it and
     * messageCallback ignores any other value.
     */
    private static final int MESSAGE_RECEIVE_DATA = 1;//接收数据

    /**
     * These byte values are compared directly with the lock-state byte in lock, unlock and query
     * replies, so they must match the values the device sends.
     */
    public static class LockState {
        public static final byte kLockStateNone = 0;
        public static final byte kLockStateLock = 1;//锁
        public static final byte kLockStateUnLock = 2;//开
    }

    private LocalBroadcastManager localBroadcastManager; //本地广播
    private HYHomeWatcher homeWatcher;
    //ui
    private AppCompatTextView nameText,lockStateText;
    private AppCompatImageButton lockButton;
    private AppCompatImageView batteryView,connectStateIcon;
    //ui
    private AlertDialog deviceListAlertDialog,passwordAlertDialog;
    private View passwordAlertDialogView;
    //蓝牙服务
    private boolean lockConnectState = false; //连接状态
    /**
     * Starts as None and is reset to None on disconnect. message_receive_query_lock_state relies
     * on that reset to decide when to fetch parameters again.
     */
    private byte lockState = LockState.kLockStateNone; //锁状态
    /**
     * Holds the absolute value of a signed reply byte, so it is never negative.
     */
    private int currentBattery = 0;//当前电池电量

    private Intent startIntent;
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    HYBluetoothManagerCallback bluetoothManagerCallback;
    //蓝牙服务
    private HYDeviceListAdapter deviceListAdapter;
    //数据
    private boolean isOneLoading;
    /**
     * Stays 0 until the first window focus records the measured size; setBattery scales against
     * these values, so a battery reply before then produces a zero-width bar.
     */
    private float batteryViewWidth,batteryViewHeight;
    //用户信息
    private HYUserInformation mUserInformation;

    /**
     * messageHandler runs on its own HandlerThread so reply parsing stays off the main thread;
     * uiHandler targets the main looper for every view update.
     */
    private Handler messageHandler,uiHandler;

    public boolean isLockConnectState() {
        return lockConnectState;
    }

    /**
     * Runs on whichever thread reports the change and only posts the icon and title updates. When
     * connected, the title shows the bound device's name with its first four characters dropped.
     */
    public void setLockConnectState(boolean lockConnectState) {

        this.lockConnectState = lockConnectState;
        HYBlueToothPacket.println("lockConnectState:"+lockConnectState);

        if (!lockConnectState){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectStateIcon.setImageResource(R.drawable.disconnect);
                    lockButton.setImageResource(R.drawable.ywtnolock);
                }
            });
        }else{
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectStateIcon.setImageResource(R.drawable.connected);
                    lockButton.setImageResource(R.drawable.ywtnolock);
                    nameText.setText(bluetoothBinder.getBluetoothDevice().getName().substring(4));
                }
            });
        }
    }

    public byte getLockState() {
        return lockState;
    }

    /**
     * Values other than Lock and UnLock, including None, are stored but leave the text and button
     * image unchanged.
     */
    public void setLockState(byte lockState) {

        this.lockState = lockState;
        HYBlueToothPacket.println("lockState:"+lockState);

        if (lockState == LockState.kLockStateLock) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lockStateText.setText(R.string.app_lockclose);
                    lockButton.setImageResource(R.drawable.ywtlock);
                }
            });
        }else if (lockState == LockState.kLockStateUnLock) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lockStateText.setText(R.string.app_lockopen);
                    lockButton.setImageResource(R.drawable.ywtunlock);
                }
            });
        }
    }

    public int getCurrentBattery() {
        return currentBattery;
    }

    /**
     * The value is captured as final so the posted Runnable draws the level that was reported,
     * even if another reply changes the field first.
     */
    public void setCurrentBattery(final int currentBattery) {
        this.currentBattery = currentBattery;
        HYBlueToothPacket.println("currentBattery:"+currentBattery);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                setBattery(currentBattery);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HYBlueToothPacket.println("MainActivity启动成功");
        setContentView(R.layout.activity_main);

        // The thread's looper is quit in onDestroy. Without that, the thread would outlive the
        // activity.
        HandlerThread handlerThread = new HandlerThread("MainHandlerThread");
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper(),messageCallback);
        uiHandler = new Handler(Looper.getMainLooper(),uiCallback);

        nameText = findViewById(R.id.tv_title);
        lockButton = findViewById(R.id.lockButton);
        lockStateText = findViewById(R.id.lockStateText);
        batteryView = findViewById(R.id.battery_view);
        connectStateIcon = findViewById(R.id.connectStateIcon);

        //监听Home是否点击
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mUserInformation = HYUserInformation.getInstance(this);
        // Home presses are turned into ENTERBACKGROUND local broadcasts by homePressedListener;
        // stopWatch in onDestroy pairs with this startWatch.
        homeWatcher = new HYHomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);
        homeWatcher.startWatch();

        //数据
        startIntent = new Intent(this,HYBluetoothManager.class);
        startService(startIntent);
        // The service is both started and bound, so unbinding alone does not end it; onDestroy
        // stops it explicitly. bluetoothBinder stays null until onServiceConnected runs.
        bindService(startIntent,connection, Context.BIND_AUTO_CREATE);
        bluetoothManagerCallback = new HYBluetoothManagerCallback() {
            // Each scan result builds a fresh adapter, which showDeviceListAlertDialog then
            // installs in the dialog or uses to dismiss it when the list is empty.
            @Override
            public void scanDeviceChange(ArrayList<HYBluetoothDevice> bluetoothDeviceList) {
                deviceListAdapter = new HYDeviceListAdapter(YWTMainActivity.this,bluetoothDeviceList);
                showDeviceListAlertDialog();
            }

            // On disconnect the lock state drops to None, which later allows a fresh parameter
            // query after reconnecting and certifying.
            @Override
            public void bluetoothConnectedStateChange(boolean connected) {
                setLockConnectState(connected);
                if (!connected){
                    setLockState(LockState.kLockStateNone);
                }
            }

            @Override
            public void bluetoothNameChange(String name) {
            }

            @Override
            public void startCertification() {
                // With no stored password the register type is forced to None. The next step then
                // clears shouldCertification, and the flow ends at the password prompt.
                if (mUserInformation.getUserPassword(null) == null){
                    mUserInformation.setRegisterType(RegisterType.kRegisterTypeNone,null);
                }
                if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone){
                    mUserInformation.setShouldCertification(false);
                }else{
                    mUserInformation.setShouldCertification(true);
                }

                // When certification is needed and not yet done, the flag is cleared before
                // sending, so a repeated callback does not send a second certification packet.
                // Otherwise the code either closes an open alert or, for register type None, asks
                // for a password on the main thread.
                if (mUserInformation.isShouldCertification() == true){
                    if (mUserInformation.isCertification() == false){
                        mUserInformation.setShouldCertification(false);
                        message_send_certification();
                    }else{
                        HYBlueToothPacket.closeAlertDialog();
                    }
                }else{
                    if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone){
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                enterPassword();
                            }
                        });
                    }else{
                        HYBlueToothPacket.closeAlertDialog();
                    }
                }
            }
        };
        // Receives service replies as local broadcasts; the action string comes from resources, so
        // it must match what the service sends.
        IntentFilter intentFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(mDataReceiver,intentFilter);

        // Unlike the data receiver, this one is registered system-wide, so notify broadcasts
        // arrive through the normal broadcast mechanism.
        IntentFilter notificationFilter = new IntentFilter("YwtSmartLockID");
        registerReceiver(mNotificationReceiver,notificationFilter);
        //首次加载
        isOneLoading = true;

        // The dialog can be left only through its single button, which opens the privacy policy
        // screen; this activity does not record agreement itself.
        if (!mUserInformation.isAgreePrivacyPolicy()) {
            AlertDialog privacyAlertDialog = new AlertDialog
                    .Builder(YWTMainActivity.this)
                    .setTitle(R.string.app_seeprivacypolicy)
                    .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent privacyIntent = new Intent(YWTMainActivity.this, YWTPrivacyPolicyActivity.class);
                            startActivity(privacyIntent);
                        }
                    }).create();
            privacyAlertDialog.setCanceledOnTouchOutside(false);
            privacyAlertDialog.setCancelable(false);
            privacyAlertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due finish before the background looper stops.
        // Receivers are unregistered afterwards, so a late broadcast can still post to the handler
        // in between.
        messageHandler.getLooper().quitSafely();
        HYBlueToothPacket.println("MainActivityonDestroy");
        homeWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(mDataReceiver);
        unregisterReceiver(mNotificationReceiver);
        unbindService(connection);
        //关闭服务
        stopService(startIntent);
    }

    /**
     * The first focus is the earliest point here where batteryView has a measured size. Later
     * focuses, such as returning from another screen, trigger a rescan only when the removeData
     * flag was set elsewhere, and they clear that flag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mUserInformation.setMainActivityLoading(true);
            if (isOneLoading) {
                isOneLoading = false;
                batteryViewWidth = batteryView.getWidth();
                batteryViewHeight = batteryView.getHeight();
            }else{
                if (mUserInformation.isRemoveData() == true){
                    mUserInformation.setRemoveData(false);
                    if (bluetoothBinder != null) {
                        bluetoothBinder.scanDeviceBinder(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 24 comes from moreAction. Only result 25 from that screen shows the exiting
        // dialog and ends the app.
        if ((requestCode == 24)&&(resultCode == 25)){
            HYBlueToothPacket.showLoadingDialog(YWTMainActivity.this,getString(R.string.app_exiting));
            onExit();
        }
    }

    public void moreAction(View view){
        Intent moreIntent = new Intent(YWTMainActivity.this,YWTMoreActivity.class);
        // The returned result is handled in onActivityResult.
        startActivityForResult(moreIntent,24);
    }

    /**
     * Sets the list flag before scanning; the scan results come back through scanDeviceChange,
     * which shows the picker dialog.
     */
    public void listAction(View view){
        mUserInformation.setShouldScanning(true);
        mUserInformation.setList(true);
        bluetoothBinder.scanDeviceBinder(true);
    }

    public void lockAction(View view){
        // With no device or GATT connection, a tap starts a scan instead of sending anything.
        if ((bluetoothBinder.getBluetoothDevice() == null)||(bluetoothBinder.getBluetoothGatt() == null)){
            mUserInformation.setShouldScanning(true);
            bluetoothBinder.scanDeviceBinder(true);
        }else{
            // When not yet certified, a tap runs certification first. shouldCertification mirrors
            // whether a register type exists, as in the startCertification callback.
            if (mUserInformation.isCertification() == false){
                if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone){
                    mUserInformation.setShouldCertification(false);
                }else{
                    mUserInformation.setShouldCertification(true);
                }
                bluetoothBinder.startCertificationBinder();
            }else{
                // The button stays disabled until the lock or unlock reply, or its timeout, is
                // handled; both reply handlers re-enable it on the main thread.
                lockButton.setEnabled(false);
                // Any state other than Lock, including None right after connecting, sends a lock
                // command. For example, state 1 sends unlock, while state 2 or 0 sends lock.
                if (getLockState() == LockState.kLockStateLock){
                    message_send_unlock();
                }else{
                    message_send_lock();
                }
            }
        }
    }

    /**
     * Each button passes the connection, certification and admin checks first. The touch, password
     * and ID card buttons also need the capability flag that message_receive_query_parameter set
     * from the lock's reply.
     */
    public void buttonsAction(View view){

        Intent intent = null;
        switch (view.getId()){
            case R.id.button1:
                if (checkCertificationAndConnected(true)){
                    if (mUserInformation.isSupportTouch()){
                        intent = new Intent(this, YWTTouchActivity.class);
                    }else{
                        HYBlueToothPacket.showAlertDialog(YWTMainActivity.this, getString(R.string.main_nonTouch));
                    }
                }
                break;
            case R.id.button2:
                if (checkCertificationAndConnected(true)){
                    intent = new Intent(this, YWTAdminActivity.class);
                }
                break;
            case R.id.button3:
                if (checkCertificationAndConnected(true)){
                    if (mUserInformation.isSupportPassword()){
                        intent = new Intent(this, YWTPasswordActivity.class);
                    }else{
                        HYBlueToothPacket.showAlertDialog(YWTMainActivity.this, getString(R.string.main_nonPassword));
                    }
                }
                break;
            case R.id.button4:
                if (checkCertificationAndConnected(true)){
                    if (mUserInformation.isSupportIDCard()){
                        intent = new Intent(this, YWTIDCardActivity.class);
                    }else{
                        HYBlueToothPacket.showAlertDialog(YWTMainActivity.this, getString(R.string.main_nonIDCard));
                    }
                }
                break;
        }
        if (intent != null){
            startActivity(intent);
        }
    }

    /**
     * The checks run in a fixed order and return at the first failure, so the user sees only one
     * alert: no connection, then not certified, then not the main admin. Every caller in this file
     * passes true.
     */
    private boolean checkCertificationAndConnected(boolean checkAuth){
        if ((bluetoothBinder.getBluetoothDevice() == null)||(bluetoothBinder.getBluetoothGatt() == null)){
            HYBlueToothPacket.showAlertDialog(YWTMainActivity.this, getString(R.string.app_noConnectBluetooth));
            return false;
        }
        if (mUserInformation.isCertification() == false){
            HYBlueToothPacket.showAlertDialog(YWTMainActivity.this, getString(R.string.app_noCertification));
            return false;
        }
        if (checkAuth){
            if (mUserInformation.getUserType(null) != UserType.kUserTypeMainAdmin){
                HYBlueToothPacket.showAlertDialog(YWTMainActivity.this, getString(R.string.app_noAdministrator));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the background thread. It drops messages without the "main" tag and dispatches by
     * command type. The two certification replies are accepted only while uncertified and in the
     * matching register type, and every other reply only after certification.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MESSAGE_RECEIVE_DATA){
                Bundle data = message.getData();
                byte outData = data.getByte("outData");
                byte[] datas = data.getByteArray("data");
                byte type = data.getByte("type");
                String arg1 = data.getString("arg1");
                // Broadcasts are already filtered by tag in mDataReceiver; this repeats the check
                // for anything sent to the handler directly.
                if (arg1==null){
                    return false;
                }
                if (!arg1.equals("main")) {
                    return false;
                }
                // A type with no branch here is ignored, and the callback always returns false.
                if (type == CommandType.COMMAND_SEND_ONE_CERTIFICATION){//首次认证
                    if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeSave){
                        if (!mUserInformation.isCertification()){
                            message_receive_onceCertification(outData,datas);
                        }
                    }
                }else if (type == CommandType.COMMAND_SEND_CERTIFICATION){//认证
                    if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeCertification){
                        if (!mUserInformation.isCertification()){
                            message_receive_certification(outData,datas);
                        }
                    }
                }else if (type == CommandType.COMMAND_SEND_UNLOCK){//开锁
                    if (mUserInformation.isCertification()){
                        message_receive_unlock(outData,datas);
                    }
                }else if (type == CommandType.COMMAND_SEND_LOCK){//关锁
                    if (mUserInformation.isCertification()){
                        message_receive_lock(outData,datas);
                    }
                }else if (type == CommandType.COMMAND_OBTAIN_PASSWORD){//获取动态密码
                    if (mUserInformation.isCertification()){
                        message_receive_obtion_password(outData,datas);
                    }
                }else if (type == CommandType.COMMAND_QUERY_PARAMETER){//获取参数
                    if (mUserInformation.isCertification()){
                        message_receive_query_parameter(outData,datas);
                    }
                }else if (type == CommandType.COMMAND_QUERY_LOCK_STATE){//获取锁状态
                    if (mUserInformation.isCertification()){
                        message_receive_query_lock_state(outData,datas);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Nothing is sent to uiHandler as a Message here; it is used only for post, so this callback
     * returns false.
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    };

    //ui
    private void showDeviceListAlertDialog(){
        // The dialog is built once and then reused; it is handed each new adapter, so the rows it
        // shows are the ones a click reads.
        if (deviceListAdapter.getCount() != 0){
            // The click listener reads deviceListAdapter, the field, when clicked. That gives the
            // latest adapter even though the listener was created with the first one.
            if (deviceListAlertDialog == null){
                AlertDialog.Builder scanListBuilder = new AlertDialog.Builder(YWTMainActivity.this)
                        .setAdapter(deviceListAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bluetoothBinder.stopScanBinder();
                                BluetoothDevice bluetoothDevice = deviceListAdapter.getDevice(which).getBluetoothDevice();
                                bluetoothBinder.connectDeviceBinder(bluetoothDevice, false);
                            }
                        });
                deviceListAlertDialog = scanListBuilder.create();
                deviceListAlertDialog.setCanceledOnTouchOutside(false);
            } else {
                // Swaps in the new adapter on the existing list view instead of rebuilding the
                // dialog.
                deviceListAlertDialog.getListView().setAdapter(deviceListAdapter);
            }
            deviceListAlertDialog.show();
        }else{
            // An empty scan result closes a dialog left open from an earlier scan.
            if (deviceListAlertDialog != null){
                deviceListAlertDialog.cancel();
            }
        }
    }

    /**
     * Reached on the main thread from startCertification and from the error dialog's confirm
     * button. It closes any loading dialog so the password prompt is not hidden behind it.
     */
    private void enterPassword(){
        // The view is inflated once and reused. The dialog is also built once, so the EditText
        // captured by its listener is always the one shown.
        if (passwordAlertDialogView == null) {
            passwordAlertDialogView = LayoutInflater.from(YWTMainActivity.this).inflate(R.layout.alert_check_password, null);
        }
        final AppCompatEditText editText = passwordAlertDialogView.findViewById(R.id.checkPassword_text);

        if (passwordAlertDialog == null){
            passwordAlertDialog = new AlertDialog.Builder(YWTMainActivity.this)
                    .setTitle(R.string.main_enterPassword_title)
                    .setView(passwordAlertDialogView)
                    .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = editText.getEditableText().toString();
                            boolean isChecked = false;
                            String messageType = null;
                            // Password type 6 accepts exactly six characters, and any other type
                            // accepts six to eight. For example, "1234567" passes only when the
                            // type is not 6. The message type picks which error text
                            // showErrorAction shows.
                            int passwordType = mUserInformation.getPasswordType();
                            if (passwordType == 6){
                                messageType = "1";
                                if (password.length() == 6){
                                    isChecked = true;
                                }
                            }else{
                                messageType = "2";
                                if ((password.length() <= 8) && (password.length() >= 6)){
                                    isChecked = true;
                                }
                            }

                            // A valid entry is stored with register type Save, so
                            // message_send_certification sends it as a first certification. An
                            // invalid entry shows an error whose confirm button reopens this
                            // prompt.
                            if (isChecked){
                                mUserInformation.setUserPassword(password,null);
                                mUserInformation.setShouldCertification(true);
                                mUserInformation.setRegisterType(RegisterType.kRegisterTypeSave,null);
                                bluetoothBinder.startCertificationBinder();
                            }else{
                                showErrorAction(messageType);
                            }
                        }
                    }).setPositiveButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
        }
        passwordAlertDialog.setCanceledOnTouchOutside(false);
        if (!passwordAlertDialog.isShowing()){
            passwordAlertDialog.show();
        }
        HYBlueToothPacket.closeLoadingDialog();
    }

    /**
     * An unknown message type leaves the title empty. The dialog can only be closed with its
     * confirm button, which always returns to the password prompt.
     */
    private void showErrorAction(String messageType){
        String message = "";
        if ("1".equals(messageType)){
            message = getString(R.string.main_showError_title1);
        }else if ("2".equals(messageType)){
            message = getString(R.string.main_showError_title2);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(YWTMainActivity.this)
                .setTitle(message)
                .setNegativeButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterPassword();
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    //ui
    //蓝牙连接回调
    private ServiceConnection connection = new ServiceConnection() {
        // Clearing the binder here means calls that use it after an unexpected service loss will
        // see null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HYBlueToothPacket.println("服务绑定成功");
            // The cast works only because the service runs in this process and returns its own
            // binder type.
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder)service;
            bluetoothBinder.subscribeBluetoothManagerCallback(bluetoothManagerCallback,YWTMainActivity.this);
            mUserInformation.setShouldScanning(true);
            // Connecting immediately starts a scan with false, the same argument used after data
            // removal; listAction passes true.
            bluetoothBinder.scanDeviceBinder(false);
        }
    };

    //包回调
    private void message_receive_onceCertification(byte outData,byte[] data){
        // A timeout closes the loading dialog and shows a toast without changing certification
        // state.
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_onceCertification_timeout),1);
            HYBlueToothPacket.closeLoadingDialog();
        }else{
            if (data!=null){
                HYBlueToothPacket.println("首次认证回复:"+HYBlueToothPacket.bytesToString(data));
                HYBlueToothPacket.closeLoadingDialog();
                // Reply layout: index 0 is the error code, the id key starts at index 1, index 3
                // is the user index and index 4 is the battery.
                byte errorCode = data[0];
                if (errorCode == 0){
                    byte[] idKey = HYBlueToothPacket.subByteWithRange(data,1,2);
                    byte userIndex = data[3];
                    // The battery byte is signed, so Math.abs keeps the level non-negative; for
                    // example, a byte of -100 is shown as 100.
                    int battery = data[4];
                    battery = Math.abs(battery);

                    setCurrentBattery(battery);
                    mUserInformation.setUserType(userIndex,null);
                    // A user index of -1 saves no key and resets the register type to None. Any
                    // other index stores the key and switches to register type Certification, so
                    // later connections send the key instead of the password.
                    if (userIndex != -1){
                        mUserInformation.setID_Key(idKey,null);
                        mUserInformation.setRegisterType(RegisterType.kRegisterTypeCertification,null);
                        // When user index 1 still has the default password checked here, a toast
                        // asks the user to change it.
                        if ((userIndex == 1) && (mUserInformation.getUserPassword(null).equals("123456"))){
                            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_onceCertification_modifyPassword));
                        }
                    }else{
                        mUserInformation.setRegisterType(RegisterType.kRegisterTypeNone,null);
                    }
                    // Certification is marked successful in both branches above, and the
                    // lock-state query starts the chain of follow-up requests.
                    mUserInformation.setCertification(true);//认证成功
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_onceCertification_success),1);
                    message_query_lock_state();
                }else{
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_onceCertification_failed),1);
                    mUserInformation.setRegisterType(RegisterType.kRegisterTypeNone,null);
                    mUserInformation.setShouldCertification(false);
                    bluetoothBinder.startCertificationBinder();
                }
            }
        }
    }

    /**
     * The reply to a key-based certification is shorter than the first-certification reply: index
     * 0 is the error code and index 1 is the battery.
     */
    private void message_receive_certification(byte outData,byte[] data){
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_certification_timeout),1);
        }else{
            if (data!=null) {
                HYBlueToothPacket.println("认证回复:"+HYBlueToothPacket.bytesToString(data));
                HYBlueToothPacket.closeLoadingDialog();
                byte errorCode = data[0];
                if (errorCode == 0) {
                    int battery = data[1];
                    battery = Math.abs(battery);
                    setCurrentBattery(battery);
                    mUserInformation.setCertification(true);//认证成功
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_certification_success),1);
                    message_query_lock_state();
                }else{
                    // A rejected key drops the register type to None, so the stored key is no
                    // longer used and the user is asked for the password again.
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_certification_failed),1);
                    mUserInformation.setRegisterType(RegisterType.kRegisterTypeNone,null);
                    mUserInformation.setShouldCertification(false);
                    bluetoothBinder.startCertificationBinder();
                }
            }
        }
    }

    /**
     * Success carries the battery at index 1 and the new lock state at index 2. On failure, index
     * 1 holds a detail code: 11 and 20 each select their own toast, and any other value gives the
     * generic failure toast.
     */
    private void message_receive_unlock(byte outData,byte[] data){
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_unlock_timeout),1);
        }else{
            if (data!=null) {
                HYBlueToothPacket.println("开锁回复:"+HYBlueToothPacket.bytesToString(data));
                byte errorCode = data[0];
                if (errorCode == 0) {
                    int battery = data[1];
                    battery = Math.abs(battery);
                    setCurrentBattery(battery);
                    byte lockState = data[2];
                    setLockState(lockState);
                }else{
                    errorCode = data[1];
                    if (11 == errorCode){
                        HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_unlock_lockBusy),1);
                    }else if (20 == errorCode){
                        HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_unlock_opened),1);
                    }else{
                        HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_unlock_failed),1);
                    }
                }
            }
        }
        // Re-enables the button that lockAction disabled. It runs after every outcome, including a
        // timeout or null data, so the button cannot stay locked out.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                lockButton.setEnabled(true);
            }
        });
    }

    /**
     * Same layout and error codes as the unlock reply, with lock-specific toasts, and the same
     * unconditional re-enable at the end.
     */
    private void message_receive_lock(byte outData,byte[] data){
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_lock_timeout),1);
        }else{
            if (data!=null) {
                HYBlueToothPacket.println("关锁回复:"+HYBlueToothPacket.bytesToString(data));
                byte errorCode = data[0];
                if (errorCode == 0) {
                    int battery = data[1];
                    battery = Math.abs(battery);
                    setCurrentBattery(battery);
                    byte lockState = data[2];
                    setLockState(lockState);
                }else{
                    errorCode = data[1];
                    if (11 == errorCode){
                        HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_lock_lockBusy),1);
                    }else if (20 == errorCode){
                        HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.mian_receive_lock_closed),1);
                    }else{
                        HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_lock_failed),1);
                    }
                }
            }
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                lockButton.setEnabled(true);
            }
        });
    }

    /**
     * Reply layout: index 0 is the error code, index 1 is the lock state and index 2 is the
     * battery.
     */
    private void message_receive_query_lock_state(byte outData,byte[] data){
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_query_lock_state_timeout),1);
        }else{
            if (data!=null) {
                HYBlueToothPacket.println("查询锁状态回复:"+HYBlueToothPacket.bytesToString(data));
                byte errorCode = data[0];
                if (errorCode == 0) {
                    // The old state is read before it is overwritten. Parameters are therefore
                    // fetched only on the first report after start or disconnect, and only for the
                    // main admin, which then also triggers the password download.
                    if ((getLockState() == LockState.kLockStateNone)&&(mUserInformation.getUserType(null) == UserType.kUserTypeMainAdmin)){
                        message_query_parameter();
                    }
                    byte lockState = data[1];
                    setLockState(lockState);
                    int currBattery = data[2];
                    currBattery = Math.abs(currBattery);
                    setCurrentBattery(currBattery);
                }else{
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_query_lock_state_failed),1);
                }
            }
        }
    }

    private void message_receive_obtion_password(byte outData,byte[] data){
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.closeLoadingDialog();
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_obtion_password_timeout),1);
        }else{
            if (data!=null) {
                HYBlueToothPacket.println("获取动态密码回复:"+HYBlueToothPacket.bytesToString(data));
                byte errorCode = data[0];
                if (errorCode == 0) {
                    // Expects 16 bytes: an error code followed by five 3-byte values.
                    ArrayList<String> temPasswordList = new ArrayList<String>(5);

                    // 5 passwords, 3 little-endian bytes each, zero-padded to 6 digits
                    for (int i = 0,len = 15;i < len;i+=3){
                        // Value k is read from bytes 1+3k to 3+3k, with the lowest byte first. For
                        // example, bytes 0x39 0x30 0x00 give 12345, which is then padded to
                        // "012345".
                        int currentAddress = i + 1;
                        int temPassword = 0;
                        int temPassword1 = data[currentAddress]&0xff;
                        currentAddress++;
                        int temPassword2 = (data[currentAddress]&0xff)<<8;
                        currentAddress++;
                        int temPassword3 = (data[currentAddress]&0xff)<<16;
                        temPassword = temPassword1 | temPassword2 | temPassword3;
                        String tem = String.valueOf(temPassword);
                        // Three bytes can hold up to 16777215, so values are never truncated; only
                        // results shorter than six digits gain leading zeros.
                        if (tem.length() < 6){
                            StringBuilder tem1 = new StringBuilder();
                            for (int j = 0,len1 = (6 - tem.length());j<len1;j++){
                                tem1.append("0");
                            }
                            tem = tem1.append(tem).toString();
                        }
                        temPasswordList.add(tem);
                    }
                    mUserInformation.setPasswordList(temPasswordList);
                }else{
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_obtion_password_failed),1);
                }
            }
        }
    }

    /**
     * Unlike the other handlers, a timeout here only shows a toast.
     */
    private void message_receive_query_parameter(byte outData,byte[] data){
        if (outData == HYBluetoothManager.DATA_COMMAND_TIMEOUT){
            HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_query_parameter_timeout),1);
        }else{
            if (data!=null) {
                HYBlueToothPacket.println("获取参数回复:"+HYBlueToothPacket.bytesToString(data));
                byte errorCode = data[0];
                if (errorCode == 0) {
                    // Reply layout: index 1 is the current touch count, indexes 2 to 5 are the
                    // maximum counts for touch, admin, password and ID card, index 6 holds
                    // capability flags and index 7 holds the version.
                    byte currTouchCount = data[1];
                    mUserInformation.setTouchCount(currTouchCount);
                    byte maxTouchCount = data[2];
                    mUserInformation.setTouchSum(maxTouchCount);
                    byte maxAdminCount = data[3];
                    mUserInformation.setAdminSum(maxAdminCount);
                    byte maxPasswordCount = data[4];
                    mUserInformation.setPasswordSum(maxPasswordCount);
                    byte maxIDCardCount = data[5];
                    mUserInformation.setIdcardSum(maxIDCardCount);
                    // Bit 7 enables touch, bit 6 passwords and bit 5 ID cards. For example, a
                    // state of 0xC0 enables touch and password but not ID card. Because state is a
                    // signed byte, bit 7 makes it negative, but the masks still isolate each bit.
                    byte state = data[6];
                    int isSupPassword = state & 64;
                    int isSupIdcard = state & 32;
                    mUserInformation.setSupportTouch(((state & 128) == 128));
                    mUserInformation.setSupportPassword(isSupPassword == 64);
                    mUserInformation.setSupportIDCard(isSupIdcard == 32);
                    byte version = data[7];
                    mUserInformation.setDeviceVersion(version);
                    // A successful parameter reply is what triggers the dynamic password request,
                    // the last step of the chain.
                    message_obtion_password();
                }else{
                    HYBlueToothPacket.showToast(YWTMainActivity.this,getString(R.string.main_receive_query_parameter_failed),1);
                }
            }
        }
    }
    //包回调
    //发包
    /*!
     * @brief 认证
     */
    private void message_send_certification(){
        // With no register type there is nothing to authenticate with, so no loading dialog
        // appears and no packet is sent.
        if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeNone){
            return;
        }
        HYBlueToothPacket.showLoadingDialog(YWTMainActivity.this,getString(R.string.main_send_cartification_start));
        // Defaults to the first-certification command; only the Certification branch switches it.
        byte type = CommandType.COMMAND_SEND_ONE_CERTIFICATION;
        byte[] app_packet_load = new byte[]{};
        byte[] datas = new byte[]{};
        if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeSave){//首次认证
            String password = mUserInformation.getUserPassword(null);
            // The password is sent as a number, not as text; a leading zero is lost here, and only
            // the non-6 form keeps the length.
            int tempPassword = Integer.parseInt(password);
            byte[] password_byte = new byte[]{};

            // Type 6 sends the low three bytes, lowest first. For example, 654321 is 0x09FBF1 and
            // goes out as F1 FB 09; any six-digit value fits in three bytes.
            if (mUserInformation.getPasswordType() == 6){
                int tempPassword_sum = tempPassword;

                byte tempByte_1 = (byte)tempPassword_sum;
                byte tempByte_2 = (byte)(tempPassword_sum >> 8);
                byte tempByte_3 = (byte)(tempPassword_sum >> 16);

                password_byte = new byte[]{tempByte_1,tempByte_2,tempByte_3};
            }else{
                // The length goes into the top four bits and the value into the rest, sent lowest
                // byte first. For example, "12345678" gives 0x80BC614E, sent as 4E 61 BC 80.
                byte password_len = (byte)password.length();
                int tempPassword_sum = tempPassword | (password_len << 28);

                byte tempByte_1 = (byte)tempPassword_sum;
                byte tempByte_2 = (byte)(tempPassword_sum >> 8);
                byte tempByte_3 = (byte)(tempPassword_sum >> 16);
                byte tempByte_4 = (byte)(tempPassword_sum >> 24);

                password_byte = new byte[]{tempByte_1,tempByte_2,tempByte_3,tempByte_4};
            }
            app_packet_load = HYBlueToothPacket.appendByteArray(app_packet_load,password_byte);
        }else if (mUserInformation.getRegisterType(null) == RegisterType.kRegisterTypeCertification){//认证
            type = CommandType.COMMAND_SEND_CERTIFICATION;
            byte userType = (byte)mUserInformation.getUserType(null);
            app_packet_load = HYBlueToothPacket.appendByte(app_packet_load,userType);
            byte[] id_key = mUserInformation.getID_Key(null);
            app_packet_load = HYBlueToothPacket.appendByteArray(app_packet_load,id_key);
        }
        // Every certification packet ends with the current time bytes after the command-specific
        // payload.
        datas = HYBlueToothPacket.appendByteArray(datas,app_packet_load);
        byte[] currentTimeByte = HYBlueToothPacket.getCurrentTimeByte();
        datas = HYBlueToothPacket.appendByteArray(datas,currentTimeByte);
        // The "main" tag is what lets mDataReceiver and messageCallback pick out the reply.
        bluetoothBinder.sendDataBinder(type,datas,"main");
    }

    /**
     * Sent only after a successful parameter reply; the reply fills the password list in
     * HYUserInformation.
     */
    private void message_obtion_password(){

        byte[] datas = new byte[]{};
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_OBTAIN_PASSWORD,datas,"main");
    }

    /**
     * The unlock and lock packets carry only the current time bytes; the command type alone
     * selects the action.
     */
    private void message_send_unlock(){
        byte[] app_packet_load = new byte[]{};
        byte[] currentTimeByte = HYBlueToothPacket.getCurrentTimeByte();
        byte[] datas = HYBlueToothPacket.appendByteArray(app_packet_load,currentTimeByte);
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_SEND_UNLOCK,datas,"main");
    }

    private void message_send_lock(){
        byte[] app_packet_load = new byte[]{};
        byte[] currentTimeByte = HYBlueToothPacket.getCurrentTimeByte();
        byte[] datas = HYBlueToothPacket.appendByteArray(app_packet_load,currentTimeByte);
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_SEND_LOCK,datas,"main");
    }

    /**
     * Sent after each successful certification; its reply can start the parameter and password
     * requests.
     */
    private void message_query_lock_state(){
        byte[] datas = new byte[]{};
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_LOCK_STATE,datas,"main");
    }

    private void message_query_parameter(){

        byte[] datas = new byte[]{};
        bluetoothBinder.sendDataBinder(CommandType.COMMAND_QUERY_PARAMETER,datas,"main");
    }
    //发包
    //广播
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so it only filters by tag and hands the whole extras bundle to
        // the background handler.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras or without the "main" tag are dropped, such as replies
            // meant for other screens.
            if (intent.getExtras() == null){
                return;
            }

            String arg1 = intent.getExtras().getString("arg1");

            if (arg1==null){
                return;
            }
            if (!arg1.equals("main")) {
                return;
            }
            Message message = Message.obtain();
            message.what = MESSAGE_RECEIVE_DATA;
            message.setData(intent.getExtras());
            // The bundle carries outData, data, type and arg1, which messageCallback reads back by
            // those keys.
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Reacts only to broadcasts whose arg1 is "notify"; any other value is ignored.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() == null){
                return;
            }

            String arg1 = intent.getExtras().getString("arg1");

            if (arg1==null){
                return;
            }
            if (!arg1.equals("notify")) {
                return;
            }

            // The vibration is started from the background thread rather than the main thread.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Android reads the pattern as alternating wait and vibrate durations in
                    // milliseconds, with the waits getting shorter and the vibrations longer. A
                    // repeat index of -1 plays it once.
                    long[] pattern={800,1000,700,2000,600,3000,500,4000,500,5000};
                    vibrator.vibrate(pattern,-1);
                }
            });
        }
    };
    //广播
    //电池图标设置
    private void setBattery(float battery){
        // A level of 20 or below colours the bar red; anything higher colours it green.
        if (battery <= 20){
            batteryView.setBackgroundColor(getResources().getColor(R.color.colorRed));
        }else{
            batteryView.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        }
        // The width scales linearly with the level. For example, 45 with a stored width of 200
        // gives 90 pixels, and values above 100 would draw wider than the original bar.
        int resultWidth = (int)(battery / 100 * batteryViewWidth) ;
        // Fresh layout params with fixed margins are built on every update, so any margins set in
        // the layout file are replaced by these.
        ViewGroup.MarginLayoutParams batteryLayoutParams = new ViewGroup.MarginLayoutParams(batteryView.getLayoutParams());
        batteryLayoutParams.leftMargin = 3;
        batteryLayoutParams.topMargin = 3;
        batteryLayoutParams.rightMargin = 7;
        batteryLayoutParams.bottomMargin = 3;
        // The height is reset to the value measured at first focus, so only the width changes
        // between updates.
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(batteryLayoutParams);
        layoutParams.height = (int)batteryViewHeight;
        layoutParams.width = resultWidth;
        batteryView.setLayoutParams(layoutParams);
    }

    /**
     * A native method implemented in native code.
     */
    public native String stringFromJNI();
    //Home键
    HYHomeWatcher.OnHomePressedListener homePressedListener = new HYHomeWatcher.OnHomePressedListener() {
        // A short and a long Home press both send the same broadcast.
        @Override
        public void onHomePressed() {
            /**
             * 发送本地广播，通知服务进入后台运行
             */

            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onHomeLongPressed() {
            /**
             * 发送本地广播，通知服务进入后台运行
             */

            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);
        }
    };

    //退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back starts the delayed exit, and the key is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onExit();
        }

        // The default handling for Back also closes the activity before the delayed exit runs.
        return super.onKeyDown(keyCode, event);
    }

    private void onExit(){
        // The delay gives the exiting dialog and finish time to run before the process ends.
        HYMainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Ending the process means onDestroy may not run its cleanup.
                System.exit(0);
            }
        },500);
    }
}
