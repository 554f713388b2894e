/*
 * Shows live readings for the BLE device selected in ConnectTypeActivity: charge level, current,
 * voltage, switch states, cell statistics, alarms, temperatures and per-cell voltages. onCreate
 * fills the grids with placeholders, registers a receiver for four broadcast actions and hides the
 * detailed sections, and from then on the receiver drives the screen. A broadcast is acted on only
 * while MainControlActivity shows view 1 and its BLE_MAC matches the selected device. Values are
 * read from that device's entry in DataAnalysisHelper.deviceStateMap. The run-info, version and
 * extra-voltage broadcasts each send a further read command through the device's bleCombination
 * entry, and the password broadcast decides whether the detailed sections are visible.
 */
package com.inuker.bluetooth.NEWBLE

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.inuker.bluetooth.R
import com.inuker.bluetooth.adapter.AlarmListAdapter
import com.inuker.bluetooth.adapter.DianChiNumberAdapter
import com.inuker.bluetooth.adapter.MyGridView
import com.inuker.bluetooth.adapter.TemperListAdapter
import com.inuker.bluetooth.circleprogress.CircleProgress
import com.inuker.bluetooth.circleprogress.DialProgress
import com.inuker.bluetooth.circleprogress.utils.MiscUtil
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.AlarmInfoView
import java.util.Locale

class LiveDataActivity : BaseActivity() {
    lateinit var alarmListAdapter: AlarmListAdapter
    /**
     * Cell voltage grid; its data list is read back as a fallback in updateUIByData and patched in
     * place by the LAST_BATTERY_V branch of the receiver.
     */
    lateinit var gridAdapter: DianChiNumberAdapter
    lateinit var gridTemperAdapter: TemperListAdapter
    /**
     * Placeholder cell values before any data arrives: initUI adds 32 entries, "0", "10" up to
     * "310".
     */
    var dcList: ArrayList<String> = ArrayList()
    /**
     * Placeholder temperature values: initUI adds 8 entries, "0" up to "70".
     */
    var temperList: ArrayList<String> = ArrayList()

    companion object {
        // Set in onCreate to the most recently created instance; because it is lateinit,
        // getInstance throws UninitializedPropertyAccessException if no instance has been created
        // yet.
        lateinit var liveDataActivity: LiveDataActivity
        fun getInstance() : LiveDataActivity {
            return liveDataActivity
        }
    }

