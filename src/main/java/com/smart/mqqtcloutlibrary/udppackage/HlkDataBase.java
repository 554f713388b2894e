/*
 * Holds shared state for the device library as a single instance that initData creates and
 * getInstance returns. Construction registers the instance as the TCPClientS data listener, so
 * connect, send and receive events arrive at the callbacks here, which only write to the log.
 * setHlkDeviceThings copies the server's device list into local HlkDeviceThing entries and then
 * starts a UDP search through FindDeviceIP. It only does this after setIsopenudpdevice(true) has
 * been called. The remaining methods hold error and message text or wrap typed SharedPreferences
 * reads and writes.
 */
package com.smart.mqqtcloutlibrary.udppackage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.mqqtcloutlibrary.data.http.data.HLKDeviceInfo;
import com.smart.mqqtcloutlibrary.data.http.data.HlkDeviceThing;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the TCPClientS listener so this object receives the connection and data callbacks
 * defined below.
 */
public class HlkDataBase implements TCPClientS.OnDataReceiveListener{
    private static final String TAG = "MyBMSDataBase";
    private Context mContext;
    private Application application;
    private boolean              isTestProject       = false;

    private SharedPreferences pref = null;

    public String strErrorInfo = "";
    public String strMessageInfo = "";
    public int isShowErrorInfo = 0 ;
    public int isShowMessageInfo = 0 ;

    private String strNowSSID = "";//当前连接的WIFI的SSID;
    public FindDeviceIP findDeviceIP = new FindDeviceIP();
    /**
     * Rebuilt by setHlkDeviceThings; the getter returns this same list object, so callers see
     * later rebuilds.
     */
    public List<HlkDeviceThing> hlkDeviceThings = new ArrayList<HlkDeviceThing>();
    //设备状态
    public boolean isopenudpdevice = false;
    /**
     * Stays null until initData runs, and getInstance returns it unchanged.
     */
    private static  HlkDataBase   myBMSDataBase;
    /**
     * Stores the application both as a Context and as an Application. It then registers this
     * object with TCPClientS through a static setter so TCP events reach the callbacks here.
     */
    public HlkDataBase(Application mContext, boolean testProject, SharedPreferences preferences){
        this.mContext = mContext;
        this.application = mContext;
        pref=preferences;
        isTestProject = testProject;
        this.isTestProject = testProject;
        TCPClientS.setOnDataReceiveListener(this);
    }

    public String getStrErrorInfo() {
        return strErrorInfo;
    }

    public void setStrErrorInfo(String strErrorInfo) {
        this.strErrorInfo = strErrorInfo;
    }

    public String getStrMessageInfo() {
        return strMessageInfo;
    }

    public void setStrMessageInfo(String strMessageInfo) {
        this.strMessageInfo = strMessageInfo;
    }

    public int getIsShowErrorInfo() {
        return isShowErrorInfo;
    }

    public void setIsShowErrorInfo(int isShowErrorInfo) {
        this.isShowErrorInfo = isShowErrorInfo;
    }

    public int getIsShowMessageInfo() {
        return isShowMessageInfo;
    }

