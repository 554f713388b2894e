/*
 * Shows values in a grid, each cell a centred TextView with a label above the value's text;
 * subclasses change only the label. The adapter keeps its own copy of the list, which setDataList
 * replaces and redraws.
 */
package com.inuker.bluetooth.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of cell voltages: the cell number over its value.
 */
public class DianChiNumberAdapter extends BaseAdapter {
    private final Context context;
    private List<Object> mDataList;

    public DianChiNumberAdapter(Context context, List<?> list) {
        this.context = context;
        // Because of the copy, later changes to the caller's list do not show until setDataList is
        // called.
        this.mDataList = new ArrayList<>(list);
    }

    public void setDataList(List<?> list) {
        mDataList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public List<Object> getmDataList() {
        // Returns the internal copy; changes made through it show only after notifyDataSetChanged.
        return mDataList;
    }

    protected String label(int position) {
        return String.valueOf(position + 1);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 8, 0, 8);
        // Position 0 with value 3.3 shows "1" above "3.3"; a null value shows as "null".
        tv.setText(label(position) + "\n" + mDataList.get(position));
        return tv;
    }
}
