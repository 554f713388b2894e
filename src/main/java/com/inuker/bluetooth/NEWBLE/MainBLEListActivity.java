/*
 * Lists the packs found by the scan, reading the start screen's shared searchBle list, and
 * connects the one that is tapped. The adapter reads that list directly, so it redraws when the
 * start screen calls back through OnAddBLE and again on each resume. Scanning is switched on in
 * onResume and off in onPause. The wait dialog opened by connect stays up until a BLE_CONNECT
 * broadcast arrives.
 */
package com.inuker.bluetooth.NEWBLE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.inuker.bluetooth.R;
import com.inuker.bluetooth.adapter.DeviceRecordListAdapter;
import com.inuker.bluetooth.library.search.SearchResult;

/**
 * The packs found by the scan (ConnectTypeActivity.searchBle). The scan runs while this screen
 * shows; tapping a pack connects it and, once it listens, opens MainControlActivity.
 */
public class MainBLEListActivity extends BaseActivity {
    private DeviceRecordListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ble_list);
        final ConnectTypeActivity connectType = ConnectTypeActivity.getInstance();
        // The adapter reads connectType.searchBle directly, so additions to it show only after
        // notifyDataSetChanged.
        mAdapter = new DeviceRecordListAdapter(this, connectType.searchBle);
        ((ListView) findViewById(R.id.lvBLE)).setAdapter(mAdapter);
        mAdapter.setOnItemClick(new DeviceRecordListAdapter.OnItemClick() {
            @Override
            public void setOnItemClick(View view, int position) {
                connect(connectType, position);
            }

            @Override
            public void setOnItemStateClick(String mac, int state, int position) {
                // The state button connects the same way as a row click; mac and state are not
                // read.
                connect(connectType, position);
            }
        });
        connectType.setAddBLE(new ConnectTypeActivity.OnAddBLE() {
            @Override
            public void AddBLE() {
                mAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        // The receiver is registered in onCreate and unregistered in onDestroy, so the wait ends
        // even if the outcome arrives while the screen is paused.
        registerReceiver(broadcastReceiver, new IntentFilter("BLE_CONNECT"));
    }

    private void connect(ConnectTypeActivity connectType, int position) {
        // position indexes searchBle as it is at tap time, and the pack becomes nowSelectDevice
        // before setBleCombination starts the connection.
        SearchResult pack = connectType.searchBle.get(position);
        connectType.nowSelectDevice = pack;
        loadingDialog.showAndMsg(getString(R.string.zhengzai_lianjie));
        connectType.setBleCombination(pack.getAddress(), true);
    }

    // Every connection outcome (connected or failed) ends the wait.
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadingDialog.dismissAndTime();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ConnectTypeActivity.getInstance().searchState(true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectTypeActivity.getInstance().searchState(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Clearing the callback stops the start screen from redrawing the adapter of this finished
        // screen.
        ConnectTypeActivity.getInstance().setAddBLE(null);
    }
}
