/*
 * Hosts the three tab screens of the selected pack and polls that pack while it is in front. A
 * static reference set in onCreate lets the tabs and click listeners reach it through getInstance.
 * It also holds two flags: whether the control password has been checked during this screen's
 * life, and whether a firmware update is running. onResume first calls the registered
 * OnLifeCycleListener, then starts a handler loop that sends a read request every 5 s; onPause and
 * onDestroy stop that loop.
 */
package com.inuker.bluetooth.NEWBLE;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TabHost;

import com.inuker.bluetooth.R;
import com.inuker.bluetooth.SharedPreferencesUtil;
import com.inuker.bluetooth.data.BluetoothRegulate;
import com.inuker.bluetooth.data.CreateCtrDataHelper;

/**
 * The control screen of the selected pack: live data (1), settings (2) and active balancing (3)
 * as tabs. While it is resumed and no firmware update runs, it reads the set registers of the
 * selected pack every 5 s; each tab follows the broadcasts of those replies.
 */
public class MainControlActivity extends TabActivity {
    private static MainControlActivity mainControlActivity;

    public static MainControlActivity getInstance() {
        return mainControlActivity;
    }

    /**
     * Starts false for each new instance, so the password is asked again after the screen is
     * recreated.
     */
    private boolean checkedPwd = false;
    private boolean isOTAing = false;
    private OnLifeCycleListener onLifeCycleListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread and reposts itself even when it sends nothing, so polling picks up
     * again by itself once isOTAing is cleared or a pack is selected.
     */
    private final Runnable runnableRead = new Runnable() {
        @Override
        public void run() {
            ConnectTypeActivity connectType = ConnectTypeActivity.getInstance();
            if (!isOTAing && connectType != null && connectType.nowSelectDevice != null) {
                // Nothing is sent when bleCombination has no entry for the selected address.
                BluetoothRegulate regulate = connectType.bleCombination.get(connectType.nowSelectDevice.getAddress());
                if (regulate != null) {
                    regulate.startSendData(CreateCtrDataHelper.Companion.getReadDataByLocNumber(128, 41));
                }
            }
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainControlActivity = this;
        setContentView(R.layout.activity_main_control);
        TabHost tabHost = getTabHost();
        addTab(tabHost, "1", R.string.tab_shishi_shuju, LiveDataActivity.class);
        addTab(tabHost, "2", R.string.tab_canshu_shezhi, SetValueActivity.class);
        addTab(tabHost, "3", R.string.tab_zhudong_junheng, ZhuDongJunHengActivity.class);
    }

    private void addTab(TabHost tabHost, String tag, int label, Class<?> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(new Intent(this, screen)));
    }

    /**
     * 1 live data, 2 settings, 3 active balancing.
     */
    public int getNowShowViewNumber() {
        // TabHost counts from 0, so the settings tab, at index 1, gives 2.
        return getTabHost().getCurrentTab() + 1;
    }

    public boolean isCheckedPwd() {
        return checkedPwd;
    }

    public void setCheckedPwd(boolean checkedPwd) {
        this.checkedPwd = checkedPwd;
    }

    public boolean isDeveloperMode() {
        // A key that was never saved reads as false.
        return SharedPreferencesUtil.queryBooleanValue(
                getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE), "IS_DEVELOPER_CHECKED");
    }

    public void setOTAing(boolean isOTAing) {
        this.isOTAing = isOTAing;
    }

    /**
     * Holds one listener; a later call replaces the earlier one, and null removes it.
     */
    public void OnResumeListener(OnLifeCycleListener onLifeCycleListener) {
        this.onLifeCycleListener = onLifeCycleListener;
    }

    public interface OnLifeCycleListener {
        void OnResumeListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (onLifeCycleListener != null) {
            onLifeCycleListener.OnResumeListener();
        }
        // The first read is sent at once rather than after 5 s.
        handler.post(runnableRead);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnableRead);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnableRead);
        // A newer instance may already have replaced the static reference, so it is cleared only
        // if it still points here.
        if (mainControlActivity == this) {
            mainControlActivity = null;
        }
    }
}
