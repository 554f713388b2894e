package com.inuker.bluetooth.adapter;

/**
 * Named by LiveDataActivity's field; the alarm rows are AlarmInfoViews in llAlarmInfo.
 */
public class AlarmListAdapter {
}
