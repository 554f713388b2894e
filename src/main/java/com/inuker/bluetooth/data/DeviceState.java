package com.inuker.bluetooth.data;

import java.util.ArrayList;
import java.util.List;

/** What was last read from one pack (DataAnalysisHelper fills it). */
public class DeviceState {
    private List<Integer> contentByteArrayByReadRun;
    private List<Integer> contentByteArrayByReadSet;
    private List<String> batteryVArray = new ArrayList<>();
    private List<String> batteryTemperArray = new ArrayList<>();
    private List<String> lastBatteryVArray = new ArrayList<>();
    private String alarmInfo1 = "", alarmInfo2 = "", alarmInfo3 = "", alarmInfo4 = "";
    private String strVersionByMachine = "", strVersionByApplication = "", strControlPwd = "";
    private boolean junHengOpen, junHengKaiGuanValue;
    private float fJunHengDianLiu, fJunHengDianLiuValue;
    private int iJunHengWeiZhi, iChuanShuValue, communicationMode, protocolType;

    public List<Integer> getContentByteArrayByReadRun() { return contentByteArrayByReadRun; }
    public void setContentByteArrayByReadRun(List<Integer> v) { contentByteArrayByReadRun = v; }
    public List<Integer> getContentByteArrayByReadSet() { return contentByteArrayByReadSet; }
    public void setContentByteArrayByReadSet(List<Integer> v) { contentByteArrayByReadSet = v; }
    public List<String> getBatteryVArray() { return batteryVArray; }
    public void setBatteryVArray(List<String> v) { batteryVArray = v; }
    public List<String> getBatteryTemperArray() { return batteryTemperArray; }
    public void setBatteryTemperArray(List<String> v) { batteryTemperArray = v; }
    public List<String> getLastBatteryVArray() { return lastBatteryVArray; }
    public void setLastBatteryVArray(List<String> v) { lastBatteryVArray = v; }
    public String getAlarmInfo1() { return alarmInfo1; }
    public String getAlarmInfo2() { return alarmInfo2; }
    public String getAlarmInfo3() { return alarmInfo3; }
    public String getAlarmInfo4() { return alarmInfo4; }

    public void setAlarmInfo(String a1, String a2, String a3, String a4) {
        alarmInfo1 = a1;
        alarmInfo2 = a2;
        alarmInfo3 = a3;
        alarmInfo4 = a4;
    }

    public String getStrVersionByMachine() { return strVersionByMachine; }
    public void setStrVersionByMachine(String v) { strVersionByMachine = v; }
    public String getStrVersionByApplication() { return strVersionByApplication; }
    public void setStrVersionByApplication(String v) { strVersionByApplication = v; }
    public String getStrControlPwd() { return strControlPwd; }
    public void setStrControlPwd(String v) { strControlPwd = v; }
    public boolean isJunHengOpen() { return junHengOpen; }
    public void setJunHengOpen(boolean v) { junHengOpen = v; }
    public float getFJunHengDianLiu() { return fJunHengDianLiu; }
    public void setFJunHengDianLiu(float v) { fJunHengDianLiu = v; }
    public int getIJunHengWeiZhi() { return iJunHengWeiZhi; }
    public void setIJunHengWeiZhi(int v) { iJunHengWeiZhi = v; }
    public float getFJunHengDianLiuValue() { return fJunHengDianLiuValue; }
    public void setFJunHengDianLiuValue(float v) { fJunHengDianLiuValue = v; }
    public int getIChuanShuValue() { return iChuanShuValue; }
    public void setIChuanShuValue(int v) { iChuanShuValue = v; }
    public boolean isJunHengKaiGuanValue() { return junHengKaiGuanValue; }
    public void setJunHengKaiGuanValue(boolean v) { junHengKaiGuanValue = v; }
    public int getCommunicationMode() { return communicationMode; }
    public void setCommunicationMode(int v) { communicationMode = v; }
    public int getProtocolType() { return protocolType; }
    public void setProtocolType(int v) { protocolType = v; }
}
