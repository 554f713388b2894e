/*
 * Keeps a remembered list of BLE devices and shows their combined live readings. The list is
 * restored from the "name,address;" string saved under BLE_MAC_LIST. A BluetoothRegulate is opened
 * per address and kept in bleCombination, and each entry shows state 1 connecting, 2 connected or
 * 3 failed. While resumed, runnableSendTime sends a read package to each connected device every
 * 5000 ms. The RUNINFO broadcast then folds the per-device values from DataAnalysisHelper's state
 * map into the gauge and the A, V and W labels, combined according to CONNECT_TYPE 0, 1 or 2. A
 * BLE scan collects devices whose names contain "DL" into searchBle, and other screens reach this
 * instance through getInstance.
 */
package com.inuker.bluetooth.NEWBLE;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.ClientManager;
import com.inuker.bluetooth.R;
import com.inuker.bluetooth.SharedPreferencesUtil;
import com.inuker.bluetooth.adapter.DeviceRecordListAdapter;
import com.inuker.bluetooth.circleprogress.CircleProgress;
import com.inuker.bluetooth.circleprogress.DialProgress;
import com.inuker.bluetooth.circleprogress.utils.MiscUtil;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.BluetoothRegulate;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.MessageWrap;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.otaHelp.BluetoothLeClass;
import com.inuker.bluetooth.view.CheckDeveloperDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectTypeActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "ConnectTypeActivity";
    private static ConnectTypeActivity connectTypeActivity;
    /**
     * Returns the instance stored by the most recent onCreate, or null if none has run yet.
     */
    public static ConnectTypeActivity getInstance() {
        return connectTypeActivity;
    }

    private TextView tvVersion,tvNowValue, tvDYValue, tvDLValue, tvGLValue, tvSingleUnit, tvParallel, tvSeries, tvNumber;
    private LinearLayout llSingleUnit, llParallel, llSeries;
    private ImageView imgZhiZhen;
    private CircleProgress circle_progress_bar;
    private DialProgress dial_progress_bar;
    private ListView listView;
    private DeviceRecordListAdapter mAdapter;
    /**
     * The adapter shows this same list object, so every change to it is followed by
     * notifyDataSetChanged; its order is also the order rewritten into BLE_MAC_LIST.
     */
    public List<SearchResult> mDevices = new ArrayList<>();//一次已连接的MAC及蓝牙名的实体列表，用于显示列表界面
    /**
     * Keyed by the address string exactly as passed in. Every failure path removes the entry, so
     * that the next setBleCombination call for that address builds a new BluetoothRegulate instead
     * of returning early.
     */
    public HashMap<String, BluetoothRegulate> bleCombination = new HashMap<>();//已连接蓝牙的集合
    private SharedPreferences sharedPreferences;
    /**
     * Tap count and window start for the five-tap gesture on the version label handled in init.
     */
    private int iClickVersionCount = 0;
    private long firstClickVersionTime = 0;
    /**
     * Set when a list item is tapped; onNotifyRsp appends it to mDevices when skip is true and its
     * address is not yet listed.
     */
    public SearchResult nowSelectDevice = null;
    /**
     * True between onResume and onPause; when Bluetooth turns on, the state listener restarts the
     * scan only while this is true.
     */
    private boolean isShowListActivity = true;
    /**
     * Scan hits not already in mDevices, unique by address ignoring case; emptied on every
     * onResume and every searchState call.
     */
    public List<SearchResult> searchBle = new ArrayList<>();
    public BluetoothLeClass mBLE;
    /**
     * Assigned only in checkBlue, which onResume calls; the state listener, searchState and
     * onDestroy all use it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Substring that an advertised device name must contain for leScanCallback to keep the device.
     */
    private static final String strBLESign = "DL";
    private OnAddBLE onAddBLE;
    private BluetoothStateListener bluetoothStateListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_type);
        sharedPreferences = getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE);
        connectTypeActivity = this;

        // The listener is kept in a field so that onDestroy can unregister the same object.
        ClientManager.getClient().registerBluetoothStateListener(bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                // Turning Bluetooth off stops the scan; turning it on restarts the scan only while
                // this screen is resumed.
                if (!openOrClosed) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (isShowListActivity) {
                        searchDevice();
                    }
                }
                BluetoothLog.e(String.format("onBluetoothStateChanged %b", openOrClosed));
                // Each on/off change is also posted on EventBus, tagged with this action string,
                // for any subscriber.
                MessageWrap messageWrap = new MessageWrap("BROADCAST_RECVPIPE_TYPE_BLE_STATE", openOrClosed);
                EventBus.getDefault().post(messageWrap);
            }
        });
        // init finds the views that the receiver and the EventBus subscriber write to, and it
        // restores the device list.
        init();
        bindReceiver();
        EventBus.getDefault().register(this);
    }

    /**
     * Subscribes broadcastReceiver to in-app action strings sent by other classes; onReceive
     * branches on the action name.
     */
    private void bindReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO");
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V");
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_VERSION");
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_PWD");
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO");

        mContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Binds views and click handlers, attaches the adapter to mDevices, restores saved devices
     * through upBLEList and highlights the saved connection mode.
     */
    private void init() {
        tvVersion = findViewById(R.id.tvVersion);
        tvNowValue = findViewById(com.inuker.bluetooth.daliy.R.id.tvNowValue);
        circle_progress_bar = findViewById(com.inuker.bluetooth.daliy.R.id.circle_progress_bar);
        dial_progress_bar = findViewById(com.inuker.bluetooth.daliy.R.id.dial_progress_bar);
        imgZhiZhen = findViewById(com.inuker.bluetooth.daliy.R.id.imgZhiZhen);
        tvDYValue = findViewById(com.inuker.bluetooth.daliy.R.id.tvDYValue);
        tvDLValue = findViewById(com.inuker.bluetooth.daliy.R.id.tvDLValue);
        tvGLValue = findViewById(R.id.tvGLValue);
        llSingleUnit = findViewById(R.id.llSingleUnit);
        llSingleUnit.setOnClickListener(this);
        tvSingleUnit = findViewById(R.id.tvSingleUnit);
        llParallel = findViewById(R.id.llParallel);
        llParallel.setOnClickListener(this);
        tvParallel = findViewById(R.id.tvParallel);
        llSeries = findViewById(R.id.llSeries);
        llSeries.setOnClickListener(this);
        tvSeries = findViewById(R.id.tvSeries);
        tvNumber = findViewById(R.id.tvNumber);
        listView = findViewById(R.id.listview);

        tvVersion.setText("V " + getVersion(this));
        tvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window starts at the first tap after more than 3000 ms of quiet. For
                // example, taps at 0, 500, 1000, 1500 and 2000 ms reach a count of 5 and open
                // checkDeveloper, but a tap at 3500 ms after one at 0 ms restarts the count at 1.
                long now = System.currentTimeMillis();
                if (now - firstClickVersionTime > 3000) { firstClickVersionTime = now; iClickVersionCount = 0; }
                if (++iClickVersionCount == 5) { iClickVersionCount = 0; checkDeveloper(); }
            }
        });
        findViewById(R.id.tvYinSi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ServicePolicyInfoActivity.class);
                startActivity(intent);
            }
        });

        // The adapter reports row taps and state-button taps through the two callbacks below, both
        // by position in mDevices.
        mAdapter = new DeviceRecordListAdapter(ConnectTypeActivity.this, mDevices);
        listView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(new DeviceRecordListAdapter.OnItemClick() {
            @Override
            public void setOnItemClick(View view, int position) {
                // 状态：1：正在连接，2：已连接，3：连接失败
                if (mDevices.get(position).getState() != 2) {
                    // setBleCombination returns early when a regulator exists, so tapping a device
                    // that is still connecting does not open a second one.
                    setBleCombination(mDevices.get(position).getAddress(), false);
                    if (mDevices.get(position).getState() == 3) {
                        mDevices.get(position).setState(1);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Intent intent = new Intent(mContext, MainControlActivity.class);
                    startActivity(intent);
                }
                nowSelectDevice = mDevices.get(position);
            }

            @Override
            public void setOnItemStateClick(String mac, int state, int position) {
                if (state == 0) {
                    String connectType = getValueBySharedPreferences("CONNECT_TYPE");
                    if (!connectType.equals("0")) {
                        setBleCombination(mDevices.get(position).getAddress(), false);
                    }
                } else if (state == 2||state == 3) {
                    ClientManager.getClient().disconnect(mac);
                    // The removal is persisted by rebuilding the whole string. For example,
                    // remaining devices A/11 and B/22 give "A,11;B,22;".
                    mDevices.remove(position);
                    String recordMacString = "";
                    for (int i = 0; i < mDevices.size(); i++) {
                        recordMacString = recordMacString + mDevices.get(i).getName() + "," + mDevices.get(i).getAddress() + ";";
                    }
                    saveValueBySharedPreferences("BLE_MAC_LIST", recordMacString);
                    mAdapter.notifyDataSetChanged();
                    // The regulator is dropped too, so that adding this address again later
                    // creates a new one.
                    bleCombination.remove(mac);
                    tvNumber.setText(mDevices.size() + "");
                }
            }
        });

        upBLEList();
        String connectType = getValueBySharedPreferences("CONNECT_TYPE");//获取本次连接模式
        if (connectType != "") {
            // Highlights the saved mode tile; the value is 0, 1 or 2 as written by the select
            // methods.
            upConnectType(Integer.parseInt(connectType));//当前连接模式UI
        }
    }

    /**
     * 为指定蓝牙创建连接控制对象
     *
     * @param blAddress 蓝牙地址
     * @param skip      监听成功后是否跳转到主控界面
     */
    public void setBleCombination(final String blAddress, final boolean skip) {
        // Nothing is created when a regulator already exists for the address. Failure of the
        // connection, the MTU request or service discovery removes the entry and marks the device
        // 3. A reply to the notify request moves it to 2 when successful and to 3 when not.
        if (bleCombination.get(blAddress) == null) {
            BluetoothRegulate bleValue = new BluetoothRegulate(blAddress, mContext, new BluetoothRegulate.OnConnectListener() {
                @Override
                public void onBLEConnect(String mac, boolean isConnect) {
                    Log.e(TAG, "onBLEConnect: " + mac + isConnect);
                    if (!isConnect) {
                        bleCombination.remove(mac);
                        upBLEConnectState(mac, 3);
                    }
                }

                @Override
                public void onSetMTU(String mac, boolean isSetMTU) {
                    Log.e(TAG, "onSetMTU: " + mac + isSetMTU);
                    if (!isSetMTU) {
                        bleCombination.remove(mac);
                        upBLEConnectState(mac, 3);
                    }
                }

                @Override
                public void onGetServer(String mac, boolean isGetServer) {
                    Log.e(TAG, "onGetServer: " + mac + isGetServer);
                    if (!isGetServer) {
                        bleCombination.remove(mac);
                        upBLEConnectState(mac, 3);
                    }
                }

                @Override
                public void onNotifyRsp(String mac, boolean isRsp, String codeStr) {
                    // On success with skip set, MainControlActivity opens and nowSelectDevice is
                    // appended if its address is not listed. BLE_MAC_LIST is then rewritten in
                    // either case before the state changes to 2.
                    if (isRsp) {//监听成功
                        {
                            if (skip) {
                                Intent intent = new Intent(mContext, MainControlActivity.class);
                                startActivity(intent);
                                boolean isHaveData = false;
                                for (int i = 0; i < mDevices.size(); i++) {
                                    if (mDevices.get(i).getAddress().equalsIgnoreCase(mac)) {
                                        isHaveData = true;
                                        break;
                                    }
                                }
                                if (!isHaveData) {
                                    mDevices.add(nowSelectDevice);
                                }
                            }
                            String recordMacString = "";
                            for (int i = 0; i < mDevices.size(); i++) {
                                recordMacString = recordMacString + mDevices.get(i).getName() + "," + mDevices.get(i).getAddress() + ";";
                            }
                            saveValueBySharedPreferences("BLE_MAC_LIST", recordMacString);
                            // upBLEConnectState shows 2 only while bleCombination still holds this
                            // address, which it does here.
                            upBLEConnectState(mac, 2);
                        }
                    } else {//监听失败
                        // The code from the regulator is shown with the failure text, and the
                        // entry is dropped so that a retry starts fresh.
                        showToast(getString(R.string.guangbo_shibai) + ",code：" + codeStr);
                        bleCombination.remove(mac);

                        upBLEConnectState(mac, 3);
                    }
                    // The loading dialog is closed whether listening succeeded or failed.
                    loadingDialog.dismissAndTime();
                }

                @Override
                public void onNotifyOTA(String mac, boolean isRsp, byte[] responseData) {
                    // OTA reply bytes and the sender's address are rebroadcast as BROADCAST_OTA
                    // for whichever receiver handles the update.
                    Intent intentBroadcast = new Intent("BROADCAST_OTA");
                    intentBroadcast.putExtra("OTA_RECEIVE_DATA", responseData);
                    intentBroadcast.putExtra("BLE_MAC", mac);
                    sendBroadcast(intentBroadcast);
                }

                @Override
                public void onSendOutTime(String request, boolean isQueueEmpty) {
                    // The timeout broadcast has no extras, so receivers learn only that a send
                    // timed out; the loading dialog is closed too.
                    Intent intentBroadcast = new Intent("BROADCAST_SEND_TIMEOUT");
                    sendBroadcast(intentBroadcast);
                    loadingDialog.dismissAndTime();
                }

                @Override
                public void onSendDataResult(String codeStr, boolean isSuccess) {

                }
            });
            bleCombination.put(blAddress, bleValue);
        }
    }


    @Override
    public void onClick(View v) {
        // Single mode applies at once. Parallel (1) and series (2) go through
        // selectTypeHintWindow, which may ask for confirmation first.
        switch (v.getId()) {
            case R.id.llSingleUnit:
                selectSingleUnit();
                break;
            case R.id.llParallel:
                selectTypeHintWindow(getString(R.string.binglian_tishi), 1);
                break;
            case R.id.llSeries:
                selectTypeHintWindow(getString(R.string.chuanlian_tishi), 2);
                break;
        }
    }

    /**
     * Returns at once while any device is connecting (state 1). Choosing the saved mode applies it
     * without a dialog; otherwise the mode applies only after the dialog is confirmed. For
     * example, with "1" saved, tapping parallel calls selectParallelConnection directly, and the
     * device list survives because the mode is unchanged.
     */
    private void selectTypeHintWindow(String tishi, int type) {//0:单机模式，1：并联模式，2：串联模式
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getState() == 1) {
                return;
            }
        }
        String connectType = getValueBySharedPreferences("CONNECT_TYPE");
        if (connectType.equals("" + type)) {
            switch (type) {
                case 0:
                    selectSingleUnit();
                    break;
                case 1:
                    selectParallelConnection();
                    break;
                case 2:
                    selectSeriesConnection();
                    break;
            }
        } else {
            SelectTypeWindowHint selectTypeWindowHint =
                    new SelectTypeWindowHint(mContext, R.style.dialog_style, new SelectTypeWindowHint.PeriodListener() {
                        @Override
                        public void confirmListener() {
                            switch (type) {
                                case 0:
                                    selectSingleUnit();
                                    break;
                                case 1:
                                    selectParallelConnection();//--并联
                                    break;
                                case 2:
                                    selectSeriesConnection();//--串联
                                    break;
                            }
                        }

                        @Override
                        public void cancelListener() {

                        }
                    }, tishi, true);
            selectTypeWindowHint.show();
        }
    }

    /**
     * Moves the gauges to value and turns the pointer through 270 degrees starting at 45, so 0
     * gives 45, 50 gives 45 + 0.5 * 270 = 180 and 100 gives 315.
     */
    private void updateNowValue(float value) {
        tvNowValue.setText(MiscUtil.getSOCData(value) + "%");
        circle_progress_bar.setValue(value);
        dial_progress_bar.setValue(value);
        // The animation starts from the pointer's current rotation, so each update moves on from
        // wherever the last one left it.
        startAnimator(imgZhiZhen.getRotation(), 45 + value / 100f * 270f, 1000);
    }

    /**
     * Animates the pointer's rotation from start to end over time milliseconds, applying each
     * frame's value as it arrives.
     */
    private void startAnimator(float start, float end, long time) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);


        valueAnimator.setDuration(time);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat yields Float values, which are read back here through their string form.
                float rotation = Float.parseFloat(animation.getAnimatedValue().toString());
                imgZhiZhen.setRotation(rotation);

            }
        });

        valueAnimator.start();
    }


    /**
     * All three tiles are first reset to their plain look with black text. Only the tile for type
     * then gets the red top and white text, so any other value leaves none highlighted.
     */
    private void upConnectType(int type) {//0:单机模式，1：并联模式，2：串联模式
        llSingleUnit.setBackgroundResource(R.drawable.bg_radius_white);
        tvSingleUnit.setBackgroundResource(R.drawable.bg_radius_white_top);
        tvSingleUnit.setTextColor(getResources().getColor(R.color.color_black));
        llParallel.setBackgroundResource(R.drawable.bg_radius_grey1);
        tvParallel.setBackgroundResource(R.drawable.bg_radius_grey1_top);
        tvParallel.setTextColor(getResources().getColor(R.color.color_black));
        llSeries.setBackgroundResource(R.drawable.bg_radius_grey2);
        tvSeries.setBackgroundResource(R.drawable.bg_radius_grey2_top);
        tvSeries.setTextColor(getResources().getColor(R.color.color_black));
        switch (type) {
            case 0:
                tvSingleUnit.setBackgroundResource(R.drawable.bg_radius_red_top);
                tvSingleUnit.setTextColor(getResources().getColor(R.color.color_white));
                break;
            case 1:
                tvParallel.setBackgroundResource(R.drawable.bg_radius_red_top);
                tvParallel.setTextColor(getResources().getColor(R.color.color_white));
                break;
            case 2:
                tvSeries.setBackgroundResource(R.drawable.bg_radius_red_top);
                tvSeries.setTextColor(getResources().getColor(R.color.color_white));
                break;
        }
    }

    /**
     * Rebuilds mDevices from BLE_MAC_LIST. For example, "A,11;B,22;" splits into "A,11" and
     * "B,22", with the trailing empty piece dropped by String.split, and each piece gives name [0]
     * and address [1]. Each device the shared client does not report as connected then gets a
     * regulator and state 1.
     */
    private void upBLEList() {
        String recordMacString = getValueBySharedPreferences("BLE_MAC_LIST");
        String sign[] = recordMacString.split(";");
        // An empty saved string adds nothing, but the count label and the connection pass below
        // still run.
        if (!recordMacString.equals("")) {
            boolean isHave = false;
            for (int i = 0; i < sign.length; i++) {
                for (int j = 0; j < mDevices.size(); j++) {
                    if (mDevices.get(j).getAddress().equals(sign[i].split(",")[1])) {
                        isHave = true;
                    }
                }
                if (!isHave) {
                    SearchResult device = new SearchResult(sign[i].split(",")[1], sign[i].split(",")[0]);
                    // The record flag marks entries restored from storage rather than found by a
                    // scan.
                    device.setRecord(true);
                    mDevices.add(device);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        tvNumber.setText(mDevices.size() + "");
        for (int i = 0; i < mDevices.size(); i++) {
            Log.e(TAG, "upBLEList: " + mDevices.get(i).getAddress() + "蓝牙连接状态" + ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()));
            // Devices already connected in the shared client keep their current state and get no
            // new regulator here.
            if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) != BluetoothClient.STATUS_CONNECTED) {
                setBleCombination(mDevices.get(i).getAddress(), false);
                upBLEConnectState(mDevices.get(i).getAddress(), 1);//1：正在连接，2：已连接，3：连接失败
            }
        }
    }

    /**
     * 更新蓝牙的连接状态
     *
     * @param blAddress
     * @param state     1：正在连接，2：已连接，3：连接失败
     */
    private void upBLEConnectState(String blAddress, int state) {
        // Only the first entry with an equal address is updated. A request for 2 with no regulator
        // does not mark the entry; the device is disconnected and a new regulator is created
        // instead. The BLE_CONNECT broadcast is sent even when no entry matched.
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(blAddress)) {
                if (state == 2) {
                    if (bleCombination.get(blAddress) == null) {
                        ClientManager.getClient().disconnect(blAddress);
                        setBleCombination(blAddress, false);
                    } else {
                        mDevices.get(i).setState(state);
                    }
                } else {
                    mDevices.get(i).setState(state);
                }
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
        Intent blIntent = new Intent("BLE_CONNECT");
        blIntent.putExtra("BLE_CONNECT_STATE", state);
        blIntent.putExtra("BLE_MAC", blAddress);
        sendBroadcast(blIntent);
    }

    /**
     * Returns while any device is connecting, as selectTypeHintWindow does for the other modes.
     */
    private void selectSingleUnit() {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getState() == 1) {
                return;
            }
        }
        // This must run before CONNECT_TYPE is overwritten, because it compares the new mode with
        // the saved one.
        disconnectClearData("0");


        saveValueBySharedPreferences("CONNECT_TYPE", "0");
        upConnectType(0);//当前连接模式UI
        Intent intent = new Intent(mContext, MainBLEListActivity.class);
        startActivity(intent);
    }

    /**
     * Reached only through selectTypeHintWindow, which has already returned while any device was
     * connecting; as in selectSingleUnit, the clear runs before the new mode is saved.
     */
    private void selectParallelConnection() {
        disconnectClearData("1");
        saveValueBySharedPreferences("CONNECT_TYPE", "1");//保存本次连接模式
        upConnectType(1);//当前连接模式UI
        Intent intent = new Intent(mContext, MainBLEListActivity.class);
        startActivity(intent);
    }

    /**
     * Same order as the other select methods: clear while the old mode is still saved, then save,
     * highlight and open the device list screen.
     */
    private void selectSeriesConnection() {
        disconnectClearData("2");

        saveValueBySharedPreferences("CONNECT_TYPE", "2");//保存本次连接模式
        upConnectType(2);//当前连接模式UI
        Intent intent = new Intent(mContext, MainBLEListActivity.class);
        startActivity(intent);
    }

    /**
     * When type differs from the saved mode, every connected device is disconnected, all
     * regulators are dropped, BLE_MAC_LIST is emptied and the list is cleared. For example, going
     * from "0" to "1" forgets every device, while choosing "1" again only refreshes the count
     * label.
     */
    private void disconnectClearData(String type) {
        if (!getValueBySharedPreferences("CONNECT_TYPE").equals(type)) {
            for (int i = 0; i < mDevices.size(); i++) {
                if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == BluetoothClient.STATUS_CONNECTED) {
                    ClientManager.getClient().disconnect(mDevices.get(i).getAddress());
                }
                bleCombination.remove(mDevices.get(i).getAddress());
            }
            saveValueBySharedPreferences("BLE_MAC_LIST", "");//清空已记录的蓝牙列表
            mDevices.clear();
            mAdapter.notifyDataSetChanged();
        }
        tvNumber.setText(mDevices.size() + "");
    }

    /**
     * 删除蓝牙
     *
     * @param bleMac
     */
    public void deleteBLE(String bleMac) {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equalsIgnoreCase(bleMac)) {
                mDevices.remove(i);
                bleCombination.remove(bleMac);
            }
        }
        String recordMacString = "";
        for (int i = 0; i < mDevices.size(); i++) {
            recordMacString = recordMacString + mDevices.get(i).getName() + "," + mDevices.get(i).getAddress() + ";";
        }
        saveValueBySharedPreferences("BLE_MAC_LIST", recordMacString);
    }

    /**
     * Runs on the main thread. When the message's state flag is false and its code equals a listed
     * address ignoring case, that entry becomes failed (3) and loses its regulator; only the first
     * match is changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventMessage(MessageWrap messageWrap) {

        if (!messageWrap.getBlState()) {
            for (int i = 0; i < mDevices.size(); i++) {
                if (messageWrap.getMsgCode().equalsIgnoreCase(mDevices.get(i).getAddress())) {
                    mDevices.get(i).setState(3);//连接失败
                    bleCombination.remove(mDevices.get(i).getAddress());
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Keeps only devices whose names contain "DL". A device already in searchBle or mDevices only
     * gets its scan record refreshed; a new one is added to searchBle and the OnAddBLE listener is
     * notified.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            BluetoothLog.e("MainActivity.leScanCallback:" + device.getAddress() + ",name:" + device.getName());
            SearchResult searchResult = new SearchResult(device);
            String bleName = searchResult.getName();
            String bleMac = searchResult.getAddress();

            if (bleName.indexOf(strBLESign) >= 0) {
                for (int i = 0; i < searchBle.size(); i++) {
                    if (searchBle.get(i).getAddress().equalsIgnoreCase(bleMac)) {
                        // versions holds the raw advertisement as a hex string and is replaced on
                        // every advertisement from that address.
                        searchBle.get(i).versions = BaseVolume.bytesToHexString(scanRecord);
                        return;
                    }
                }
                for (int i = 0; i < mDevices.size(); i++) {
                    if (mDevices.get(i).getAddress().equalsIgnoreCase(bleMac)) {
                        mDevices.get(i).versions = BaseVolume.bytesToHexString(scanRecord);
                        return;
                    }
                }
                searchResult.versions = BaseVolume.bytesToHexString(scanRecord);
                searchBle.add(searchResult);
                // The listener fires only for newly added devices, not for refreshed ones.
                if (onAddBLE != null) {
                    onAddBLE.AddBLE();
                }
            }
        }
    };

    /**
     * Reuses the single leScanCallback object so that stopLeScan elsewhere can end this same scan.
     */
    private void searchDevice() {
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    //广播接受者，接收软件内部不同类的数据传送
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sends the package from getReadDataByLocNumber(0, 62) to each connected device that
            // has a regulator; a connected device without one is skipped.
            if (action.equalsIgnoreCase("BROADCAST_RECVPIPE_TYPE_SETINFO")) {//读取设置参数
                for (int i = 0; i < mDevices.size(); i++) {
                    if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == BluetoothClient.STATUS_CONNECTED) {
                        String dataPackage = CreateCtrDataHelper.Companion.getReadDataByLocNumber(0, 62);

                        if (bleCombination.get(mDevices.get(i).getAddress()) != null) {
                            bleCombination.get(mDevices.get(i).getAddress()).startSendData(dataPackage);
                        }
                    }
                }
            } else if (action.equalsIgnoreCase("BROADCAST_RECVPIPE_TYPE_RUNINFO")) {
                // Sums SOC, current, voltage and per-device power over connected devices that have
                // both run and set data in DataAnalysisHelper's state map. The size checks come
                // first because run entries 40 to 42 and set entries 12 and 14 are read below.
                double valueSOC = 0;
                double valueCurrent = 0;
                double valueV = 0;
                double valueW = 0;
                int connectNum = 0;

                for (int i = 0; i < mDevices.size(); i++) {
                    if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == BluetoothClient.STATUS_CONNECTED &&
                            DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()) != null) {
                        if (DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun() == null ||
                                DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet() == null) {
                            continue;
                        }
                        if (DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().size() < 60 ||
                                DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().size() < 39) {
                            return;
                        }

                        // Set-register entries 12 and 14 are scaled by 0.001 and formatted to two
                        // decimals with "." in any locale, so that they can be compared as strings.
                        // For example, 3710 becomes "3.71" and 2710 becomes "2.71".
                        String szK = String.format(Locale.US, "%.2f", DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().get(12) * 0.001f);
                        String szOffSet = String.format(Locale.US, "%.2f", DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadSet().get(14) * 0.001f);
                        // Current is the distance of run entry 41 from 30000, scaled by 0.1. For
                        // example, 30150 and 29850 both give 15.0.
                        double currentA = Math.abs((DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(41) - 30000)) * 0.1;
                        // Only these two exact string pairs change the current. For example, with
                        // "3.71" and "2.71", 15.0 becomes 15.0 * 3.472 = 52.08.
                        if (szK.equals("3.71") && szOffSet.equals("2.71")) {
                            currentA = currentA * 3.472;
                        } else if (szK.equals("3.72") && szOffSet.equals("2.72")) {
                            currentA = currentA * 3.37;
                        }
                        // SOC is run entry 42 * 0.1 and voltage is run entry 40 * 0.1, so 856
                        // gives 85.6 and 512 gives 51.2. valueW adds each device's own current
                        // times voltage.
                        valueSOC += Math.abs((DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(42) * 0.1));
                        valueCurrent += Math.abs(currentA);
                        valueV += Math.abs(DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(40) * 0.1);
                        connectNum++;
                        valueW += Math.abs(currentA) * Math.abs(DataAnalysisHelper.Companion.getDeviceStateMap().get(mDevices.get(i).getAddress()).getContentByteArrayByReadRun().get(40) * 0.1);
                    }
                }
                // Every value shown is rounded half-up to one decimal through BigDecimal. The
                // gauge always shows the mean SOC, so 80.0 and 90.0 give 85.0.
                if (connectNum > 0) {
                    BigDecimal bigDecimal1 = new BigDecimal(valueSOC / connectNum);
                    float f1 = bigDecimal1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    updateNowValue(f1);
                    String connect_type = getValueBySharedPreferences("CONNECT_TYPE");//获取本次连接模式
                    if (connect_type != null) {

                        // With two devices at 10.0 A / 50.0 V and 12.0 A / 52.0 V, mode 0 shows
                        // the mean current and mean voltage, 11.0 A and 51.0 V, with 561.0 W as
                        // their product.
                        switch (Integer.parseInt(connect_type)) {//0:单机模式，1：并联模式，2：串联模式
                            case 0:
                                BigDecimal bigDecimal2 = new BigDecimal((valueCurrent / connectNum));
                                float f2 = bigDecimal2.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvDLValue.setText(f2 + "A");

                                BigDecimal bigDecimal3 = new BigDecimal((valueV / connectNum));
                                float f3 = bigDecimal3.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvDYValue.setText(f3 + "V");

                                BigDecimal bigDecimal4 = new BigDecimal((f2 * f3));
                                float f4 = bigDecimal4.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvGLValue.setText(f4 + "W");
                                break;
                            // Mode 1 sums the currents, averages the voltages and sums the
                            // per-device power: 22.0 A, 51.0 V and 500 + 624 = 1124.0 W for the
                            // example above.
                            case 1:
                                BigDecimal bigDecimal21 = new BigDecimal(valueCurrent);
                                float f21 = bigDecimal21.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvDLValue.setText(f21 + "A");

                                BigDecimal bigDecimal31 = new BigDecimal((valueV / connectNum));
                                float f31 = bigDecimal31.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvDYValue.setText(f31 + "V");

                                BigDecimal bigDecimal41 = new BigDecimal(valueW);
                                float f41 = bigDecimal41.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvGLValue.setText(f41 + "W");
                                break;
                            // Mode 2 averages the currents and sums the voltages, then multiplies
                            // the rounded values: 11.0 A, 102.0 V and 1122.0 W for the example
                            // above.
                            case 2:
                                BigDecimal bigDecimal22 = new BigDecimal((valueCurrent / connectNum));
                                float f22 = bigDecimal22.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvDLValue.setText(f22 + "A");

                                BigDecimal bigDecimal32 = new BigDecimal(valueV);
                                float f32 = bigDecimal32.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvDYValue.setText(f32 + "V");

                                BigDecimal bigDecimal42 = new BigDecimal((f22 * f32));
                                float f42 = bigDecimal42.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                tvGLValue.setText(f42 + "W");
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Called on every onResume. It refreshes the adapter reference and BluetoothLeClass, scans if
     * Bluetooth is on, offers to turn it on if it is off, and shows a toast when the device has no
     * adapter.
     */
    public void checkBlue() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBLE = new BluetoothLeClass(this, bluetoothAdapter);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {//判断是否开启
                Log.e("MainBLEActivity", "checkBlue: 蓝牙已打开！");
                searchDevice();
            } else {
                BlueWindowHint blueWindowHint =
                        new BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi), new BlueWindowHint.PeriodListener() {
                            @Override
                            public void confirmListener() {
                                // The state listener from onCreate also calls searchDevice once
                                // the adapter reports on while this screen is resumed.
                                if (turnOnBluetooth()) {
                                    searchDevice();
                                } else {
                                    showToast(getString(R.string.lanya_shibai));
                                }
                            }

                            @Override
                            public void cancelListener() {

                            }
                        }, getString(R.string.lanya_weikai), true);
                blueWindowHint.show();
            }
        } else {
            showToast(getString(R.string.buzhichi_lanya));
        }
    }

    /**
     * Holds one listener; a new call replaces the previous one and null stops notifications.
     */
    public void setAddBLE(OnAddBLE onAddBLE) {
        this.onAddBLE = onAddBLE;
    }

    public interface OnAddBLE {
        void AddBLE();
    }

    /**
     * 开启蓝牙
     */
    private boolean turnOnBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.enable();//请求开启蓝牙
        }
        return false;
    }

    /**
     * Any failure to read package info falls back to "0.0" for the version label.
     */
    private String getVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // 获取本应用的包信息，0 表示不附加额外标志
            PackageInfo packInfo = packageManager.getPackageInfo(context
                    .getPackageName(), 0);
            return packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0";
    }

    /**
     * Does nothing once IS_DEVELOPER_CHECKED has been stored as true. Otherwise it shows the
     * dialog, whose onClick callback stores the flag and shows a toast.
     */
    private void checkDeveloper() {
        boolean isChecked = SharedPreferencesUtil.queryBooleanValue(
                sharedPreferences, "IS_DEVELOPER_CHECKED");


        if (!isChecked) {
            final CheckDeveloperDialog checkDeveloperDialog = new CheckDeveloperDialog(mContext, R.style.dialog_style);
            checkDeveloperDialog.setOldPwd("<DEVELOPER_PASSWORD>");
            checkDeveloperDialog.setOnClickListener(new CheckDeveloperDialog.onClickListener() {
                @Override
                public void onClick(String confirmMessage) {
                    SharedPreferencesUtil.keepShared(sharedPreferences,
                            "IS_DEVELOPER_CHECKED", true);
                    showToast(mContext.getString(R.string.jinru_kaifazhe_moshi));
                }

                @Override
                public void onCancel() {

                }
            });
            checkDeveloperDialog.show();
        }
    }

    /**
     * Starts at construction time, so a back press within 1000 ms of creation leaves at once.
     */
    private long time = System.currentTimeMillis();

    @Override
    public void onBackPressed() {
        // The first press only records the time and shows a toast; a second press within 1000 ms
        // performs the normal back action.
        if ((System.currentTimeMillis() - time) > 1000) {
            time = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.zaici_tuichu), Toast.LENGTH_SHORT).show();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created on the main thread, so runnableSendTime runs there and can update views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Sends the package from getReadDataByLocNumber(128, 41) to each connected device that has a
     * regulator. Connected devices are counted whether or not they have a regulator, and the next
     * run is scheduled 5000 ms later while timeSend is true.
     */
    private Runnable runnableSendTime = new Runnable() {
        @Override
        public void run() {
            int connectBLENumber = 0;
            for (int i = 0; i < mDevices.size(); i++) {
                if (ClientManager.getClient().getConnectStatus(mDevices.get(i).getAddress()) == BluetoothClient.STATUS_CONNECTED) {
                    String dataPackage = CreateCtrDataHelper.Companion.getReadDataByLocNumber(128, 41);

                    if (bleCombination.get(mDevices.get(i).getAddress()) != null) {
                        bleCombination.get(mDevices.get(i).getAddress()).startSendData(dataPackage);
                    }
                    connectBLENumber++;
                }
            }
            // With no connected device, the gauge returns to 0 and the three value labels are
            // cleared.
            if (connectBLENumber == 0) {//避免已断开连接，但还是显示之前的数据
                updateNowValue(0);
                tvDYValue.setText("");//电压
                tvDLValue.setText("");//电流
                tvGLValue.setText("");//电功率
            }
            if (timeSend) {
                handler.postDelayed(runnableSendTime, 5000);
            }
        }
    };
    public boolean timeSend = true;

    @Override
    public void onResume() {
        super.onResume();
        // The post runs only after onResume returns on the same thread, so timeSend is already
        // true when the first run checks it.
        handler.post(runnableSendTime);
        timeSend = true;
        isShowListActivity = true;
        checkBlue();
        tvNumber.setText(mDevices.size() + "");
        searchBle.clear();
    }

    /**
     * Starts or stops the shared scan with the same callback and empties searchBle either way. It
     * needs bluetoothAdapter, which checkBlue sets.
     */
    public void searchState(boolean isScan) {
        if (isScan) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        searchBle.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowListActivity = false;
        // Removing the pending run and clearing timeSend together stop the chain: no queued run
        // remains, and a run already executing does not reschedule itself.
        handler.removeCallbacks(runnableSendTime);
        timeSend = false;
    }


    /**
     * The receiver, the EventBus subscription, the Bluetooth state listener and the scan are all
     * released here. They were registered in onCreate and onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnableSendTime);
        unregisterReceiver(broadcastReceiver);
        EventBus.getDefault().unregister(this);
        ClientManager.getClient().unregisterBluetoothStateListener(bluetoothStateListener);
        // stopLeScan identifies the scan by the same leScanCallback object that startLeScan
        // received.
        bluetoothAdapter.stopLeScan(leScanCallback);
    }
}