    /**
     * The detailed sections start hidden here; only the password branch of the receiver can show
     * them again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_data)
        liveDataActivity = this
        initUI()
        bindReceiver()
        showDataViewByCheck(false)
        CreateCtrDataHelper.getReadDataByLocNumber(0, 62)
    }

    /**
     * Every branch reads deviceStateMap for the selected address with !!, so a broadcast that
     * arrives before the map holds an entry for that address throws NullPointerException.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            // Broadcasts are ignored unless the main screen exists and is currently showing view
            // number 1.
            if (MainControlActivity.getInstance() == null) return
            if (MainControlActivity.getInstance().nowShowViewNumber != 1) return

            var deviceMac = intent.getStringExtra("BLE_MAC")
            var nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
            // The MAC comparison ignores case; a broadcast without BLE_MAC gives a null deviceMac,
            // which never equals a non-null address, so it is dropped.
            if (!deviceMac.equals(nowSelectDevice.address,true)) return

            // After the readings are refreshed, both version labels are reset to "--" and stay
            // that way until a VERSION broadcast fills them again.
            if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO", true)) {
                updateUIByData()
                //查询版本号
                findViewById<TextView>(R.id.tvDianChiNumber).setText(getString(R.string.dianchi_bianma) + "--")
                findViewById<TextView>(R.id.tvAppVersion).setText(getString(R.string.ruanjian_banben) + "--")

                var command = CreateCtrDataHelper.getReadDataByLocNumber(169, 32)
                // The safe call skips the send when bleCombination has no entry for the address;
                // the command is built from the arguments 169 and 32.
                ConnectTypeActivity.getInstance().bleCombination[nowSelectDevice.address]?.startSendData(command)


            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_VERSION", true)) {
                //下位机软件版本
                findViewById<TextView>(R.id.tvDianChiNumber).setText(getString(R.string.dianchi_bianma) + DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strVersionByMachine)
                //上位机版本号
                findViewById<TextView>(R.id.tvAppVersion).setText(getString(R.string.ruanjian_banben) + DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strVersionByApplication)
                // Run element 49 is the cell count. Above 32 cells the read built from 71 and 16
                // is sent here, and the LAST_BATTERY_V branch ends with the 201/3 read. With 32
                // cells or fewer the 201/3 read is sent at once.
                var iBatterySize = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![49].toInt()
                if (iBatterySize > 32) { // 新表
                    Log.e("LiveDataActivity", "查询剩余电池的电压数据！！！")
                    var command = CreateCtrDataHelper.getReadDataByLocNumber(71,16)
                    ConnectTypeActivity.getInstance().bleCombination[nowSelectDevice.address]?.startSendData(command)
                } else { // 老表
                    var command = CreateCtrDataHelper.getReadDataByLocNumber(201,3)
                    ConnectTypeActivity.getInstance().bleCombination[nowSelectDevice.address]?.startSendData(command)
                }
            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V", true)) {
                var iBatterySize = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![49].toInt()
                var batteryDataList = gridAdapter.getmDataList()
                var lastBatteryVArray = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.lastBatteryVArray!!
                // Cells past the first 32 come from lastBatteryVArray, with grid index i taking
                // element i - 32; e.g. with 40 cells, grid positions 32..39 take elements 0..7.
                // The loop stops early if either the grid list or the array is shorter, so no
                // index goes out of range.
                for (i in 32 until iBatterySize) {
                    if (i >= batteryDataList.size || i - 32 >= lastBatteryVArray.size) break
                    batteryDataList.set(i, (lastBatteryVArray.get(i - 32)))
                }
                // The adapter's own list was changed in place, so this call is what makes the grid
                // redraw.
                gridAdapter.notifyDataSetChanged()

                // The same 201/3 read that the VERSION branch sends when there are 32 cells or
                // fewer.
                var command = CreateCtrDataHelper.getReadDataByLocNumber(201,3)
                ConnectTypeActivity.getInstance().bleCombination[nowSelectDevice.address]?.startSendData(command)

            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", true)) {
                // Developer mode always shows the detailed sections. Otherwise they are shown when
                // the device's stored control password equals the literal compared here or the
                // password was already checked on the main screen, and hidden in every other case.
                if (MainControlActivity.getInstance().isDeveloperMode) {
                    showDataViewByCheck(true)
                } else {
                    if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strControlPwd == "123456" || MainControlActivity.getInstance().isCheckedPwd) {
                        showDataViewByCheck(true)
                    } else {
                        showDataViewByCheck(false)
                    }
                }
            }
        }
    }

    /**
     * Registers through mContext for exactly the four actions that broadcastReceiver branches on;
     * onDestroy holds the matching unregisterReceiver call, so the two must stay paired.
     */
    private fun bindReceiver() {
        var filter = IntentFilter();
        filter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO");
        filter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V");
        filter.addAction("BROADCAST_RECVPIPE_TYPE_VERSION");
        filter.addAction("BROADCAST_RECVPIPE_TYPE_PWD");
        mContext.registerReceiver(broadcastReceiver,filter)
    }

