/*
 * Binds each SearchResult to an item_device row and sends taps to a single OnItemClick. The list
 * is the caller's own object, not a copy, so its changes show only after notifyDataSetChanged.
 */
package com.inuker.bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.inuker.bluetooth.R;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.List;

/**
 * Rows of remembered packs: name, address and a state button (0 not connected, 1 connecting,
 * 2 connected, 3 failed). A row click and a state-button click go to OnItemClick.
 */
public class DeviceRecordListAdapter extends BaseAdapter {
    private static final String[] STATES = {"未连接", "正在连接", "已连接", "连接失败"};
    private final Context context;
    /**
     * Indexed directly by position, so getView throws if the list shrinks before the adapter is
     * told.
     */
    private final List<SearchResult> list;
    private OnItemClick onItemClick;

    public DeviceRecordListAdapter(Context context, List<SearchResult> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are fine because both listeners are set again on every bind, so a reused
        // row never keeps its previous position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        final SearchResult device = list.get(position);
        // The state is read at bind time, so a state-button tap passes this value even if the
        // pack's state has changed since.
        final int state = device.getState();
        ((TextView) convertView.findViewById(R.id.tvName)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tvAddress)).setText(device.getAddress());
        TextView tvState = convertView.findViewById(R.id.tvState);
        // A state outside 0 to 3, such as -1 or 4, shows an empty label.
        tvState.setText(state >= 0 && state < STATES.length ? STATES[state] : "");
        convertView.setOnClickListener(v -> {
            // Taps made before setOnItemClick is called are ignored.
            if (onItemClick != null) {
                onItemClick.setOnItemClick(v, position);
            }
        });
        tvState.setOnClickListener(v -> {
            if (onItemClick != null) {
                onItemClick.setOnItemStateClick(device.getAddress(), state, position);
            }
        });
        return convertView;
    }

    public interface OnItemClick {
        void setOnItemClick(View view, int position);

        void setOnItemStateClick(String mac, int state, int position);
    }
}
