/*
 * Shows and edits balance settings for the BLE device currently selected in ConnectTypeActivity. A
 * write starts when the user clicks a button or the switch image. onClick parses the matching
 * field and scales it to device units. sendDataByValue then builds a write frame for the location
 * in the view's hex tag. It sends the frame through the bleCombination entry for the device's
 * address, first asking for the password unless MainControlActivity.isCheckedPwd is already set.
 * Reads run as a broadcast chain: info arrives, then state is queried, then parameters, each reply
 * refreshing the views from DataAnalysisHelper's device state map for that address. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.inuker.bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog

/**
 * Implements View.OnClickListener so one handler serves every write button and the switch image.
 */
class ZhuDongJunHengActivity:BaseActivity(),View.OnClickListener{

    /**
     * Hint text built once in initView; each EditText gets its own SpannedString wrapper of it.
     */
    private lateinit var ss: SpannableString
    /**
     * Base location of contentByteArrayByReadSet: a register location minus this gives the array
     * index, e.g. 0x8A - 0x80 = 10 and 0xA4 - 0x80 = 36.
     */
    private val iStartLocation = 0x80

    /**
     * setContentView must run before initView looks up views, and bindReceiver comes after so
     * broadcast updates find the inflated views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zhudong_junheng)
        initView()
        bindReceiver()
    }

    private fun initView() {

        // Size 12 in dip (second argument true), spanning the whole hint string.
        val span = AbsoluteSizeSpan(12, true)
        ss = SpannableString(getString(R.string.qing_shuru))
        ss.setSpan(span, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<EditText>(R.id.edJunHengDianLiu).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edDianChiChuanShu).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edFangDianGaoWenBaoHu).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edFangDianDiWenBaoHu).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edXiuMianDengDai).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edJunHengKaiQiYaCha).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edJunHengKaiQiDianYa).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edDanTiGuoYa).hint = SpannedString(ss)
        findViewById<EditText>(R.id.edDanTiQianYa).hint = SpannedString(ss)

        findViewById<TextView>(R.id.tvJunHengZhuangTaiTitle).text = getString(R.string.junheng_zhuangtai) + "："
        findViewById<TextView>(R.id.tvJunHengDianLiuTitle).text = getString(R.string.junheng_dianliu) + "："
        findViewById<TextView>(R.id.tvJunHengWeiZhiTitle).text = getString(R.string.junheng_weizhi) + "："
        findViewById<TextView>(R.id.tvJunHengCanShuTitle).text = getString(R.string.junheng_canshu)
        findViewById<TextView>(R.id.tvJunHengDianLiuCSTitle).text = getString(R.string.junheng_dianliu) + "："
        findViewById<TextView>(R.id.tvDianChiChuanShuCSTitle).text = getString(R.string.dianchi_chuanshu_jh) + "："
        findViewById<TextView>(R.id.tvFangDianGaoWenBaoHuCSTitle).text = getString(R.string.fangdian_gaowen) + "："
        findViewById<TextView>(R.id.tvFangDianDiWenBaoHuCSTitle).text = getString(R.string.fangdian_diwen) + "："
        findViewById<TextView>(R.id.tvXiuMianDengDaiCSTitle).text = getString(R.string.xiumian_dengdai) + "："
        findViewById<TextView>(R.id.tvJunHengKaiQiYaChaCSTitle).text = getString(R.string.junheng_kaicha) + "："
        findViewById<TextView>(R.id.tvJunHengKaiQiDianYaCSTitle).text = getString(R.string.junheng_kaiya) + "："
        findViewById<TextView>(R.id.tvDanTiGuoYaCSTitle).text = getString(R.string.danti_guoya) + "："
        findViewById<TextView>(R.id.tvDanTiQianYaCSTitle).text = getString(R.string.danti_qianya) + "："
        findViewById<TextView>(R.id.tvJunHengKaiGuanCSTitle).text = getString(R.string.junheng_kaiguan) + "："

        // All these views share onClick; each view's tag supplies the location that gets written.
        findViewById<TextView>(R.id.btnJunHengDianLiu).setOnClickListener(this)
        findViewById<TextView>(R.id.btnDianChiChuanShu).setOnClickListener(this)
        findViewById<TextView>(R.id.btnFangDianGaoWenBaoHu).setOnClickListener(this)
        findViewById<TextView>(R.id.btnFangDianDiWenBaoHu).setOnClickListener(this)
        findViewById<TextView>(R.id.btnXiuMianDengDai).setOnClickListener(this)
        findViewById<TextView>(R.id.btnJunHengKaiQiYaCha).setOnClickListener(this)
        findViewById<TextView>(R.id.btnJunHengKaiQiDianYa).setOnClickListener(this)
        findViewById<TextView>(R.id.btnDanTiGuoYa).setOnClickListener(this)
        findViewById<TextView>(R.id.btnDanTiQianYa).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgJunHengKaiGuan).setOnClickListener(this)
    }

    /**
     * Empty or non-numeric input returns silently, with no password prompt and no write.
     */
    override fun onClick(v: View?) {

        // The view's tag holds the hex register location to write
        val iLocation = v?.tag.toString().toInt(16)

        // A view whose id matches no branch keeps this 0 and still reaches sendDataByValue.
        var iValue = 0
        when (v?.id) {
            com.inuker.bluetooth.daliy.R.id.btnJunHengDianLiu -> {
                val strValue = findViewById<EditText>(R.id.edJunHengDianLiu).text.toString()
                // Checked with toFloatOrNull first so that the toFloat on the next line cannot
                // throw.
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Scaled by 10 and truncated toward zero, e.g. "3.55" gives 35.5, which becomes
                // 35.
                iValue = (strValue.toFloat() * 10).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnDianChiChuanShu -> {
                val strValue = findViewById<EditText>(R.id.edDianChiChuanShu).text.toString()
                if (strValue.toIntOrNull() == null) {
                    return
                }
                // Integer-only field: text such as "3.5" fails toIntOrNull and nothing is sent.
                iValue = strValue.toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnFangDianGaoWenBaoHu -> {
                val strValue = findViewById<EditText>(R.id.edFangDianGaoWenBaoHu).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Temperatures are offset by +40, so -20 is written as 20 and 60 as 100;
                // updateJunHengInfo subtracts 40 again for display.
                iValue = (strValue.toFloat() + 40).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnFangDianDiWenBaoHu -> {
                val strValue = findViewById<EditText>(R.id.edFangDianDiWenBaoHu).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                iValue = (strValue.toFloat() + 40).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnXiuMianDengDai -> {
                val strValue = findViewById<EditText>(R.id.edXiuMianDengDai).text.toString()
                if (strValue.toIntOrNull() == null) {
                    return
                }
                iValue = strValue.toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnJunHengKaiQiYaCha -> {
                val strValue = findViewById<EditText>(R.id.edJunHengKaiQiYaCha).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                // Volts become millivolts, e.g. "0.03" gives 30; updateJunHengInfo multiplies by
                // 0.001 to show volts.
                iValue = (strValue.toFloat() * 1000).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnJunHengKaiQiDianYa -> {
                val strValue = findViewById<EditText>(R.id.edJunHengKaiQiDianYa).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                iValue = (strValue.toFloat() * 1000).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnDanTiGuoYa -> {
                val strValue = findViewById<EditText>(R.id.edDanTiGuoYa).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                iValue = (strValue.toFloat() * 1000).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.btnDanTiQianYa -> {
                val strValue = findViewById<EditText>(R.id.edDanTiQianYa).text.toString()
                if (strValue.toFloatOrNull() == null) {
                    return
                }
                iValue = (strValue.toFloat() * 1000).toInt()
            }
            com.inuker.bluetooth.daliy.R.id.imgJunHengKaiGuan -> {
                // Toggles the switch: a stored true sends 0 and false sends 1. The !! throws if
                // the state map has no entry for the selected address.
                iValue = if(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.isJunHengKaiGuanValue){
                    0
                }else{
                    1
                }
            }
        }

        // The clicked view is passed on so its window token can be used to hide the keyboard.
        sendDataByValue(iLocation,iValue,v!!)
    }

    /**
     * iLocation and iValue are captured by the dialog callback, so the pending write survives
     * until the password is confirmed.
     */
    private fun sendDataByValue(iLocation:Int,iValue:Int,view: View) {
        // The flag lives on MainControlActivity, so once set, later writes from this screen skip
        // the dialog.
        if(MainControlActivity.getInstance().isCheckedPwd){
            hideInputMethodManager(view)
            val byteData = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation,iValue)
            // With no bleCombination entry for the address, the safe call skips sending without
            // any error.
            ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)?.startSendData(byteData)
        }else{

            // The dialog is given the device's stored control password from the state map.
            var checkPwdDialog = CheckPwdDialog(mContext,R.style.dialog_style)
            checkPwdDialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.strControlPwd)
            checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                // Cancelling drops the write and leaves isCheckedPwd unchanged.
                override fun onCancel() {

                }
                override fun onClick(pwd: String) {
                    // The flag is set before sending, so later writes go straight through the
                    // branch above.
                    MainControlActivity.getInstance().isCheckedPwd = true

                    hideInputMethodManager(view)

                    val byteData = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation,iValue)

                    ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)?.startSendData(byteData)
                }
            })
            checkPwdDialog.show()
        }
    }

    /**
     * Listens for the three reply broadcasts that drive the read chain in broadcastReceiver.
     */
    private fun bindReceiver(){
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET")
        mContext.registerReceiver(broadcastReceiver, intentFilter)
    }
    /**
     * Public field so it can be passed to registerReceiver and unregisterReceiver.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val strAction = intent.action

            //如果是在主界面就处理，处于其它界面就不处理
            val instance = MainControlActivity.getInstance()
            // Broadcasts are handled only while MainControlActivity is showing view number 3;
            // otherwise they are ignored.
            if (instance != null && instance.nowShowViewNumber == 3) {
                //是否是选择的型号发送过来的数据
                val strMac = intent.getStringExtra("BLE_MAC")
                // Case-insensitive MAC comparison; replies from other devices, or with no BLE_MAC
                // extra, are dropped.
                val bRight = strMac.equals(ConnectTypeActivity.getInstance().nowSelectDevice.address, true)
                if (!bRight)
                    return

                // Chain order: the info reply triggers a 4-unit read at 0x3E, whose state reply
                // triggers a 5-unit read at 0xCC, whose reply ends the chain.
                if (strAction.equals("BROADCAST_RECVPIPE_TYPE_SETINFO", true)){
                    //接收到均衡信息
                    updateJunHengInfo()
                    //并继续查询均衡状态
                    val byteData = CreateCtrDataHelper.getReadDataByLocNumber(0x3E,4)
                    Log.e("MainControlActivity","查询均衡状态！！！")

                    ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)?.startSendData(byteData)
                }else if(strAction.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE", true)){
                    //接收到均衡状态
                    updateJunHengState()
                    //并继续查询均衡参数
                    val byteData = CreateCtrDataHelper.getReadDataByLocNumber(0xCC,5)
                    Log.e("MainControlActivity","查询均衡参数！！！")
                    ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)?.startSendData(byteData)
                }else if(strAction.equals("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET", true)){
                    // Last step of the chain; no further query is sent.
                    updateJunHengValueState()
                }
            }
        }
    }

    /**
     * Each entry is read by subtracting iStartLocation from its location, e.g. 0x8A gives index
     * 10, shown as seconds like "30S".
     */
    private fun updateJunHengInfo(){
        findViewById<TextView>(R.id.tvXiuMianDengDai).text = ((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0x8A-iStartLocation]!!.toInt())*1).toString() + 'S'
        // Millivolts formatted to two decimals, e.g. 3650 * 0.001 gives "3.65V".
        findViewById<TextView>(R.id.tvDanTiGuoYa).text = String.format("%.2f",DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0x8C-iStartLocation]!!.toFloat()*0.001f) + "V"
        findViewById<TextView>(R.id.tvDanTiQianYa).text = String.format("%.2f",DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0x8E-iStartLocation]!!.toFloat()*0.001f) + "V"

        // Undoes the +40 offset from onClick, e.g. a stored 65 shows as "25℃".
        findViewById<TextView>(R.id.tvFangDianGaoWenBaoHu).text = (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0x9C-iStartLocation]!!.toInt()-40).toString()+'℃'
        findViewById<TextView>(R.id.tvFangDianDiWenBaoHu).text = (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0x9E-iStartLocation]!!.toInt()-40).toString()+'℃'

        // These two entries sit at adjacent locations 0xA3 and 0xA4, indexes 35 and 36.
        findViewById<TextView>(R.id.tvJunHengKaiQiDianYa).text = String.format("%.2f",DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0xA3-iStartLocation]!!.toFloat()*0.001f)+ "V"
        findViewById<TextView>(R.id.tvJunHengKaiQiYaCha).text = String.format("%.2f",DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.contentByteArrayByReadSet!![0xA4-iStartLocation]!!.toFloat()*0.001f)+"V"

    }

    /**
     * Shows OFF by default and switches to ON only when isJunHengOpen is true.
     */
    private fun updateJunHengState() {
        findViewById<TextView>(R.id.tvJunHengZhuangTaiState).text = "OFF"
        if(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.isJunHengOpen)        {
            findViewById<TextView>(R.id.tvJunHengZhuangTaiState).text = "ON"
        }
        // Current is shown with one decimal, e.g. 2.0 gives "2.0A".
        findViewById<TextView>(R.id.tvJunHengDianLiuState).text = String.format("%.1f",DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.fJunHengDianLiu) + "A"
        findViewById<TextView>(R.id.tvJunHengWeiZhiState).text = DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.iJunHengWeiZhi.toString()
    }

    /**
     * The image reflects isJunHengKaiGuanValue, the same flag the switch branch in onClick inverts
     * before writing.
     */
    private fun updateJunHengValueState() {
        findViewById<TextView>(R.id.tvDianChiChuanShu).text =  DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.iChuanShuValue.toString()
        findViewById<TextView>(R.id.tvJunHengDianLiu).text = DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.fJunHengDianLiuValue.toString()+'A'
        if (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.isJunHengKaiGuanValue){
            findViewById<ImageView>(R.id.imgJunHengKaiGuan).setImageResource(R.drawable.img_switch_open)
        }else{
            findViewById<ImageView>(R.id.imgJunHengKaiGuan).setImageResource(R.drawable.img_switch_close)
        }
    }

    /**
     * Uses the clicked view's window token; flag 0 requests no special hide behaviour.
     */
    fun hideInputMethodManager(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Unregistering stops broadcasts from reaching this receiver after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }

}