    public void setIsShowMessageInfo(int isShowMessageInfo) {
        this.isShowMessageInfo = isShowMessageInfo;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public void setTestProject(boolean testProject) {
        isTestProject = testProject;
    }

    public Context getmContext() {
        return mContext;
    }

    public Application getApplication() {
        return application;
    }

    public static HlkDataBase getInstance() {
        return myBMSDataBase;
    }

    /**
     * Only the first call creates the instance; the arguments of any later call are ignored.
     */
    public static void initData(Application mContext, boolean testProject, SharedPreferences preferences){
        if (myBMSDataBase == null) {
            myBMSDataBase = new HlkDataBase(mContext, testProject, preferences);
        }
    }
    /**
     * 设置HLK设备信息
     * @param hlkDeviceThings 设备信息
     */
    public void setHlkDeviceThings(HLKDeviceInfo hlkDeviceThings) {
        // When the flag is false, the existing list and the UDP search are both left untouched.
        if (isopenudpdevice)
        {
            // The list is cleared and refilled from getData().getDevices(), skipping null entries.
            // For example, three devices with one null yield two entries. Each copied entry starts
            // with connect status and connect type set to "0".
            this.hlkDeviceThings.clear();
            for (int i = 0; i < hlkDeviceThings.getData().getDevices().size(); i++) {
                if (hlkDeviceThings.getData().getDevices().get(i) != null && hlkDeviceThings.getData().getDevices().get(i) != null)
                {
                    HlkDeviceThing hlkDeviceThing = new HlkDeviceThing();
                    hlkDeviceThing.setDeviceName(hlkDeviceThings.getData().getDevices().get(i).getDeviceName());
                    hlkDeviceThing.setNickName(hlkDeviceThings.getData().getDevices().get(i).getNickName());
                    hlkDeviceThing.setOwned(hlkDeviceThings.getData().getDevices().get(i).getOwned());
                    hlkDeviceThing.setNetType(hlkDeviceThings.getData().getDevices().get(i).getNetType());
                    hlkDeviceThing.setStatus(hlkDeviceThings.getData().getDevices().get(i).getStatus());
                    hlkDeviceThing.setProductKey(hlkDeviceThings.getData().getDevices().get(i).getProductKey());
                    hlkDeviceThing.setConnectStatus("0");
                    hlkDeviceThing.setConnectType("0");
                    this.hlkDeviceThings.add(hlkDeviceThing);
                }
            }
            // Runs only after the list is rebuilt, passing the context and the handler below to
            // the UDP search.
            findDeviceIP.sendUdpCommand(mContext,handler);
        }
    }

    public List<HlkDeviceThing> getHlkDeviceThings() {
        return hlkDeviceThings;
    }

    public String getStrNowSSID() {
        return strNowSSID;
    }
    private Runnable runnableCheckNetwork = new Runnable() {
        @Override
        public void run() {
        }
    };
    public void RecheckNowNetWorkState() {
    }
    //保存boolean类型变量
    public void saveBooleanBySharedPreferences(String key, Boolean value) {
        // commit writes synchronously, and its success result is not checked.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }
    //获取boolean类型变量
    public Boolean getBooleanBySharedPreferences(String key, boolean b) {
        // Returns the caller's default b when the key is absent.
        Boolean value = pref.getBoolean(key,b);
        return value;
    }
    //保存String类型变量
    public void saveValueBySharedPreferences(String key,String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key,value);
        editor.commit();
    }
    //移除String类型变量
    public void removeValueBySharedPreferences(String key) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }
    //获取String类型变量
    public String getValueBySharedPreferences(String key) {
        // A missing key reads as an empty string.
        String value = pref.getString(key,"");
        return value;
    }
    //保存Long类型变量
    public void saveLongBySharedPreferences(String key, Long value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key,value);
        editor.commit();
    }
    //获取Long类型变量
    public Long getLongBySharedPreferences(String key) {
        // A missing key reads as 0.
        Long value = pref.getLong(key,0);
        return value;
    }
    //更新信息状态
    public void updateMessageInfo(String string) {
        strMessageInfo = string;
    }
    //更新错误状态
    public void updateErrorInfo(String string) {
        strErrorInfo = string;
    }
    private boolean isPushDevInfoing = false;
    /**
     * Starts as a live Timer so that keepConnectTimer always has one to cancel.
     */
    Timer timerKeep = new Timer();

    /**
     * 通过TCP向BMU发送数据
     * Cmd --> 指令码
     */
    public void StartSendDataByTCP(String Cmd) {
        Log.e(TAG, "Connect，发送数据：" + Cmd);
        // Delegates to the TCPClientS instance, which takes the command as a hex string.
        TCPClientS.getInstance().sendHexCmd(Cmd);
    }

    /**
     * 监听：连接成功
     */
    @Override
    public void onConnectSuccess() {
        Log.e(TAG, "Connect，连接成功！");
    }

    /**
     * 连接失败
     *
     * @param strErrorMsg 错误信息
     */
    @Override
    public void onConnectFail(String strErrorMsg) {
        Log.e(TAG, "Connect，连接失败：" + strErrorMsg);
    }

    /**
     * 数据收到
     *
     * @param data 收到的数据
     */
    @Override
    public void onDataReceive(byte[] data) {
        // The received bytes are only logged, converted to hex text by NetworkUtils.
        Log.e(TAG, "Connect，接收数据：" + NetworkUtils.bytesToHexString(data));
    }

    /**
     * 持续连接
     *
     * @param isStart 是否启动定时器
     */
    private void keepConnectTimer(boolean isStart) {
        // A cancelled java.util.Timer cannot accept new tasks, so the old one is cancelled and a
        // fresh one is created when isStart is true. With isStart false, this only stops the
        // timer.
        if (timerKeep != null) {
            timerKeep.cancel();
        }
        if (isStart) {
            timerKeep = new Timer();
            // The delay is 30 * 1000 = 30000 ms, and this schedule form runs the task once, after
            // that delay.
            timerKeep.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e(TAG, "象征性的读取 BMU系统参数寄存器，以维持长连接！！！");
                }
            }, 30 * 1000);
        }
    }

    /**
     * 监听：发送数据结果
     *
     * @param isSuccess
     * @param errMsg
     */
    @Override
    public void onDataResultInfo(boolean isSuccess, String errMsg) {
        // Only failed sends are logged; successful sends produce no output.
        if (!isSuccess) {
            Log.e(TAG, "Connect，发送数据，结果：" + isSuccess + " " + errMsg);
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object. It is passed to FindDeviceIP, and messages only reach the default
     * handleMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    //设备状态
    public void setIsopenudpdevice(boolean isopenudpdevice) {
        // Controls whether setHlkDeviceThings rebuilds the list and starts the UDP search.
        this.isopenudpdevice = isopenudpdevice;
    }
}
