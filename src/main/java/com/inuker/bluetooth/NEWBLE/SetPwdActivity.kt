/*
 * Lets the user change the selected device's control password. The confirm button checks three
 * text fields against the password stored for the device. If they pass, it sends a write command
 * built by CreateCtrDataHelper through that device's bleCombination entry. The reply comes back
 * later as a broadcast, which the receiver checks for a response code. On a match it shows a
 * toast, marks the password checked in MainControlActivity and stores the new password saved at
 * send time; otherwise it shows the failure dialog. The receiver is registered at the end of
 * onCreate and unregistered in onDestroy.
 */
package com.inuker.bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.TostWindowHintDialog
import kotlinx.android.synthetic.main.activity_set_pwd.*

class SetPwdActivity : BaseActivity() {
    // Holds the password sent by the last confirmed click so the receiver can store it once the
    // device accepts it; it is assigned only after every check passes.
    var strNewPwd: String = ""
    // Callback handed to the failure dialog; its body is empty, so nothing happens when the dialog
    // reports back.
    val listenerDialog: TostWindowHintDialog.PeriodListener = object :TostWindowHintDialog.PeriodListener{
        override fun refreshListener(message: String?) {

        }
    }

    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action is compared ignoring case, and the extra stored under the same key
            // carries the device's raw reply text; the !! throws if that extra is absent.
            if( intent.action.equals("BROADCAST_RECVPIPE_TYPE_SETI_PWD",true) ){
                var  strRecv = intent.getStringExtra("BROADCAST_RECVPIPE_TYPE_SETI_PWD")!!
                // The device answers a successful password change with this response code
                if( strRecv.indexOf("D21000C9", 0, false) >= 0) {
                    showToast(getString(R.string.mima_chenggong))
                    MainControlActivity.getInstance().setCheckedPwd(true)
                    DataAnalysisHelper.getDeviceState().setStrControlPwd( strNewPwd)
                } else {
                    tostWindowHintDialog.show()
                }
            }
        }
    }

    // Created in onCreate before bindReceiver runs, so the receiver's failure branch always sees
    // it initialized.
    lateinit var tostWindowHintDialog: TostWindowHintDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd)
        tostWindowHintDialog = TostWindowHintDialog(mContext, R.style.dialog_style,listenerDialog,"密码设置失败！")
        // One 12 dip size span is shared by all three hints, and each hint is set from a
        // SpannedString built over the full text.
        var sizeSpan = AbsoluteSizeSpan(12, true)

        val ssbOldPwd = SpannableString(getString(R.string.shuru_jiu_mima))
        ssbOldPwd.setSpan(sizeSpan, 0, ssbOldPwd.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        edOldPwd.hint = (SpannedString(ssbOldPwd))


        val ssbNewPwd = SpannableString(getString(R.string.shuru_xin_mima))
        ssbNewPwd.setSpan(sizeSpan, 0, ssbNewPwd.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        edNewPwd.hint = (SpannedString(ssbNewPwd))

        val ssbReNewPwd =  SpannableString ( getString(R.string.zaici_shuru))
        ssbReNewPwd.setSpan(sizeSpan, 0, ssbReNewPwd.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        edReNewPwd.hint = (SpannedString(ssbReNewPwd))

        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // This local strNewPwd shadows the field of the same name.
                var strOldPwd = edOldPwd.text.toString();
                var strNewPwd = edNewPwd.text.toString();
                var strReNewPwd = edReNewPwd.text.toString();
                // The expected old password comes from the state map keyed by the selected
                // device's address; the !! throws if that address has no entry.
                var strDevPwd = DataAnalysisHelper.getDeviceStateMap().get(ConnectTypeActivity.getInstance().nowSelectDevice.address)!!.getStrControlPwd()
                // Checks run in order and only the first failure shows a toast. For example, a
                // matching old password with new "1234" and repeat "1235" shows mima_buyizhi, and
                // nothing is sent.
                if (strOldPwd.equals("") || strNewPwd.equals("") || strReNewPwd.equals("")) {
                    showToast(getString(R.string.mima_weikong))
                } else if (!strOldPwd.equals(strDevPwd)) {
                    showToast(getString(R.string.mima_cuowu))
                } else if(!strNewPwd.equals(strReNewPwd)){
                    showToast(getString(R.string.mima_buyizhi))
                } else {
                    this@SetPwdActivity.strNewPwd = strNewPwd
                    var sSetPwd = CreateCtrDataHelper.getWritePwd(strNewPwd);
                    // Because of the safe call, if no connection object exists for the address,
                    // nothing is sent and the screen gives no feedback.
                    ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)
                        ?.startSendData(sSetPwd) ;
                }
            }
        })

        imgBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        bindReceiver();
    }

    private fun bindReceiver(){
        var intentFilter =  IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETI_PWD")
        // From API 33 the receiver is registered as not exported; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mContext.registerReceiver(broadcastReceiver,intentFilter)
        }
    }

    override fun onDestroy() {
        // Unregisters on the same mContext used in bindReceiver, matching its single registration.
        mContext.unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }
}
