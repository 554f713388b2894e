/*
 * Shows a five-page settings editor for the device selected in ConnectTypeActivity and writes
 * edited values back through that device's entry in bleCombination. Page values come from the
 * device state kept by DataAnalysisHelper, where each setting sits at its location minus
 * iStartLocation. A broadcast receiver repaints the pages when setting data, write results or
 * version data arrive for the same device address. Each Set button scales the typed number into
 * the device's integer form, and sendDataByValue asks for the control password once before handing
 * the frame to startSendData. A firmware update runs GetOTAAddrThread, then SendOTAFileThread; the
 * receiver feeds device replies to whichever is active and the handler brings progress back to the
 * UI.
 */
package com.inuker.bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.inuker.bluetooth.R
import com.inuker.bluetooth.adapter.MyPagerAdapter
import com.inuker.bluetooth.adapter.SelectTypeAdapter
import com.inuker.bluetooth.circleprogress.utils.MiscUtil
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.otaHelp.GetOTAAddrThread
import com.inuker.bluetooth.otaHelp.SendOTAFileThread
import com.inuker.bluetooth.otaHelp.WriterOperation
import com.inuker.bluetooth.view.AddMenuWindowDialog
import com.inuker.bluetooth.view.AreaAddWindowHint
import com.inuker.bluetooth.view.CheckPwdDialog
import com.inuker.bluetooth.view.CustomSpinner

import java.io.File
import java.lang.reflect.Method
import java.util.ArrayList

/**
 * Every read and write goes to ConnectTypeActivity.getInstance().nowSelectDevice.address, so that
 * device must be set before this screen opens; a missing state-map entry for it makes the update
 * methods throw through !!.
 */
class SetValueActivity : BaseActivity() {

    /**
     * Holds the page views in order 0 to 4; that order is the page index used by the ViewPager,
     * the title tags, iNowSelectPager and the receiver's write-result switch.
     */
    private val pagerList = ArrayList<View>()

    /**
     * Tab titles and their underline bars, filled by initUI in the same order as pagerList, so
     * index n of each list belongs to page n.
     */
    private var titleList = ArrayList<TextView>()
    private var lineList = ArrayList<TextView>()

    /**
     * Location of the first entry in the read-set array; subtracting it turns a location into an
     * array index, so 0x8C maps to index 12 and 0xA8 to index 40.
     */
    private val iStartLocation = 0x80
    /**
     * Hint text for every EditText, sized by AbsoluteSizeSpan(12, true) in onCreate; each field
     * receives its own SpannedString built from it.
     */
    private lateinit var ss: SpannableString

    /**
     * Created only when the user confirms startOTA, then passed to both OTA threads; startSendFile
     * reads it, so a file transfer can only start after that confirmation.
     */
    private lateinit var writerOperation: WriterOperation
    /**
     * Chooses which OTA thread gets BROADCAST_OTA replies: false sends them to getOTAAddrThread,
     * true (set in startSendFile) to sendOTAFileThread; iUpdateStop clears it again.
     */
    private var isSendOTAFile = false
    private var sendOTAFileThread: SendOTAFileThread? = null
    /**
     * Both thread references are nulled on iUpdateStop; onDestroy stops whichever is still set.
     */
    private var getOTAAddrThread: GetOTAAddrThread? = null
    /**
     * Built lazily on the first sureCtrAction call and reused for every later confirmation.
     */
    lateinit var areaAddWindowHint: AreaAddWindowHint


    private lateinit var selectCommunicationModeAdapter: SelectTypeAdapter
    private lateinit var selectProtocolTypeAdapter: SelectTypeAdapter
    /**
     * Labels shown in the two spinners; the receiver selects entries by position from the device
     * state, so list order must match the device's numbering.
     */
    private val protocolTypeData = ArrayList<String>()
    private val communicationModeData = ArrayList<String>()

    /**
     * Set only by initUI5 from the version string; it keeps its previous value when that string is
     * 16 characters or shorter.
     */
    var needOTA = false