    private fun initUI() {
        findViewById<TextView>(R.id.tvBLEName).setText(ConnectTypeActivity.getInstance().nowSelectDevice.name)
        // The name and the list link both return to MainBLEListActivity. CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance in the task and removes the activities above it, and finish
        // also closes this screen.
        findViewById<TextView>(R.id.tvBLEName).setOnClickListener {
            startActivity(
                Intent(mContext, MainBLEListActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }

        findViewById<TextView>(R.id.tvBackList).setOnClickListener {
            startActivity(
                Intent(mContext, MainBLEListActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }

        // Unlike the two links above, this one does not call finish; this screen only goes away if
        // CLEAR_TOP removes it because it sits above ConnectTypeActivity in the task.
        findViewById<TextView>(R.id.tvBackType).setOnClickListener {
            startActivity(
                Intent(mContext, ConnectTypeActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }


        // The range 0..8 - 1 is 0..7, because minus binds tighter than "..", which gives exactly 8
        // temperature slots.
        for (i in 0..8 - 1) {
            temperList.add((i * 10).toString())
        }
        gridTemperAdapter = TemperListAdapter(mContext, temperList)
        findViewById<MyGridView>(R.id.gridViewTemper).setAdapter(gridTemperAdapter)


        // 32 placeholder cells are the fixed grid size until run data sets the real cell count in
        // updateUIByData.
        for (i in 0..32 - 1) {
            dcList.add((i * 10).toString())
        }
        gridAdapter = DianChiNumberAdapter(mContext, dcList)
        findViewById<MyGridView>(R.id.gridView).setAdapter(gridAdapter)
        // These empty listeners only make the values clickable; a click does nothing.
        findViewById<TextView>(R.id.tvZuiGao).setOnClickListener { }
        findViewById<TextView>(R.id.tvZuiDi).setOnClickListener { }
        findViewById<TextView>(R.id.tvPingJun).setOnClickListener { }
        findViewById<TextView>(R.id.tvYaCha).setOnClickListener { }
        findViewById<TextView>(R.id.tvXunHuan).setOnClickListener { }
        findViewById<TextView>(R.id.tvGongLv).setOnClickListener { }
    }


    /**
     * Rebuilds every reading from contentByteArrayByReadRun and two elements of
     * contentByteArrayByReadSet by fixed index, then recreates the alarm rows and replaces both
     * grids' data. Run data therefore needs at least 58 elements and set data at least 15.
     */
    private fun updateUIByData() {
        //1.UI显示一些上方数据
        updateNowValue((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![42].toInt() / 10.0F))

        //2.当前电流 = (原始值 - 30000) * 0.1, 按K值与偏移值校正
        var currentA = ((DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![41].toInt() - 30000) * 0.1)
        // Worked values: raw run element 41 of 30150 gives (30150 - 30000) * 0.1 = 15.0 A, and
        // 29850 gives -15.0 A. Set elements 12 and 14 are scaled by 0.001, so 3712 gives 3.712.
        var dl13AK = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet!![12].toFloat() * 0.001f)
        var dl13KOffSet = (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadSet!![14].toFloat() * 0.001f)

        var szK = String.format(Locale.US, "%.2f", dl13AK)
        var szOffSet = String.format(Locale.US, "%.2f", dl13KOffSet)
        // The K and offset values are compared after rounding to two decimals, so raw 3710 and
        // 3714 both give "3.71". They are formatted with "." as the decimal separator, whatever
        // the phone's locale.
        if (szK == "3.71" && szOffSet == "2.71") {
            // Only these two K and offset pairs rescale the current, by 3.472 and by 3.37; any
            // other pair leaves the value as computed above.
            currentA = currentA * 3.472
        } else if (szK == "3.72" && szOffSet == "2.72") {
            currentA = currentA * 3.37
        }

        // This format uses the phone's default locale, unlike the Locale.US strings compared
        // above, so some locales show a comma as the decimal separator.
        findViewById<TextView>(R.id.tvDLValue).setText(String.format("%.1f", (currentA)) + "A")

        //3.当前电压
        findViewById<TextView>(R.id.tvDYValue).setText(String.format("%.1f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![40].toDouble() * 0.1)) + "V")

        // 4.充电mos象征
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![53] != 1) {
            // Each switch image shows on only when its flag equals exactly 1. Run elements 53 and
            // 54 drive the two MOS images and 52 drives imgJH; any other value shows off.
            findViewById<ImageView>(R.id.imgCDMOS).setImageResource(R.drawable.img_switch_off)
        } else {
            findViewById<ImageView>(R.id.imgCDMOS).setImageResource(R.drawable.img_switch_on)
        }

        // 5.放电mos象征
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![54] != 1) {
            findViewById<ImageView>(R.id.imgFDMOS).setImageResource(R.drawable.img_switch_off)
        } else {
            findViewById<ImageView>(R.id.imgFDMOS).setImageResource(R.drawable.img_switch_on)
        }

        // 6.均衡状态
        if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![52] != 1) {
            findViewById<ImageView>(R.id.imgJH).setImageResource(R.drawable.img_switch_off)
        } else {
            findViewById<ImageView>(R.id.imgJH).setImageResource(R.drawable.img_switch_on)
        }

        // 7.最高电压
        findViewById<TextView>(R.id.tvZuiGao).setText(String.format("%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![43].toFloat() / 1000.0f)) + "v")
        // 8.最低电压
        findViewById<TextView>(R.id.tvZuiDi).setText(String.format("%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![44].toFloat() / 1000.0f)) + "v")
        // 9.平均电压
        findViewById<TextView>(R.id.tvPingJun).setText(String.format("%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![55].toFloat() / 1000.0f)) + "v")
        // 10.电压压差
        findViewById<TextView>(R.id.tvYaCha).setText(String.format("%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![56].toFloat() / 1000.0f)) + "v")
        // 11.循环次数
        findViewById<TextView>(R.id.tvXunHuan).setText(String.format("%d", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![51])) + getString(R.string.ci_shu))
        // 12.功率
        findViewById<TextView>(R.id.tvGongLv).setText(String.format("%.3f", (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![57].toFloat() / 1000.0f)) + "kw")

        //13.读取全部的报警显示出来
        var listAlarm = ArrayList<String>()
        // Each alarm string is scanned from its last character to its first, and each mapper turns
        // position i into bit 15 - i. For a 16-character string the last character is bit 0, so
        // messages come out in rising bit order. Any character other than "0" counts as set.
        var strAlarmInfo = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.alarmInfo1
        for (i in (strAlarmInfo.length - 1) downTo (0)) {
            // Each single character is passed as a one-character string and compared against "0"
            // inside the mapper.
            var str = strAlarmInfo.substring(i, i + 1)
            listAlarm.addAll(alarmInfoByNumber1(str, i))
        }

        strAlarmInfo = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.alarmInfo2
        for (i in (strAlarmInfo.length - 1) downTo (0)) {
            var str = strAlarmInfo.substring(i, i + 1)
            listAlarm.addAll(alarmInfoByNumber2(str, i))
        }

        strAlarmInfo = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.alarmInfo3
        for (i in (strAlarmInfo.length - 1) downTo (0)) {
            var str = strAlarmInfo.substring(i, i + 1)
            listAlarm.addAll(alarmInfoByNumber3(str, i))
        }

        strAlarmInfo = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.alarmInfo4
        for (i in (strAlarmInfo.length - 1) downTo (0)) {
            var str = strAlarmInfo.substring(i, i + 1)
            listAlarm.addAll(alarmInfoByNumber4(str, i))
        }

        //14.设置最大报警的数值
        findViewById<TextView>(R.id.tvAlarmMaxNumber).setText(listAlarm.size.toString())
        // Old rows are removed first; otherwise each refresh would append another copy of every
        // message.
        findViewById<LinearLayout>(R.id.llAlarmInfo).removeAllViews()
        for (info in listAlarm) {
            var alarmInfoView = AlarmInfoView(mContext)
            alarmInfoView.setAlarmInfo(info)
            findViewById<LinearLayout>(R.id.llAlarmInfo).addView(alarmInfoView)
        }

        //15.温度部分 因为这个表格是固定的 所以最大就是8个
        var iTemperMaxNumber = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![50].toInt()
        // Capped to the 8 slots of the temperature grid, so a count of 12 shows 8.
        // batteryTemperArray must hold at least that many entries, or get throws.
        if (iTemperMaxNumber > 8) {
            iTemperMaxNumber = 8
        }
        // The label shows the capped count, not the raw run element 50.
        findViewById<TextView>(R.id.tvTemperMaxNumber).setText(iTemperMaxNumber.toString())
        var listTemper = ArrayList<Any>()
        for (i in 0 until iTemperMaxNumber) {
            listTemper.add(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.batteryTemperArray!!.get(i))
        }

        gridTemperAdapter.setDataList(listTemper)

        //16.电池的数据 没有新数据的位置沿用当前显示的值
        var iBatterySize = DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.contentByteArrayByReadRun!![49].toInt()
        findViewById<TextView>(R.id.tvDianChiMaxNumber).setText(iBatterySize.toString())
        var listDianChi = ArrayList<Any>()
        // For each of the run-data cell count, the value comes from batteryVArray when it has one,
        // else from whatever the grid already shows at that position, else "0.00V". With 40 cells
        // and 32 voltages, positions 32..39 keep what LAST_BATTERY_V last wrote there, or get
        // "0.00V" if the grid list was shorter.
        for (i in 0 until iBatterySize) {
            if (DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.batteryVArray.size > i) {
                listDianChi.add(DataAnalysisHelper.deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.batteryVArray!![i])
            } else {
                if (gridAdapter.getmDataList().size > i) {
                    listDianChi.add(gridAdapter.getmDataList().get(i))
                } else {
                    listDianChi.add("0.00V")
                }
            }
        }

        gridAdapter.setDataList(listDianChi)
    }

    /**
     * iValue is run element 42 divided by 10, so 875 gives 87.5. The text goes through
     * MiscUtil.getSOCData, while the circle and dial receive the value unchanged.
     */
    private fun updateNowValue(iValue: Float) {
        findViewById<TextView>(R.id.tvNowValue).setText(MiscUtil.getSOCData(iValue).toString() + "%")
        findViewById<CircleProgress>(R.id.circle_progress_bar).setValue(iValue)
        findViewById<DialProgress>(R.id.dial_progress_bar).setValue(iValue)

        var dialX = 45
        var nowValue : Float = findViewById<ImageView>(R.id.imgZhiZhen).getRotation()
        // Maps 0..100 onto 45..315 degrees of pointer rotation; e.g. 50 gives 0.5 * 270 + 45 =
        // 180. The animation starts from the current rotation, so the pointer moves on from where
        // the last update left it.
        var newValue : Float = ((iValue / 100.0f) * (360.0f - 90.0f) + dialX)
        startAnimator(nowValue, newValue, 1000)
    }


    /**
     * Sets the pointer rotation on every animation frame for animTime milliseconds. The animated
     * value is a boxed Float, read back through its string form.
     */
    private fun startAnimator(start: Float, end: Float, animTime: Long) {
        val valueAnimator = ValueAnimator.ofFloat(start, end)
        valueAnimator.duration = animTime
        valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            var value = animation.animatedValue.toString().toFloat()
            findViewById<ImageView>(R.id.imgZhiZhen).setRotation(value)
        })
        valueAnimator.start()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Sizes the list to show every row without scrolling. Each row is measured with no size limit
     * and counted with 10 extra; dividers, another 10 per row and a further 20 are then added.
     * Three 50-pixel rows with 2-pixel dividers give 180 + 4 + 30 + 20 = 234. Nothing changes when
     * the list has no adapter.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val mAdapter = listView.adapter ?: return
        var totalHeight = 0
        for (i in 0 until mAdapter.count) {
            val mView = mAdapter.getView(i, null, listView)
            mView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                ), View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
            )
            totalHeight += mView.measuredHeight + 10
        }
        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * (mAdapter.count - 1) + 10 * mAdapter.count + 20
        listView.layoutParams = params
    }

    /**
     * Shows or hides the same seven views together: the three top rows, the alarm area and the
     * battery area, with the separator line above each of the last two.
     */
    fun showDataViewByCheck(isShowAll: Boolean) {
        if (isShowAll) {
            findViewById<LinearLayout>(R.id.llTopIcon).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llTopName).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llTopValue).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.lineAlarmTop).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llAlarmView).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.lineBatteryTop).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llBatteryView).setVisibility(View.VISIBLE)
        } else {
            findViewById<LinearLayout>(R.id.llTopIcon).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.llTopName).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.llTopValue).setVisibility(View.GONE)
            findViewById<View>(R.id.lineAlarmTop).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.llAlarmView).setVisibility(View.GONE)
            findViewById<View>(R.id.lineBatteryTop).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.llBatteryView).setVisibility(View.GONE)
        }
    }

    /**
     * Maps one character of alarmInfo1 to at most one message: "0" gives an empty list, and any
     * other character gives the string resource for bit 15 - iNumber. Every bit from 0 to 15 has
     * its own resource.
     */
    private fun alarmInfoByNumber1(strState: String, iNumber: Int): ArrayList<String> {
        var list = ArrayList<String>()
        if (strState == "0") return list
        // The local iNumber shadows the parameter: position 15 gives bit 0 and position 0 gives
        // bit 15. Positions above 15 give negative numbers that match no branch, so they add
        // nothing.
        var iNumber = 15 - iNumber
        when (iNumber) {
            0 -> {
                list.add(mContext.getString(R.string.alarm_dianya_guogao1))
            }

            1 -> {
                list.add(mContext.getString(R.string.alarm_dianya_guogao2))
            }

            2 -> {
                list.add(mContext.getString(R.string.alarm_dianya_guodi1))
            }

            3 -> {
                list.add(mContext.getString(R.string.alarm_dianya_guodi2))
            }

            4 -> {
                list.add(mContext.getString(R.string.alarm_zongya_guogao1))
            }

            5 -> {
                list.add(mContext.getString(R.string.alarm_zongya_guogao2))
            }

            6 -> {
                list.add(mContext.getString(R.string.alarm_zongya_guodi1))
            }

            7 -> {
                list.add(mContext.getString(R.string.alarm_zongya_guodi2))
            }

            8 -> {
                list.add(mContext.getString(R.string.alarm_chongwen_guogao1))
            }

            9 -> {
                list.add(mContext.getString(R.string.alarm_chongwen_guogao2))
            }

            10 -> {
                list.add(mContext.getString(R.string.alarm_chongwen_guodi1))
            }

            11 -> {
                list.add(mContext.getString(R.string.alarm_chongwen_guodi2))
            }

            12 -> {
                list.add(mContext.getString(R.string.alarm_fangwen_guogao1))
            }

            13 -> {
                list.add(mContext.getString(R.string.alarm_fangwen_guogao2))
            }

            14 -> {
                list.add(mContext.getString(R.string.alarm_fangwen_guodi1))
            }

            15 -> {
                list.add(mContext.getString(R.string.alarm_fangwen_guodi2))
            }
        }
        return list
    }

    /**
     * Same scheme for alarmInfo2, but only bits 0..11 have messages; a set character at positions
     * 0..3 (bits 15..12) adds nothing.
     */
    private fun alarmInfoByNumber2(strState: String, iNumber: Int): ArrayList<String> {
        var list = ArrayList<String>()
        if (strState == "0") return list
        var iNumber = 15 - iNumber
        when (iNumber) {
            0 -> {
                list.add(mContext.getString(R.string.alarm_chongdian_guoliu1))
            }

            1 -> {
                list.add(mContext.getString(R.string.alarm_chongdian_guoliu2))
            }

            2 -> {
                list.add(mContext.getString(R.string.alarm_fangdian_guoliu1))
            }

            3 -> {
                list.add(mContext.getString(R.string.alarm_fangdian_guoliu2))
            }

            4 -> {
                list.add(mContext.getString(R.string.alarm_soc_guogao1))
            }

            5 -> {
                list.add(mContext.getString(R.string.alarm_soc_guogao2))
            }

            6 -> {
                list.add(mContext.getString(R.string.alarm_soc_guodi1))
            }

            7 -> {
                list.add(mContext.getString(R.string.alarm_soc_guodi2))
            }

            8 -> {
                list.add(mContext.getString(R.string.alarm_yacha_guoda1))
            }

            9 -> {
                list.add(mContext.getString(R.string.alarm_yacha_guoda2))
            }

            10 -> {
                list.add(mContext.getString(R.string.alarm_wencha_guoda1))
            }

            11 -> {
                list.add(mContext.getString(R.string.alarm_wencha_guoda2))
            }
        }
        return list
    }

    /**
     * Same scheme for alarmInfo3, with a message for every bit from 0 to 15.
     */
    private fun alarmInfoByNumber3(strState: String, iNumber: Int): ArrayList<String> {
        var list = ArrayList<String>()
        if (strState == "0") return list

        var iNumber = 15 - iNumber
        when (iNumber) {
            0 -> {
                list.add(mContext.getString(R.string.alarm_chongmos_guowen))
            }

            1 -> {
                list.add(mContext.getString(R.string.alarm_fangmos_guowen))
            }

            2 -> {
                list.add(mContext.getString(R.string.alarm_chongmos_chuangan))
            }

            3 -> {
                list.add(mContext.getString(R.string.alarm_fangmos_chuangan))
            }

            4 -> {
                list.add(mContext.getString(R.string.alarm_chongmos_zhanlian))
            }

            5 -> {
                list.add(mContext.getString(R.string.alarm_fangmos_zhanlian))
            }

            6 -> {
                list.add(mContext.getString(R.string.alarm_chongmos_duanlu))
            }

            7 -> {
                list.add(mContext.getString(R.string.alarm_fangmos_duanlu))
            }

            8 -> {
                list.add(mContext.getString(R.string.alarm_afe_xinpian))
            }

            9 -> {
                list.add(mContext.getString(R.string.alarm_canji_diaoxian))
            }

            10 -> {
                list.add(mContext.getString(R.string.alarm_danwen_guzhang))
            }

            11 -> {
                list.add(mContext.getString(R.string.alarm_eeprom_guzhang))
            }

            12 -> {
                list.add(mContext.getString(R.string.alarm_rtc_guzhang))
            }

            13 -> {
                list.add(mContext.getString(R.string.alarm_yuchong_shibai))
            }

            14 -> {
                list.add(mContext.getString(R.string.alarm_zhengche_tongxun))
            }

            15 -> {
                list.add(mContext.getString(R.string.alarm_neiwang_tongxun))
            }
        }
        return list
    }

    /**
     * Same scheme for alarmInfo4, but only bits 0..3 have messages. A set last character gives
     * alarm_dianliu_mokuai, and set characters at positions 0..11 give nothing.
     */
    private fun alarmInfoByNumber4(strState: String, iNumber: Int): ArrayList<String> {
        var list = ArrayList<String>()
        if (strState == "0") return list
        var iNumber = 15 - iNumber
        when (iNumber) {
            0 -> {
                list.add(mContext.getString(R.string.alarm_dianliu_mokuai))
            }

            1 -> {
                list.add(mContext.getString(R.string.alarm_neizongya_mokuai))
            }

            2 -> {
                list.add(mContext.getString(R.string.alarm_duanlu_baohu))
            }

            3 -> {
                list.add(mContext.getString(R.string.alarm_diya_jinchong))
            }
        }
        return list
    }

    /**
     * Removes the receiver registered in bindReceiver, so no broadcast reaches this screen after
     * it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }
}