    /**
     * Order matters: initUI inflates view1 to view5, which initUI1 to initUI5 and
     * communicationModeProtocolTypeInit then look up, and the receiver is bound before the first
     * read request goes out so a quick reply is not lost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_value)
        val span = AbsoluteSizeSpan(12, true)
        ss = SpannableString(getString(R.string.qing_shuru))
        ss.setSpan(span, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        initUI()
        initUI1()
        initUI2()
        initUI3()
        initUI4()
        initUI5()

        communicationModeProtocolTypeInit()


        bindReceiver()

        // Asks for two entries starting at location 209; the ?. call does nothing if the selected
        // address has no connection object.
        val readCommunicationModeProtocolTypeData = CreateCtrDataHelper.getReadDataByLocNumber(209, 2)
        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(readCommunicationModeProtocolTypeData)
    }

    /**
     * Registered in bindReceiver and removed in onDestroy; it runs on the main thread, so it can
     * touch the page views directly.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val mainControlActivity = MainControlActivity.getInstance()
            // Nothing happens unless MainControlActivity exists and reports view number 2 as
            // showing, so broadcasts that arrive while another view is in front leave these pages
            // as they are.
            if (mainControlActivity != null) {
                val nowShowViewNumber = mainControlActivity.getNowShowViewNumber()
                if (nowShowViewNumber == 2) {
                    val strMac = intent.getStringExtra("BLE_MAC")
                    // Broadcasts whose BLE_MAC differs from the selected address, compared
                    // ignoring case, belong to another device and are dropped.
                    if (!strMac.equals(ConnectTypeActivity.getInstance().nowSelectDevice.address, true)) {
                        return
                    }

                    // A full setting read repaints all five pages, then requests three entries
                    // from location 201.
                    if (action.equals("BROADCAST_RECVPIPE_TYPE_SETINFO", true)) {
                        updatePage1ByData()
                        updatePage2ByData()
                        updatePage3ByData()
                        updatePage4ByData()
                        updatePage5ByData()
                        val data = CreateCtrDataHelper.getReadDataByLocNumber(201, 3)
                        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)

                    } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", true)) {
                    } else if (action.equals("BROADCAST_RECVPIPE_TYPE_SETI_RESULT", true)) {
                        // After a write result only the page in view is repainted, chosen by
                        // iNowSelectPager; its values 0 to 4 match pagerList.
                        showToast("设置成功！")
                        when (iNowSelectPager) {
                            0 -> {
                                updatePage1ByData()
                            }
                            1 -> {
                                updatePage2ByData()
                            }
                            2 -> {
                                updatePage3ByData()
                            }
                            3 -> {
                                updatePage4ByData()
                            }
                            4 -> {
                                updatePage5ByData()
                            }
                        }
                    }

                    // These checks are separate ifs, not part of the chain above, so each is
                    // tested for every action; each one matches exactly one action name.
                    if (action.equals("BROADCAST_QUERY_VERSIONS", true)) {
                        // initUI5 recomputes the version label and also attaches the page 5 click
                        // listeners again.
                        initUI5()
                    }
                    if (action.equals("BROADCAST_OTA", true)) {
                        // The reply bytes are stored before isResultCallBack is raised, so a
                        // thread watching the flag finds the bytes already in place.
                        val byteArray = intent.getByteArrayExtra("OTA_RECEIVE_DATA")
                        if (isSendOTAFile) {
                            sendOTAFileThread?.recvValue = byteArray
                            sendOTAFileThread?.isResultCallBack = true
                        } else {
                            getOTAAddrThread?.recvValue = byteArray
                            getOTAAddrThread?.isResultCallBack = true
                        }
                    }

                    if (action.equals("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE", true)) {
                        // The stored numbers are used directly as spinner positions: communication
                        // mode 0 selects RS485 and 1 selects CAN, and the protocol number indexes
                        // protocolTypeData.
                        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setSelection(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getCommunicationMode())
                        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).setSelection(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getProtocolType())
                    }

                    if (action.equals("BROADCAST_READ_COMMUNICATION_MODE", true)) {
                        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setSelection(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getCommunicationMode())
                        // Once the mode has arrived, the protocol spinner's selected item id is
                        // written by itself to location 210.
                        val data = CreateCtrDataHelper.getWriteDataByLocNumber(210, view5.findViewById<CustomSpinner>(R.id.spiProtocolType).getSelectedItemId().toInt())
                        ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)
                    }

                    if (action.equals("BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE", true)) {
                        // Only logged; no page changes for this action.
                        Log.e("TAG", "onReceive: 设置页面收到写通讯方式和协议类型的广播")
                    }

                }
            }
        }
    }

    /**
     * Registers the seven actions onReceive handles, through mContext; onDestroy unregisters the
     * same receiver object.
     */
    private fun bindReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETI_RESULT")
        intentFilter.addAction("BROADCAST_QUERY_VERSIONS")
        intentFilter.addAction("BROADCAST_OTA")
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE")
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE")
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE")
        mContext.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Index of the page in view; pageChange updates it and the receiver's write-result branch
     * reads it.
     */
    private var iNowSelectPager = 0
    private fun initUI() {
        titleList.add(findViewById<TextView>(R.id.tvTitle1))
        titleList.add(findViewById<TextView>(R.id.tvTitle2))
        titleList.add(findViewById<TextView>(R.id.tvTitle3))
        titleList.add(findViewById<TextView>(R.id.tvTitle4))
        titleList.add(findViewById<TextView>(R.id.tvTitle5))

        lineList.add(findViewById<TextView>(R.id.line1))
        lineList.add(findViewById<TextView>(R.id.line2))
        lineList.add(findViewById<TextView>(R.id.line3))
        lineList.add(findViewById<TextView>(R.id.line4))
        lineList.add(findViewById<TextView>(R.id.line5))

        // Pages are inflated with no parent and given to MyPagerAdapter in pagerList order.
        view1 = layoutInflater.inflate(R.layout.pager_1, null)
        view2 = layoutInflater.inflate(R.layout.pager_2, null)
        view3 = layoutInflater.inflate(R.layout.pager_3, null)
        view4 = layoutInflater.inflate(R.layout.pager_4, null)
        view5 = layoutInflater.inflate(R.layout.pager_5, null)

        pagerList.add(view1)
        pagerList.add(view2)
        pagerList.add(view3)
        pagerList.add(view4)
        pagerList.add(view5)

        findViewById<ViewPager>(R.id.viewPager).adapter = MyPagerAdapter(pagerList)
        // pageChange recolours the titles and lines and records iNowSelectPager.
        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(pageChange);

        findViewById<ViewPager>(R.id.viewPager).currentItem = iNowSelectPager

        for (item in titleList) {
            item.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Each title's tag must be an integer string naming its page; a tag of 2 opens
                    // view3.
                    val tag = v.tag.toString().toInt()
                    findViewById<ViewPager>(R.id.viewPager).currentItem = tag
                }
            })
        }
    }


    /**
     * All page 1 Set labels share onSetClickListener1, which tells them apart by id and takes the
     * write location from each label's hex tag.
     */
    private fun initUI1() {
        view1.findViewById<TextView>(R.id.tvDanGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvDanQianS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongQianS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvYaChaS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvChongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvFangGuoS1).setOnClickListener(onSetClickListener1)
        // Hints are set from ss built in onCreate, so this must run after that span is created.
        view1.findViewById<EditText>(R.id.tvDanGuoE1).setHint(SpannedString(ss))
        view1.findViewById<EditText>(R.id.tvDanQianE1).setHint(SpannedString(ss))
        view1.findViewById<EditText>(R.id.tvZongGuoE1).setHint(SpannedString(ss))
        view1.findViewById<EditText>(R.id.tvZongQianE1).setHint(SpannedString(ss))
        view1.findViewById<EditText>(R.id.tvYaChaE1).setHint(SpannedString(ss))
        view1.findViewById<EditText>(R.id.tvChongGuoE1).setHint(SpannedString(ss))
        view1.findViewById<EditText>(R.id.tvFangGuoE1).setHint(SpannedString(ss))


    }

    private fun initUI2() {
        // The battery-type label opens deviceSelectMenu through OnInitUI2SelectDianChi; the other
        // page 2 labels share onSetClickListener2.
        view2.findViewById<TextView>(R.id.tvSelectDianChi).setOnClickListener(OnInitUI2SelectDianChi(this))
        view2.findViewById<TextView>(R.id.tvERongS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvDanJiS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvXiuDengS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvSOCS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunYaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunChaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<EditText>(R.id.tvERongE2).setHint(SpannedString(ss))
        view2.findViewById<EditText>(R.id.tvDanJiE2).setHint(SpannedString(ss))
        view2.findViewById<EditText>(R.id.tvXiuDengE2).setHint(SpannedString(ss))
        view2.findViewById<EditText>(R.id.tvSOCE2).setHint(SpannedString(ss))
        view2.findViewById<EditText>(R.id.tvJunYaE2).setHint(SpannedString(ss))
        view2.findViewById<EditText>(R.id.tvJunChaE2).setHint(SpannedString(ss))

    }

    private fun initUI3() {
        // Page 3 labels share onSetClickListener3, which sends each typed value unscaled.
        view3.findViewById<TextView>(R.id.tvCaiDanS3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan3S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen3S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<EditText>(R.id.tvCaiDanE3).setHint(SpannedString(ss))
        view3.findViewById<EditText>(R.id.tvCaiDan1E3).setHint(SpannedString(ss))
        view3.findViewById<EditText>(R.id.tvCaiDan2E3).setHint(SpannedString(ss))
        view3.findViewById<EditText>(R.id.tvCaiDan3E3).setHint(SpannedString(ss))
        view3.findViewById<EditText>(R.id.tvCaiWen1E3).setHint(SpannedString(ss))
        view3.findViewById<EditText>(R.id.tvCaiWen2E3).setHint(SpannedString(ss))
        view3.findViewById<EditText>(R.id.tvCaiWen3E3).setHint(SpannedString(ss))

    }

    private fun initUI4() {
        // Page 4 labels share onSetClickListener4, which adds the +40 offset to temperatures.
        view4.findViewById<TextView>(R.id.tvChongGaoS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvChongDiS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvFangGaoS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvFangDiS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvWenChaS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<TextView>(R.id.tvGongWenS4).setOnClickListener(onSetClickListener4)
        view4.findViewById<EditText>(R.id.tvChongGaoE4).setHint(SpannedString(ss))
        view4.findViewById<EditText>(R.id.tvChongDiE4).setHint(SpannedString(ss))
        view4.findViewById<EditText>(R.id.tvFangGaoE4).setHint(SpannedString(ss))
        view4.findViewById<EditText>(R.id.tvFangDiE4).setHint(SpannedString(ss))
        view4.findViewById<EditText>(R.id.tvWenChaE4).setHint(SpannedString(ss))
        view4.findViewById<EditText>(R.id.tvGongWenE4).setHint(SpannedString(ss))

    }

    /**
     * Confirming the dialog creates a fresh WriterOperation and starts GetOTAAddrThread with the
     * length of the 215.bin asset; results come back through handler, and an iSendFile message
     * later starts the file transfer.
     */
    internal fun startOTA() {
        AreaAddWindowHint(mContext, R.style.dialog_style, getString(R.string.ota_shengji), object :
            AreaAddWindowHint.PeriodListener {
            override fun refreshListener(strMsg: String) {
                writerOperation = WriterOperation()
                MiscUtil.getFileArrayFromAssetsByFileName("215.bin", mContext)
                getOTAAddrThread = GetOTAAddrThread(handler, writerOperation, ConnectTypeActivity.getInstance().nowSelectDevice.address, MiscUtil.getFileLength("215.bin", mContext))
                getOTAAddrThread?.start()
            }
        }, getString(R.string.queding_shengji_gujian)).show()
    }

    private fun initUI5() {
        // The version row is shown only when the connection object reports isB40 as true.
        if (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.isB40 == true) {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.VISIBLE
        } else {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.GONE
        }
        // Parsing needs more than 16 characters because the firmware triple is read from positions
        // 10 to 15; shorter strings leave the label and needOTA untouched.
        if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.length > 16) {
            val versions = ConnectTypeActivity.getInstance().nowSelectDevice.versions
            needOTA = false
            val fw02Version = versions.substring(6, 10)
            // Characters 6 to 9 are compared to 04FF ignoring case; any other value shows only the
            // update-available text and the red dot, with no version number.
            if (!fw02Version.equals("04FF", true)) {
                needOTA = true
                view5.findViewById<TextView>(R.id.tvVersions).setText(getString(R.string.ke_shengji))
                view5.findViewById<ImageView>(R.id.imgRed).visibility = View.VISIBLE
            } else {
                val fwVersion = versions.substring(10, 16)
                // Three hex pairs are read as major, minor and patch, and anything below 2.1.5
                // needs OTA: 020104 gives 2.1.4 and sets needOTA, 020105 does not, and 030000
                // passes the first test and matches neither later one. Non-hex characters there
                // throw NumberFormatException out of initUI5.
                if (fwVersion.substring(0, 2).toInt(16) < 2) {
                    needOTA = true
                } else if (fwVersion.substring(0, 2).toInt(16) == 2 && fwVersion.substring(2, 4).toInt(16) < 1) {
                    needOTA = true
                } else if (fwVersion.substring(0, 2).toInt(16) == 2 && fwVersion.substring(2, 4).toInt(16) == 1 && fwVersion.substring(4, 6).toInt(16) < 5) {
                    needOTA = true
                }
                if (needOTA) {
                    // Shown in decimal, so a pair of 0A appears as 10 in the label.
                    view5.findViewById<TextView>(R.id.tvVersions).setText("${fwVersion.substring(0, 2).toInt(16)}.${fwVersion.substring(2, 4).toInt(16)}.${fwVersion.substring(4, 6).toInt(16)}${getString(R.string.ke_shengji)}")
                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.VISIBLE
                } else {
                    view5.findViewById<TextView>(R.id.tvVersions).setText("${fwVersion.substring(0, 2).toInt(16)}.${fwVersion.substring(2, 4).toInt(16)}.${fwVersion.substring(4, 6).toInt(16)}")
                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.GONE
                }
            }
        }

        // Listeners are attached each time initUI5 runs, including after BROADCAST_QUERY_VERSIONS;
        // each call replaces the earlier listener on the same view.
        view5.findViewById<ImageView>(R.id.imgChongSwitch).setOnClickListener(OnInitUI5Chong(this))
        view5.findViewById<ImageView>(R.id.imgFangSwitch).setOnClickListener(OnInitUI5Fang(this))
        // Restart, restore and reset rows share OnSetClickListener5, which receives this activity.
        view5.findViewById<LinearLayout>(R.id.llChongQi).setOnClickListener(onSetClickListener5)
        view5.findViewById<LinearLayout>(R.id.llHuiFu).setOnClickListener(onSetClickListener5)
        view5.findViewById<LinearLayout>(R.id.llGuiLing).setOnClickListener(onSetClickListener5)
        // The password row opens SetPwdActivity directly, with no password check here.
        view5.findViewById<LinearLayout>(R.id.llMiMa).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(mContext, SetPwdActivity()::class.java))
            }
        })

        view5.findViewById<RelativeLayout>(R.id.rlVersions).setOnClickListener(OnInitUI5Versions(this))
    }

    /**
     * 通讯方式和协议类型下拉框的初始化
     */
    private fun communicationModeProtocolTypeInit() {
        // Entry order is the order shown in the spinner, and the receiver selects it by position,
        // so position n stands for the device's protocol number n.
        protocolTypeData.add("NONE")
        protocolTypeData.add("PYLON")
        protocolTypeData.add("GROWATT")
        protocolTypeData.add("SOFAR")
        protocolTypeData.add("VOLTRONICPOWER")
        protocolTypeData.add("GOODWE")
        protocolTypeData.add("SRNE")
        protocolTypeData.add("MUST")
        protocolTypeData.add("VICTRONENERGY")
        protocolTypeData.add("SOROTEC")
        protocolTypeData.add("SZPC")
        protocolTypeData.add("LTW")
        protocolTypeData.add("SOLAX")
        protocolTypeData.add("LUXPower")
        protocolTypeData.add("Victron")
        protocolTypeData.add("SOALARFAM")
        protocolTypeData.add("Local")
        protocolTypeData.add("WECO")
        protocolTypeData.add("Soltaro")
        protocolTypeData.add("BSP")
        protocolTypeData.add("LG")
        protocolTypeData.add("CEF")
        protocolTypeData.add("BBJ")
        protocolTypeData.add("HWD")
        protocolTypeData.add("RDA")
        protocolTypeData.add("CEF")
        selectProtocolTypeAdapter = SelectTypeAdapter(this, protocolTypeData)
        // The adapter is attached before the receiver can call setSelection, because this runs in
        // onCreate before bindReceiver.
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).adapter = selectProtocolTypeAdapter
        // Opening and closing the drop-down swap between the bordered and the plain background.
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).setSpinnerEventsListener(object : CustomSpinner.OnSpinnerEventsListener {
            override fun onSpinnerOpened() {
                view5.findViewById<CustomSpinner>(R.id.spiProtocolType).setBackgroundResource(R.drawable.spinner_bg_have_border)
            }

            override fun onSpinnerClosed() {
                view5.findViewById<CustomSpinner>(R.id.spiProtocolType).setBackgroundResource(R.drawable.spinner_bg_no_border)
            }
        })

        // Position 0 is RS485 and 1 is CAN, the numbers the receiver passes to setSelection.
        communicationModeData.add("RS485")
        communicationModeData.add("CAN")
        selectCommunicationModeAdapter = SelectTypeAdapter(this, communicationModeData)
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).adapter = selectCommunicationModeAdapter
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setSpinnerEventsListener(object : CustomSpinner.OnSpinnerEventsListener {
            override fun onSpinnerOpened() {
                view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setBackgroundResource(R.drawable.spinner_bg_have_border)
            }

            override fun onSpinnerClosed() {
                view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setBackgroundResource(R.drawable.spinner_bg_no_border)
            }
        })

        // Reading back from the device is left to ReadCommunicationModeProtocolTypeListener.
        view5.findViewById<TextView>(R.id.tvRedType).setOnClickListener(ReadCommunicationModeProtocolTypeListener)
        view5.findViewById<TextView>(R.id.tvSetType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each selected item id becomes four upper-case hex digits; ids 1 and 3 give 0001
                // and 0003, joined into 00010003 and written as two entries at location 209, the
                // same span onCreate reads.
                val communicationModeTag = String.format("%04X", view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).selectedItemId.toInt())

                val protocolTag = String.format("%04X", view5.findViewById<CustomSpinner>(R.id.spiProtocolType).selectedItemId.toInt())

                val modeProtocolTag = communicationModeTag + protocolTag
                val data = CreateCtrDataHelper.getWriteDataByLocNumber(209, modeProtocolTag, 2)
                // This write does not go through sendDataByValue, so it is not gated by the
                // password check.
                ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)

            }

        })


        // Each time MainControlActivity resumes, both drop-downs are closed, so a popup left open
        // does not reappear over the page.
        MainControlActivity.getInstance().OnResumeListener(object : MainControlActivity.OnLifeCycleListener {
            override fun OnResumeListener() {
                hideSpinnerDropDown(view5.findViewById<CustomSpinner>(R.id.spiProtocolType))
                hideSpinnerDropDown(view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode))
            }
        })
    }

    /**
     * Each reading is the entry at its location minus 0x80, scaled to display units: factor 0.001
     * for the volt fields at 0x8C, 0x8E and 0xA0, and 0.1 for 0x90 and 0x92; a stored 2500 at 0x8C
     * shows as 2.50V.
     */
    private fun updatePage1ByData() {
        // String.format uses the default locale, so the decimal mark follows the device's language
        // setting.
        view1.findViewById<TextView>(R.id.tvDanGuoV1).setText(StringBuilder().append(String.format("%.2f", ((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x8C - iStartLocation]) * 0.001f))).append("V").toString())
        view1.findViewById<TextView>(R.id.tvDanQianV1).setText(StringBuilder().append(String.format("%.2f", ((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x8E - iStartLocation]) * 0.001f))).append("V").toString())
        view1.findViewById<TextView>(R.id.tvZongGuoV1).setText(StringBuilder().append(String.format("%.2f", ((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x90 - iStartLocation]) * 0.1f))).append("V").toString())
        view1.findViewById<TextView>(R.id.tvZongQianV1).setText(StringBuilder().append(String.format("%.2f", ((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x92 - iStartLocation]) * 0.1f))).append("V").toString())
        view1.findViewById<TextView>(R.id.tvYaChaV1).setText(StringBuilder().append(String.format("%.2f", ((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA0 - iStartLocation]) * 0.001f))).append("V").toString())
        // Current limits are kept in 0.1 A steps around 3000 A and shown as the distance from it:
        // a stored 29000 gives |2900 - 3000| = 100.0A, which is what onSetClickListener1 writes
        // for an input of 100 on the charge field.
        view1.findViewById<TextView>(R.id.tvChongGuoV1).setText(StringBuilder().append(String.format("%.1f", Math.abs(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x94 - iStartLocation]) * 0.1f) - 3000))).append("A").toString())
        view1.findViewById<TextView>(R.id.tvFangGuoV1).setText(StringBuilder().append(String.format("%.1f", Math.abs(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x96 - iStartLocation]) * 0.1f) - 3000))).append("A").toString())
    }

    private fun updatePage2ByData() {
        // Entry 0x89 picks the battery-type name, in the same order that deviceSelectMenu offers;
        // any value other than 0, 1 or 2 leaves the old text and the visibility check below hides
        // the field.
        when (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x89 - iStartLocation]) {
            0 -> {
                //0：磷酸铁锂
                //1:三元锂
                //2：钛酸锂
                findViewById<TextView>(R.id.tvDianLeiV2).setText(Editable.Factory.getInstance().newEditable(getString(R.string.linsuan_tieli)))
            }
            1 -> {
                //0：磷酸铁锂
                //1:三元锂
                //2：钛酸锂
                findViewById<TextView>(R.id.tvDianLeiV2).setText(Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li)))
            }
            2 -> {
                //0：磷酸铁锂
                //1:三元锂
                //2：钛酸锂
                findViewById<TextView>(R.id.tvDianLeiV2).setText(Editable.Factory.getInstance().newEditable(getString(R.string.tai_suanli)))
            }
        }

        when (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet().get(0x89 - iStartLocation)) {
            0, 1, 2 -> view2.findViewById<TextView>(R.id.tvDianLeiV2).setVisibility(View.VISIBLE)
            else -> view2.findViewById<TextView>(R.id.tvDianLeiV2).setVisibility(View.INVISIBLE)
        }
        // Scales match onSetClickListener2: 0x80 in tenths as AH, 0x81 in thousandths as V, 0xA7
        // in tenths as %, and 0xA3 and 0xA4 in thousandths as V.
        view2.findViewById<TextView>(R.id.tvERongV2).setText(StringBuilder().append(String.format("%.1f", (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x80 - iStartLocation]) * 0.1f)).append("AH").toString())
        view2.findViewById<TextView>(R.id.tvDanJiV2).setText(StringBuilder().append(String.format("%.2f", (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x81 - iStartLocation]) * 0.001f)).append("V").toString())
        // Dividing by 1 keeps the integer, so the count shows without decimals.
        view2.findViewById<TextView>(R.id.tvXiuDengV2).setText(StringBuilder().append((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x8A - iStartLocation]) / 1).append('S').toString())
        view2.findViewById<TextView>(R.id.tvSOCV2).setText(StringBuilder().append(String.format("%.1f", (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA7 - iStartLocation]) * 0.1f)).append("%").toString())
        view2.findViewById<TextView>(R.id.tvJunYaV2).setText(StringBuilder().append(String.format("%.2f", (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA3 - iStartLocation]) * 0.001f)).append("V").toString())
        view2.findViewById<TextView>(R.id.tvJunChaV2).setText(StringBuilder().append(String.format("%.2f", (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA4 - iStartLocation]) * 0.001f)).append("V").toString())
    }

    private fun updatePage3ByData() {
        // Page 3 shows entries 0x82 to 0x88 as plain integers; multiplying by 1 leaves them
        // unchanged.
        view3.findViewById<TextView>(R.id.tvCaiDanV3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x82 - iStartLocation]) * 1).toString())
        view3.findViewById<TextView>(R.id.tvCaiDan1V3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x83 - iStartLocation]) * 1).toString())
        view3.findViewById<TextView>(R.id.tvCaiDan2V3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x84 - iStartLocation]) * 1).toString())
        view3.findViewById<TextView>(R.id.tvCaiDan3V3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x85 - iStartLocation]) * 1).toString())
        view3.findViewById<TextView>(R.id.tvCaiWen1V3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x86 - iStartLocation]) * 1).toString())
        view3.findViewById<TextView>(R.id.tvCaiWen2V3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x87 - iStartLocation]) * 1).toString())
        view3.findViewById<TextView>(R.id.tvCaiWen3V3).setText(((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x88 - iStartLocation]) * 1).toString())
    }

    private fun updatePage4ByData() {
        // Stored temperatures carry a +40 offset: a stored 65 shows 25℃ and a stored 30 shows
        // -10℃; onSetClickListener4 adds the same 40 when writing.
        view4.findViewById<TextView>(R.id.tvChongGaoV4).setText(StringBuilder().append((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x98 - iStartLocation]) - 40).append('℃').toString())
        view4.findViewById<TextView>(R.id.tvChongDiV4).setText(StringBuilder().append((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x9A - iStartLocation]) - 40).append('℃').toString())
        view4.findViewById<TextView>(R.id.tvFangGaoV4).setText(StringBuilder().append((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x9C - iStartLocation]) - 40).append('℃').toString())
        view4.findViewById<TextView>(R.id.tvFangDiV4).setText(StringBuilder().append((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0x9E - iStartLocation]) - 40).append('℃').toString())
        // The difference at 0xA2 has no offset, matching the unshifted write in
        // onSetClickListener4.
        view4.findViewById<TextView>(R.id.tvWenChaV4).setText(StringBuilder().append(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA2 - iStartLocation]).append('℃').toString())
        view4.findViewById<TextView>(R.id.tvGongWenV4).setText(StringBuilder().append((DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA8 - iStartLocation]) - 40).append('℃').toString())
    }

    private fun updatePage5ByData() {
        // Each switch's tag holds a Boolean, true when its entry is non-zero, set next to the
        // matching open or closed image so the state travels with the view.
        view5.findViewById<ImageView>(R.id.imgChongSwitch).setTag(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA5 - iStartLocation] != 0)
        if (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA5 - iStartLocation] != 0)
            view5.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_open)
        else
            view5.findViewById<ImageView>(R.id.imgChongSwitch).setImageResource(R.drawable.img_switch_close)

        view5.findViewById<ImageView>(R.id.imgFangSwitch).setTag(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA6 - iStartLocation] != 0)
        if (DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getContentByteArrayByReadSet()[0xA6 - iStartLocation] != 0)
            view5.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_open)
        else
            view5.findViewById<ImageView>(R.id.imgFangSwitch).setImageResource(R.drawable.img_switch_close)
    }

    /**
     * The index picked in the dialog is written to location 137, which is 0x89, the entry
     * updatePage2ByData reads back; the order here must match the names there.
     */
    internal fun deviceSelectMenu(view: View) {
        val dataList = ArrayList<String>()
        dataList.add(getString(R.string.linsuan_tieli))
        dataList.add(getString(R.string.san_yuan_li))
        dataList.add(getString(R.string.tai_suanli))
        // The choices are listed in the order 0, 1, 2, so the index passed to refreshListener
        // doubles as the device value.
        val addMenuWindowDialog = AddMenuWindowDialog(mContext, R.style.dialog_style, dataList, getString(R.string.dianchi_leixing))
        addMenuWindowDialog.setListener(object : AddMenuWindowDialog.PeriodListener {
            override fun refreshListener(iType: Int, iAreaNumber: String) {
                sendDataByValue(137, iType, view)
            }
        })
        addMenuWindowDialog.show()
    }

    /**
     * The password is asked for only while MainControlActivity reports it unchecked; after the
     * dialog's onClick the flag is set, so later writes go straight through. Cancelling sends
     * nothing.
     */
    private fun sendDataByValue(iLocation: Int, iValue: Int, view: View) {
        if (MainControlActivity.getInstance().isCheckedPwd()) {
            // Closes the soft keyboard using the clicked view's window token before sending.
            hideInputMethodManager(view)
            val data = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)
        } else {
            val checkPwdDialog = CheckPwdDialog(mContext, R.style.dialog_style)
            // The dialog is handed the selected device's stored control password through
            // setOldPwd.
            checkPwdDialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getStrControlPwd())
            checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                override fun onClick(pwd: String) {
                    MainControlActivity.getInstance().setCheckedPwd(true)
                    hideInputMethodManager(view)
                    val data = CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue)
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)
                }

                override fun onCancel() {
                }
            })
            checkPwdDialog.show()
        }
    }

    /**
     * The write location is the clicked label's tag read as hex, so a tag of 8C gives 140; the
     * value is the typed number scaled to the device's integer form and cut toward zero by toInt.
     */
    private var onSetClickListener1: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            var iLocation = 0
            var strContent = ""
            val tag = v?.tag
            iLocation = tag.toString().toInt(16)
            var iValue = 0
            when (v?.id) {
                com.inuker.bluetooth.daliy.R.id.tvDanGuoS1 -> {
                    strContent = findViewById<EditText>(R.id.tvDanGuoE1).getText().toString()
                    // Input that is not a number (empty, "-" or ".") sends nothing.
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        // Volts in thousandths: 2.5 becomes 2500.
                        iValue = (it * 1000).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvDanQianS1 -> {
                    strContent = findViewById<EditText>(R.id.tvDanQianE1).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1000).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvZongGuoS1 -> {
                    strContent = findViewById<EditText>(R.id.tvZongGuoE1).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        // Tenths: 52.5 becomes 525.
                        iValue = (it * 10).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvZongQianS1 -> {
                    strContent = findViewById<EditText>(R.id.tvZongQianE1).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 10).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvYaChaS1 -> {
                    strContent = findViewById<EditText>(R.id.tvYaChaE1).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1000).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvChongGuoS1 -> {
                    strContent = findViewById<EditText>(R.id.tvChongGuoE1).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    (3000 - strContent.toFloat()).let {
                        // Inverse of the display: 3000 minus the input, in tenths, so an input of
                        // 100 becomes 29000.
                        iValue = (it * 10).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvFangGuoS1 -> {
                    strContent = findViewById<EditText>(R.id.tvFangGuoE1).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    (3000 + strContent.toFloat()).let {
                        // Added instead of subtracted: 100 becomes 31000, which updatePage1ByData
                        // shows as |3100 - 3000| = 100.0A.
                        iValue = (it * 10).toInt()
                    }
                }
            }

            sendDataByValue(iLocation, iValue, v!!)
        }
    }

    /**
     * Same pattern as onSetClickListener1; each field's factor is the one updatePage2ByData
     * divides by when showing it.
     */
    private var onSetClickListener2: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            var iLocation = 0
            var strContent = ""
            val tag = v?.tag
            iLocation = tag.toString().toInt(16)
            var iValue = 0
            when (v?.id) {
                com.inuker.bluetooth.daliy.R.id.tvERongS2 -> {
                    strContent = findViewById<EditText>(R.id.tvERongE2).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        // Amp-hours in tenths: 12.5 becomes 125.
                        iValue = (it * 10).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvDanJiS2 -> {
                    strContent = findViewById<EditText>(R.id.tvDanJiE2).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1000).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvXiuDengS2 -> {
                    strContent = findViewById<EditText>(R.id.tvXiuDengE2).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        // Whole number only; a typed 15.9 is cut to 15.
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvSOCS2 -> {
                    strContent = findViewById<EditText>(R.id.tvSOCE2).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        // Percent in tenths: 80 becomes 800.
                        iValue = (it * 10).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvJunYaS2 -> {
                    strContent = findViewById<EditText>(R.id.tvJunYaE2).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1000).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvJunChaS2 -> {
                    strContent = findViewById<EditText>(R.id.tvJunChaE2).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1000).toInt()
                    }
                }
            }

            sendDataByValue(iLocation, iValue, v!!)
        }
    }

    /**
     * Every page 3 field is sent unscaled, with any fraction dropped by toInt.
     */
    private var onSetClickListener3: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            var iLocation = 0
            var strContent = ""
            val tag = v?.tag
            iLocation = tag.toString().toInt(16)
            var iValue = 0
            when (v?.id) {
                com.inuker.bluetooth.daliy.R.id.tvCaiDanS3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiDanE3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvCaiDan1S3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiDan1E3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvCaiDan2S3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiDan2E3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvCaiDan3S3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiDan3E3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvCaiWen1S3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiWen1E3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvCaiWen2S3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiWen2E3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvCaiWen3S3 -> {
                    strContent = findViewById<EditText>(R.id.tvCaiWen3E3).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it * 1).toInt()
                    }
                }
            }

            sendDataByValue(iLocation, iValue, v!!)
        }
    }

    /**
     * Inflated in initUI; view2 and view5 are also reachable from outside the class.
     */
    private lateinit var view1: View
    lateinit var view2: View
    private lateinit var view3: View
    private lateinit var view4: View
    lateinit var view5: View

    /**
     * Temperatures get the 40 offset that updatePage4ByData removes: 25 becomes 65 and -10 becomes
     * 30.
     */
    private var onSetClickListener4: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            var iLocation = 0
            var strContent = ""
            val tag = v?.tag
            iLocation = tag.toString().toInt(16)
            var iValue = 0
            when (v?.id) {
                com.inuker.bluetooth.daliy.R.id.tvChongGaoS4 -> {
                    strContent = findViewById<EditText>(R.id.tvChongGaoE4).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it + 40).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvChongDiS4 -> {
                    strContent = findViewById<EditText>(R.id.tvChongDiE4).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it + 40).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvFangGaoS4 -> {
                    strContent = findViewById<EditText>(R.id.tvFangGaoE4).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it + 40).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvFangDiS4 -> {
                    strContent = findViewById<EditText>(R.id.tvFangDiE4).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it + 40).toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvWenChaS4 -> {
                    strContent = findViewById<EditText>(R.id.tvWenChaE4).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        // The difference is written without offset.
                        iValue = it.toInt()
                    }
                }
                com.inuker.bluetooth.daliy.R.id.tvGongWenS4 -> {
                    strContent = findViewById<EditText>(R.id.tvGongWenE4).getText().toString()
                    if (strContent.toFloatOrNull() == null)
                        return
                    strContent.toFloat().let {
                        iValue = (it + 40).toInt()
                    }
                }
            }

            sendDataByValue(iLocation, iValue, v!!)
        }
    }

    /**
     * Page 5 actions are handled by OnSetClickListener5, which receives this activity.
     */
    private var onSetClickListener5: View.OnClickListener = OnSetClickListener5(this)

    /**
     * Message codes acted on by handler: 111 progress text shown with a % sign, 222 end of the
     * update, 333 plain status text, 444 start address for the file transfer.
     */
    val iUpdateLog = 111
    val iUpdateStop = 222
    val iRecvLog = 333
    val iSendFile = 444
    /**
     * Created during field initialisation, so Handler() binds to the looper of the thread
     * constructing the activity, normally the main thread, and the dialog calls below run there.
     */
    val handler = object : Handler() {
        override fun dispatchMessage(msg: Message) {
            // super.dispatchMessage runs first; the branches below then act on msg.what in any
            // case.
            super.dispatchMessage(msg)
            if (msg.what == iUpdateLog) {
                val strLog = msg.obj.toString()
                strLog?.let { it1 -> loadingDialog.showAndMsg("$it1%") }
            } else if (msg.what == iUpdateStop) {
                // Clearing isSendOTAFile and dropping both thread references puts BROADCAST_OTA
                // routing back to its default for a later update.
                MainControlActivity.getInstance().setOTAing(true)
                isSendOTAFile = false
                getOTAAddrThread = null
                sendOTAFileThread = null
                Log.e("TAG", "dispatchMessage: 222${msg.obj.toString()}")

                // OTASucceedRunnable runs 5000 ms later; onDestroy removes it if the activity goes
                // first.
                OTASucceedHandler.postDelayed(OTASucceedRunnable, 5000)
            } else if (msg.what == iRecvLog) {
                val strLog = msg.obj.toString()

                Log.e("TAG", "dispatchMessage: 333$strLog")
                strLog?.let { it1 -> loadingDialog.showAndMsg(it1) }

            } else if (msg.what == iSendFile) {
                // The start address arrives as text in msg.obj and is parsed as a decimal Int.
                val iStart = msg.obj.toString().toInt()
                startSendFile(iStart)
            }
        }
    }

    /**
     * Switches OTA replies to the new thread before it starts, then sends the 215.bin asset,
     * copied to a file path, from the given address with the shared writerOperation.
     */
    private fun startSendFile(iStartAddr: Int) {
        isSendOTAFile = true
        val strFilePath = MiscUtil.copyAssetGetFilePath("215.bin", mContext)
        val file = File(strFilePath)
        sendOTAFileThread = SendOTAFileThread(
            handler,
            writerOperation,
            ConnectTypeActivity.getInstance().nowSelectDevice.address,
            file,
            iStartAddr,
            500
        )
        sendOTAFileThread?.start()
    }


    /**==================================================================================================================回调监听======================================================================================================================*/
    /**
     * 滑动page监听
     */
    private val pageChange = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
        }

        // Clears every title and line highlight, then colours the selected pair white; arg0 must
        // be below 5, the size of both lists.
        override fun onPageSelected(arg0: Int) {
            Log.e("界面切换", " 界面选择：" + arg0)
            iNowSelectPager = arg0
            for (item in titleList) {
                item.setTextColor(mContext.resources.getColor(R.color.edit_border_color))
            }
            for (item in lineList) {
                item.setBackgroundColor(mContext.resources.getColor(R.color.transparent_background))
            }
            titleList.get(arg0).setTextColor(mContext.resources.getColor(R.color.color_white))
            lineList.get(arg0).setBackgroundColor(mContext.resources.getColor(R.color.color_white))
        }

        override fun onPageScrollStateChanged(arg0: Int) {
        }
    }
    /**
     * Uses the view's window token, so the view must still be attached for the keyboard to close.
     */
    fun hideInputMethodManager(view: View) {
        val inputMethodManager = view.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Confirmation before a control write. One dialog is reused, so each call replaces its text
     * and listener and only the latest location and value are sent; the write still goes through
     * sendDataByValue and its password check.
     */
    internal fun sureCtrAction(iLocation: Int, iValue: Int, view: View, strMsg: String) {
        // isInitialized guards the lateinit field, so the dialog is built only on the first call.
        if (!this@SetValueActivity::areaAddWindowHint.isInitialized) {
            areaAddWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style)
        }
        areaAddWindowHint.updateContent(strMsg)
        areaAddWindowHint.setListener(object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(strMsg: String) {
                sendDataByValue(iLocation, iValue, view)
                when (iLocation) {
                    // Location 0xF0 also finishes MainControlActivity right after sendDataByValue
                    // returns.
                    0xF0 -> {
                        MainControlActivity.getInstance()?.finish()
                    }

                }
            }
        })
        areaAddWindowHint.show()
    }

    /**
     * Stops everything that could call back into the destroyed activity: the receiver, the delayed
     * OTASucceedRunnable, and both OTA threads, each told to stop through isRun = false and then
     * interrupted.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        OTASucceedHandler.removeCallbacks(OTASucceedRunnable)
        if (getOTAAddrThread != null) {
            getOTAAddrThread?.isRun = false
            getOTAAddrThread?.interrupt()
        }
        if (sendOTAFileThread != null) {
            sendOTAFileThread?.isRun = false
            sendOTAFileThread?.interrupt()
        }
    }

    /**
     * Posts OTASucceedRunnable 5000 ms after iUpdateStop; the runnable receives this activity.
     */
    var OTASucceedHandler = Handler()
    var OTASucceedRunnable: Runnable = OTASucceedRunnableTask(this)

    /**
     * 通讯方式红色类型点击事件
     */
    class CommunicationModeRedTypeListener : View.OnClickListener {
        // Empty handler: clicks on a view using it do nothing.
        override fun onClick(v: View?) {
        }

    }

    /**
     * Invokes Spinner's own onDetachedFromWindow through reflection so that its detach handling
     * closes an open drop-down while the view stays attached; any reflection failure is printed
     * and ignored.
     */
    fun hideSpinnerDropDown(spinner: Spinner) {
        try {
            val method: Method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
            method.setAccessible(true)
            method.invoke(spinner)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
